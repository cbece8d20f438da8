package com.cyvidor.android.commands.encrypted.bluetooth_discoverable

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

/**
 * Clears the headset's paired device list.
 */
class ClearPDL : EntryAppEncrypted("clear paired device list", GAIASubCommandID.ClearPDL, null, true) {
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
