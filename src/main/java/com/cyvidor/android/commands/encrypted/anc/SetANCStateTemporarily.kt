/*
 * Sets ANC and passthrough with a two-byte payload, one byte per flag, and no profile ID. Unlike
 * SetANCState, neither flag can be left out, no pending values are recorded and nothing is read
 * back afterwards.
 */
package com.cyvidor.android.commands.encrypted.anc

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.utils.toByte

import timber.log.Timber

class SetANCStateTemporarily(
    val enableANC: Boolean,
    val enablePassthrough: Boolean)
    : EntryAppEncrypted("set anc state temporarily", GAIASubCommandID.SetANCStateTemporarily, byteArrayOf(
        enableANC.toByte(),
        enablePassthrough.toByte()), true)
{
    fun requestParsed(
        success: () -> Unit,
        failure: (BluetoothRequestError) -> Unit): BluetoothRequest
        = this.request(success = { response ->
            if (response.payloadExcludingStatus.size != 0) {
                // Only an empty reply payload counts as an acknowledgement. Any returned bytes are
                // logged and reported as an invalid decrypted response.
                Timber.e("Unexpected response payload length")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }

            Timber.i("Command acknowledged")
            success()
        }, failure = failure)
}
