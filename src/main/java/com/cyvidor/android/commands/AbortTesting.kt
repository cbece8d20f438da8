package com.cyvidor.android.commands

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

/**
 * Stops whatever test the headset is running. Only an empty reply after the status succeeds.
 */
class AbortTesting : EntryAppEncrypted("abort testing", GAIASubCommandID.AbortTesting, null, true) {
    fun requestParsed(onFulfilled: () -> Unit, onRejected: (BluetoothRequestError) -> Unit): BluetoothRequest =
        request(success = { response ->
            if (response.payloadExcludingStatus.isNotEmpty()) {
                Timber.e("Unexpected response payload length")
                onRejected(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }
            Timber.i("Command acknowledged")
            onFulfilled()
        }, failure = onRejected)
}
