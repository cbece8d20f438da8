/*
 * Requests the volume over the encrypted channel and parses the reply into a GetVolumeType and two
 * integers. A reply is accepted only if its payload after the status is exactly three bytes; any
 * other length goes to failure. Transport errors reach failure directly.
 */
package com.cyvidor.android.commands.encrypted.volume

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.types.GetVolumeType

import timber.log.Timber

class GetVolume: EntryAppEncrypted(
    debugName = "get volume",
    command = GAIASubCommandID.GetVolume,
    payload = null,
    encrypt = true) {

    fun requestParsed(success: (GetVolumeType, Int, Int) -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest {
        return request(null, { response ->
            val payload = response.payloadExcludingStatus
            if (payload.size != 3) {
                Timber.e("Failed to parse $payload ${payload.size}")
                failure.invoke(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }
            // If fromByte returns null for the first byte, !! throws a NullPointerException
            // instead of calling failure.
            val type = GetVolumeType.fromByte(payload[0])!!
            // Byte.toInt sign-extends, so a raw byte of 0xFF arrives as -1 and any value above 127
            // arrives negative.
            success.invoke(type, payload[1].toInt(), payload[2].toInt())
        }, failure)
    }
}
