package com.cyvidor.android.commands

/**
 * One GAIA packet: 0xFF, version 1, flags, payload length, vendor ID (2 bytes, big endian),
 * command ID (2 bytes, big endian), then the payload. A reply carries its request's command ID
 * with ACK set.
 */
class GAIAResponse(val commandID: Int, val payload: ByteArray) {
    companion object {
        const val HEADER_LENGTH = 8
        const val VENDOR = 0x0C1D
        const val ACK = 0x8000
        // Payload: sub-command byte, then the body in the clear
        const val ENTRY_APP = 0x0A01
        // Payload: sub-command byte, then the sealed body
        const val ENTRY_APP_ENCRYPTED = 0x0A02
        // Payload: identifier byte, value byte
        const val INDICATION = 0x4001

        fun build(commandID: Int, payload: ByteArray): ByteArray = byteArrayOf(
            0xFF.toByte(), 1, 0, payload.size.toByte(),
            (VENDOR shr 8).toByte(), VENDOR.toByte(),
            (commandID shr 8).toByte(), commandID.toByte()
        ) + payload

        /**
         * Null unless bytes hold exactly one well-formed packet of the app's vendor.
         */
        fun parse(bytes: ByteArray?): GAIAResponse? {
            if (bytes == null || bytes.size < HEADER_LENGTH || bytes[0] != 0xFF.toByte()) {
                return null
            }
            val length = bytes[3].toInt() and 0xFF
            val vendor = (bytes[4].toInt() and 0xFF shl 8) or (bytes[5].toInt() and 0xFF)
            if (bytes.size != HEADER_LENGTH + length || vendor != VENDOR) {
                return null
            }
            return GAIAResponse((bytes[6].toInt() and 0xFF shl 8) or (bytes[7].toInt() and 0xFF),
                bytes.copyOfRange(HEADER_LENGTH, bytes.size))
        }
    }
}
