/*
 * Asks the device to play the stored name audio for one profile. The profile ID is sent as the
 * single payload byte, and the only result reported is whether the command was acknowledged.
 */
package com.cyvidor.android.commands.encrypted.name_audio

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

class PlayNameAudio(val profileID: Int) : EntryAppEncrypted("play name audio for profile $profileID", GAIASubCommandID.PlayNameAudio, byteArrayOf(profileID.toByte()), true) {
    private val TAG = javaClass.simpleName

    fun requestParsed(success: () -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest {
        // Any bytes after the status count as a malformed reply. Transport errors go straight to
        // failure.
        return request({ response ->

            if (response.payloadExcludingStatus.isNotEmpty()) {
                Timber.e("Unexpected response payload length")

                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }

            Timber.i("Command acknowledged")

            success()

        }, failure)
    }
}
