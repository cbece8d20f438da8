/*
 * Deletes a profile on the device. Once an empty acknowledgement arrives, it clears the cached
 * profile data for that ID on the peripheral.
 */
package com.cyvidor.android.commands.encrypted.profile

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

class DeleteProfile(val profileID: Int) : EntryAppEncrypted("delete profile $profileID", GAIASubCommandID.DeleteProfile, byteArrayOf(profileID.toByte()), true) {

    /**
     * Request errors go to failure unchanged and do not touch the cache.
     */
    fun requestParsed(peripheral: NuraBluetoothDevice, success: () -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest {

        return request({ response ->

            if (response.payloadExcludingStatus.isNotEmpty()) {
                Timber.e("Unexpected response payload length")

                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request

            }

            // This is cleared only after acknowledgement, so a failed or malformed reply leaves
            // the cached entry in place.
            peripheral.profileData[profileID] = null

            Timber.i("Command acknowledged")

            success()
        }, failure)
    }
}
