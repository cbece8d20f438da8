/*
 * Decodes a volume reading's route byte; fromByte gives null for any byte other than 0, 1 or 2.
 */
package com.cyvidor.android.types

/**
 * The route a volume reading belongs to.
 */
enum class GetVolumeType(val rawValue: Byte) {
    Music(0),
    Prompts(1),
    LineIn(2);

    companion object {
        fun fromByte(b: Byte): GetVolumeType? = values().firstOrNull { it.rawValue == b }
    }
}
