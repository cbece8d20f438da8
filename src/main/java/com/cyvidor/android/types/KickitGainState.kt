/*
 * Kickit gain in five steps from Off to Full; fromByte gives null for bytes outside 0 to 4.
 */
package com.cyvidor.android.types

enum class KickitGainState(val rawValue: Byte) {
    Off(0),
    Quarter(1),
    Half(2),
    ThreeQuarters(3),
    Full(4);

    companion object {
        fun fromByte(b: Byte): KickitGainState? = values().firstOrNull { it.rawValue == b }
    }
}
