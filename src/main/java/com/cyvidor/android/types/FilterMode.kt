/*
 * Names three filter modes by integer code, and fromByte widens the byte to Int, scans every mode
 * and returns null on no match.
 */
package com.cyvidor.android.types

enum class FilterMode(val rawValue: Int) {
    Generic(0),
    Personalised(1),
    KickIt(2);

    companion object {
        fun fromByte(b: Byte): FilterMode? {
            for(mode in values()) {
                if(mode.rawValue == b.toInt()) {
                    return mode
                }
            }
            return null
        }
    }
}
