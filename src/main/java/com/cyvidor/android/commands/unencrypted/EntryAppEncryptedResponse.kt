package com.cyvidor.android.commands.unencrypted

/**
 * A reply's body after decryption: the status byte, then the payload.
 */
class EntryAppEncryptedResponse(val status: Int, val payloadExcludingStatus: ByteArray) {
    override fun toString() = "status $status, ${payloadExcludingStatus.size} bytes"
}
