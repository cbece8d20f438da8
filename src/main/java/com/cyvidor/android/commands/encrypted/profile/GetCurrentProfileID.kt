/*
 * Reads which profile is active on the device and mirrors the result into the peripheral's
 * currentProfileID. It sends no payload and expects exactly one byte back.
 */
package com.cyvidor.android.commands.encrypted.profile

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.utils.toPositiveInt
import timber.log.Timber

class GetCurrentProfileID() : EntryAppEncrypted("get current profile ID", GAIASubCommandID.GetCurrentProfileID, null, true) {
    private val TAG = javaClass.simpleName

    fun requestParsed(peripheral: NuraBluetoothDevice, success: (Int) -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest {
        return request({ response ->
            if (response.payloadExcludingStatus.size != 1) {
                Timber.e("Failed to parse current profile ID: invalid length")

                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }

            val id = response.payloadExcludingStatus[0].toPositiveInt()

            // A reply byte of 3 stores 3, while 255 stores null.
            if (id == 255) {
                // No current profile ID
                peripheral.currentProfileID = null

            } else {
                peripheral.currentProfileID = id
            }

            Timber.i("Parsed current profile ID: $id")

            // The callback gets the raw value, so callers see 255 rather than null when no profile
            // is active.
            success(id)

        }, { error ->
            failure(error)
        })
    }
}
