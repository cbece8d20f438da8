/*
 * Maps each button action to the byte the headphones use for it and to a string resource for
 * display. fromByte turns a received byte into an entry through a map filled once from all
 * entries, and bytes not in it come back as Unknown. enabledFunctions builds the selectable list
 * from the selected device's firmware version.
 */
package com.cyvidor.android.types

import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothManager

/**
 * value starts as rawValue, and fromByte rewrites it only on Unknown, so it holds the last
 * unrecognised byte seen.
 */
enum class ButtonFunction(val rawValue: Byte, var value: Byte = rawValue) {
    None(0),
    PlayPauseAndCall(1),
    PlayPauseOnly(2),
    ToggleKickit(3),
    HoldForPassthroughOnOneSide(4),
    HoldForPassthroughOnBothSides(5),
    TogglePassthroughOnOneSide(6),
    TogglePassthroughOnBothSides(7),
    ToggleSocial(8),
    ToggleGenericModeEnabled(9),
    PreviousTrack(10),
    NextTrack(11),
    VolumeUp(12),
    VolumeDown(13),
    /**
     * 255 does not fit in a signed Byte, so it is stored as -1.
     */
    Unknown(255.toByte());

    val description: Int
        get() = when(this) {
            None                -> R.string.button_none
            PlayPauseAndCall    -> R.string.button_play_answer
            PlayPauseOnly       -> R.string.button_play
            ToggleKickit        -> R.string.button_immersion
            ToggleSocial        -> R.string.button_social
            ToggleGenericModeEnabled -> R.string.button_generic
            PreviousTrack       -> R.string.button_prev
            NextTrack           -> R.string.button_next
            VolumeUp            -> R.string.button_up
            VolumeDown          -> R.string.button_down
            Unknown             -> R.string.unknown
            else                -> R.string.button_other
        }

    companion object {
        private val map = mutableMapOf<Byte, ButtonFunction>()

        init {
            for(key in values()) {
                map[key.rawValue] = key
            }
        }

        fun fromByte(b: Byte): ButtonFunction {
            val key = map[b] ?: Unknown
            // Unknown keeps the unrecognised raw byte in its value
            if(key == Unknown) {
                key.value = b
            }
            return key
        }

        val enabledFunctions: List<ButtonFunction>
            get() {
                var list = listOf(None, PlayPauseAndCall, PlayPauseOnly, ToggleKickit)
                val device = NuraBluetoothManager.selectedDevice
                // With no device or no firmware version, only the four base functions stay. For
                // example, 450 adds previous and next track, and 520 also adds social and volume.
                device?.firmwareVersion?.let {fw ->
                    if (fw > 510) {
                        list += listOf(ToggleSocial)
                    }
                    if (fw >= 400) {
                        list += listOf(PreviousTrack, NextTrack)
                    }
                    if (fw > 510) {
                        list += listOf(VolumeUp, VolumeDown)
                    }
                }
                return list
            }
    }
}
