/*
 * Fetches one profile's name from the device and caches it in the peripheral's profileData under
 * that profile ID. The reply is parsed by a ProfileData.Companion extension declared inside this
 * class. A parse failure yields null, which is still stored and passed to success rather than
 * reported as an error.
 */
package com.cyvidor.android.commands.encrypted.profile

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.types.ProfileData
import timber.log.Timber

class GetProfileName(val profileID: Int) : EntryAppEncrypted("get profile name, id: $profileID", GAIASubCommandID.GetProfileName, byteArrayOf(profileID.toByte()), true) {
    val TAG = javaClass.simpleName

    /**
     * The checks run in order, so bytes[0] is read only when it exists. A valid reply is a 1
     * marker followed by exactly nameLength bytes, which are decoded as UTF-8 with NUL characters
     * trimmed from both ends.
     */
    fun ProfileData.Companion.parse (bytes: ByteArray): ProfileData? {
        if (bytes.size < 1) {
            return null

        } else if (bytes[0] != 1.toByte()) {
            // First byte must be 1
            return null

        } else if (bytes.size != ProfileData.nameLength + 1) {
            return null

        }

        return ProfileData(String(bytes.sliceArray(1 until bytes.size)).trim('\u0000'))
    }

    fun requestParsed(peripheral: NuraBluetoothDevice, success: (ProfileData?) -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest {
        return request({ response ->

            val data = ProfileData.parse(response.payloadExcludingStatus)
            peripheral.profileData[profileID] = data

            Timber.i("Parsed: $data")

            success(data)

        }, { error ->
            failure(error)
        })
    }
}
