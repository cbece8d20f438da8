package com.cyvidor.android.commands.unencrypted.indications

import com.cyvidor.android.commands.GAIAResponse

/**
 * Sent by the headset on its own. value: the new flag (1 or 0) for the mode changes, ANC in bit 0
 * and passthrough in bit 1 for ANCParametersChanged, the prompt's rawValue for AudioPromptFinished
 * and the button (0x00/0x01 left single/double, 0x03/0x04 right) for TouchButtonPressed.
 */
class IndicationFromHeadset(val identifier: Identifier, val value: Int) {
    enum class Identifier(val rawValue: Int) {
        GenericModeEnabledChanged(1),
        KickitEnabledChanged(2),
        ANCParametersChanged(3),
        AudioPromptFinished(4),
        TouchButtonPressed(5)
    }

    companion object {
        fun parse(response: GAIAResponse): IndicationFromHeadset? {
            if (response.commandID != GAIAResponse.INDICATION || response.payload.size != 2) {
                return null
            }
            val identifier = Identifier.values().firstOrNull { it.rawValue == response.payload[0].toInt() } ?: return null
            return IndicationFromHeadset(identifier, response.payload[1].toInt() and 0xFF)
        }
    }
}
