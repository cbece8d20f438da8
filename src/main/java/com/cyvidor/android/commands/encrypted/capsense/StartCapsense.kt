package com.cyvidor.android.commands.encrypted.capsense

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

/**
 * Turns the touch sensing back on. Only an empty reply after the status succeeds.
 */
class StartCapsense : EntryAppEncrypted("start capsense", GAIASubCommandID.StartCapsense, null, true) {
    fun requestParsed(success: () -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest =
        request(success = { response ->
            if (response.payloadExcludingStatus.isNotEmpty()) {
                Timber.e("Unexpected response payload length")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }
            Timber.i("Command acknowledged")
            success()
        }, failure = failure)
}
