package com.cyvidor.android.commands.unencrypted

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID

/**
 * An entry-app command: the sub-command and its payload travel in one GAIA packet, sealed with the
 * session key when encrypt is set and in the clear otherwise. The headset picks how it replies.
 */
open class EntryAppEncrypted(
    val debugName: String,
    val command: GAIASubCommandID,
    val payload: ByteArray?,
    val encrypt: Boolean
) {
    private var lastRequest: BluetoothRequest? = null

    fun request(success: (EntryAppEncryptedResponse) -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest =
        request(null, success, failure)

    /**
     * timeoutMillis null means the device's default wait for the reply.
     */
    fun request(timeoutMillis: Long?, success: (EntryAppEncryptedResponse) -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest =
        BluetoothRequest(debugName, command, payload ?: ByteArray(0), encrypt, timeoutMillis, success, failure).also {
            lastRequest = it
        }

    /**
     * Queues the request built last, or one whose outcome nobody waits for.
     */
    fun queue(device: NuraBluetoothDevice) = (lastRequest ?: request({}, {})).queue(device)

    override fun toString() = debugName
}
