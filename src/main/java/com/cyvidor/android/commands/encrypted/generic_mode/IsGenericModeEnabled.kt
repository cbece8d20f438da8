/*
 * Asks the device whether generic mode is on, sending no payload. It accepts only a one-byte
 * answer. The parsed value is written to `peripheral.currentGenericModeEnabled` before `success`
 * runs, so the device object already agrees with what the caller receives. Request failures go
 * straight to `failure`.
 */
package com.cyvidor.android.commands.encrypted.generic_mode

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.commands.unencrypted.EntryAppEncryptedResponse
import timber.log.Timber

class IsGenericModeEnabled : EntryAppEncrypted("is generic mode enabled",
        GAIASubCommandID.IsGenericModeEnabled, null, true) {

    private val TAG = javaClass.simpleName

    /**
     * Byte 1 yields true, while [0x00] or [0x02] yields false. An empty or two-byte answer goes to
     * `failure`.
     */
    fun requestParsed(peripheral: NuraBluetoothDevice, success: (Boolean) -> Unit,
                      failure: (BluetoothRequestError) -> Unit): BluetoothRequest =
            request(success = { response: EntryAppEncryptedResponse ->

                if (response.payloadExcludingStatus.size != 1) {
                    // On a length mismatch the stored mode is left untouched.
                    Timber.e("Failed to parse: invalid length")
                    failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                    return@request
                }
                val res= response.payloadExcludingStatus[0].toInt() == 1
                peripheral.currentGenericModeEnabled = res
                Timber.i("Parsed: $res")
                success(res)
            }, failure = failure)
}
