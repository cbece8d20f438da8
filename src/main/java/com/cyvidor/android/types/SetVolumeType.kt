/*
 * The write-side counterpart of GetVolumeType, with the same three bytes and no decoding back.
 */
package com.cyvidor.android.types

/**
 * The route a volume write goes to; rawValue is the first payload byte.
 */
enum class SetVolumeType(val rawValue: Byte) {
    Music(0),
    Prompts(1),
    LineIn(2)
}
