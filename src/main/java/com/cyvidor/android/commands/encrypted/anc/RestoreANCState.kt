/*
 * Sends a restore command with no payload, and counts only an empty reply payload as success. The
 * caller's failure callback receives both request errors and unexpected replies.
 */
package com.cyvidor.android.commands.encrypted.anc

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted

class RestoreANCState
    : EntryAppEncrypted("restore anc state", GAIASubCommandID.RestoreANCState, null, true)
{
    fun requestParsed(
        success: () -> Unit,
        failure: (BluetoothRequestError) -> Unit): BluetoothRequest
        = this.request(success = { response ->
            if (response.payloadExcludingStatus.size != 0) {
                // Any returned bytes are reported as an invalid decrypted response, and success is
                // not called.
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }

            success()
        }, failure = failure)
}
