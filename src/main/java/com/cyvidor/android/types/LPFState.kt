/*
 * Maps the filter byte both ways; fromByte gives null for bytes outside 0 to 3.
 */
package com.cyvidor.android.types

/**
 * The kickit low-pass filter corner.
 */
enum class LPFState(val rawValue: Byte) {
    Off(0),
    Hz70(1),
    Hz100(2),
    Hz150(3);

    companion object {
        fun fromByte(b: Byte): LPFState? = values().firstOrNull { it.rawValue == b }
    }
}
