package com.cyvidor.android.commands.encrypted.bluetooth_discoverable

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

/**
 * Makes the headset discoverable for the given number of seconds, sent as 16 bits, big endian.
 */
class EnterDiscoverable(val seconds: Int) : EntryAppEncrypted("enter discoverable mode for $seconds s",
    GAIASubCommandID.EnterDiscoverable, byteArrayOf((seconds shr 8).toByte(), seconds.toByte()), true) {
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
