/*
 * A profile's name, together with the fixed byte width the headset stores it in.
 */
package com.cyvidor.android.types

data class ProfileData(val name: String) {
    companion object {
        /**
         * Bytes the headset keeps for a profile name, NUL padded.
         */
        val nameLength = 16
    }
}
