/*
 * Lists five DRC levels from off to full, each tied to a byte, and fromByte returns null for any
 * other byte.
 */
package com.cyvidor.android.types

enum class DRCState(val rawValue: Byte) {
    Off(0),
    Quarter(1),
    Half(2),
    ThreeQuarters(3),
    Full(4);

    companion object {
        private val map = mutableMapOf<Byte, DRCState>()

        init {
            for(key in values()) {
                map[key.rawValue] = key
            }
        }

        fun fromByte(b: Byte): DRCState? {
            return map[b]
        }
    }
}
