/*
 * Sends the encrypted set-volume command with a two-byte payload: the type's raw value, then the
 * volume. Success is reported only when the device acknowledges with an empty payload after the
 * status. Other replies and transport errors reach failure.
 */
package com.cyvidor.android.commands.encrypted.volume

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.types.SetVolumeType

import timber.log.Timber

class SetVolume(type: SetVolumeType, volume: Int): EntryAppEncrypted (
    debugName = "set volume route $type to $volume",
    command = GAIASubCommandID.SetVolume,
    payload = byteArrayOf(type.rawValue, volume.toByte()),
    encrypt = true) {

    fun requestParsed(success: () -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest {
        // The failure callback is passed through unchanged, so transport errors skip the payload
        // check.
        return request(null, { response ->

            val payload = response.payloadExcludingStatus
            if (payload.isNotEmpty()) {
                Timber.e("Unexpected response payload length")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }

            success.invoke()
        }, failure)
    }
}
