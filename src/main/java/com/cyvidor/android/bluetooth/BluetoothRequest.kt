/*
 * Pairs a GAIA sub-command and its body with its reply handlers. queue hands the request to a
 * device, which sends requests one at a time.
 */
package com.cyvidor.android.bluetooth

import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncryptedResponse

/**
 * One command waiting in a device's queue, with what to do with its reply. Exactly one of success
 * and failure runs, on the main thread.
 */
class BluetoothRequest(
    val name: String,
    val command: GAIASubCommandID,
    val payload: ByteArray,
    val encrypt: Boolean,
    val timeoutMillis: Long?,
    val success: (EntryAppEncryptedResponse) -> Unit,
    val failure: (BluetoothRequestError) -> Unit
) {
    fun queue(device: NuraBluetoothDevice) = device.queue(this)
}
