/*
 * Sends the encrypted select-profile command, whose one-byte payload is the profile ID, and keeps
 * the peripheral's profile fields in step with the reply. requestParsed first records the ID in
 * pendingProfileID. It then either sends the command at once or, on firmware 535 or later when
 * direct is false, chains it behind a SetANCStateTemporarily request. In both paths every callback
 * clears pendingProfileID. currentProfileID changes only after an acknowledgement with an empty
 * payload.
 */
package com.cyvidor.android.commands.encrypted.profile

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.encrypted.anc.SetANCStateTemporarily
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted

import timber.log.Timber

/**
 * toByte keeps only the low 8 bits, so profileID 256 is sent as 0 while the peripheral fields
 * still record 256.
 */
class SelectProfile(val profileID: Int, val direct: Boolean = false): EntryAppEncrypted(
    debugName = "select profile $profileID",
    command = GAIASubCommandID.SelectProfile,
    payload = byteArrayOf(profileID.toByte()),
    encrypt = true) {

    private val TAG = javaClass.simpleName

    fun requestParsed(peripheral: NuraBluetoothDevice, success: () -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest {
        peripheral.pendingProfileID = profileID

        // A null firmware version counts as 0, so a peripheral with an unknown version takes the
        // direct path.
        if ((peripheral.firmwareVersion ?: 0) >= 535 && !direct) {
            // set ANC first, then select the profile once that has succeeded
            val setANCCommand = SetANCStateTemporarily(peripheral.pendingANCEnabled ?: true, enablePassthrough = peripheral.currentANCState?.passthroughEnabled ?: false)
            // The caller receives the ANC request, and the profile command is built and queued
            // only inside its success callback, so the caller's success runs after both steps
            // finish.
            return setANCCommand.requestParsed({
                val selectProfileCommand = request(null, { response ->

                    peripheral.pendingProfileID = null

                    val payload = response.payloadExcludingStatus
                    // An acknowledgement must carry nothing beyond the status; any extra bytes
                    // count as failure, and the profile is not recorded as current.
                    if (payload.isNotEmpty()) {
                        Timber.e("Unexpected response payload length")
                        failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                        return@request
                    }

                    peripheral.currentProfileID = profileID

                    Timber.i("Command acknowledged")
                    success.invoke()
                }, {
                    peripheral.pendingProfileID = null
                    failure.invoke(it)
                })
                peripheral.queue(selectProfileCommand)
            }, {
                // If the ANC step fails, the profile command is never sent.
                peripheral.pendingProfileID = null
                failure.invoke(it)
            })
        }

        // The direct path, reached when direct is true or on older or unknown firmware, sends the
        // selection with no ANC step first.
        return request(null, { response ->

            peripheral.pendingProfileID = null

            val payload = response.payloadExcludingStatus
            if (payload.isNotEmpty()) {
                Timber.e("Unexpected response payload length")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }

            peripheral.currentProfileID = profileID

            Timber.i("Command acknowledged")
            success.invoke()
        }, {
            peripheral.pendingProfileID = null
            failure.invoke(it)
        })
    }
}
