/*
 * Reads the ANC state of one profile. The profile ID is sent as a one-byte payload. requestParsed
 * expects a two-byte reply and turns each byte into an ANCState flag, where any nonzero byte is
 * true, so 0x01 and 0xff both give true. It caches the result in peripheral.ancState under the
 * profile ID before calling success.
 */
package com.cyvidor.android.commands.encrypted.anc

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.types.ANCState

import timber.log.Timber

class GetANCState(
    val profileID: Int)
    : EntryAppEncrypted("get anc state, id: $profileID", GAIASubCommandID.GetANCState, byteArrayOf(profileID.toByte()), true)
{
    fun requestParsed(
        peripheral: NuraBluetoothDevice,
        success: (ANCState) -> Unit,
        failure: (BluetoothRequestError) -> Unit): BluetoothRequest
        = this.request(success = { response ->
            val payload = response.payloadExcludingStatus
            if (payload.size != 2) {
                // A reply of any other length, including an empty one, fails without touching the
                // cache, so ancState keeps its previous value.
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }

            val ancState = ANCState((payload[0] != 0.toByte()), (payload[1] != 0.toByte()))
            peripheral.ancState[profileID] = ancState
            Timber.i("Parsed: $ancState")
            success(ancState)
        }, failure = failure)
}
