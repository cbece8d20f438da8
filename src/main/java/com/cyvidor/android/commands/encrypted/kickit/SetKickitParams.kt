/*
 * Sends one profile's kickit settings to the device as an encrypted four-byte payload, and tracks
 * them on the peripheral while the request is in flight. The params sit in pendingKickitState
 * until the request ends either way. Only an acknowledgement with nothing after the status copies
 * them into kickitState for that profile.
 */
package com.cyvidor.android.commands.encrypted.kickit

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.types.KickitParams
import timber.log.Timber

/**
 * The payload order is profile ID, drc, lpf, kgs. The ID keeps only its low eight bits, so 300 is
 * sent as 44.
 */
class SetKickitParams(
    val profileID: Int,
    val params: KickitParams
) : EntryAppEncrypted("set kickit params, profile ID: $profileID", GAIASubCommandID.SetKickitParams, byteArrayOf(profileID.toByte(),
        params.drc.rawValue, params.lpf.rawValue, params.kgs.rawValue), true) {

    fun requestParsed(peripheral: NuraBluetoothDevice, success: () -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest {
        // This is set before sending. Both callbacks reset it to null, even when the reply is
        // rejected.
        peripheral.pendingKickitState = params

        return request({ response ->
            peripheral.pendingKickitState = null

            if (response.payloadExcludingStatus.isNotEmpty()) {
                Timber.e("Unexpected response payload length")

                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }

            // This is reached only when the payload after the status is empty.
            peripheral.kickitState[profileID] = params

            Timber.i("Command acknowledged")

            success()

        }, { error ->
            peripheral.pendingKickitState = null

            failure(error)
        })
    }
}
