/*
 * Changes the ANC and passthrough settings of one profile, then reads them back. The three-byte
 * payload is the profile ID followed by one byte per setting, with 0xff sent when a setting is
 * null. requestParsed records the requested values as pending on the peripheral and clears them
 * whether the request succeeds or fails. After an empty acknowledgement it queues a GetANCState
 * for the same profile, so success fires only once the cached state has been refreshed.
 */
package com.cyvidor.android.commands.encrypted.anc

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.utils.toByte

import timber.log.Timber

class SetANCState(
    val profileID: Int,
    val enableANC: Boolean?,
    val enablePassthrough: Boolean?)
    : EntryAppEncrypted("set anc state, id: $profileID", GAIASubCommandID.SetANCState, byteArrayOf(
        profileID.toByte(),
        if (enableANC != null) enableANC.toByte() else 0xff.toByte(),
        if (enablePassthrough != null) enablePassthrough.toByte() else 0xff.toByte()), true)
{
    fun requestParsed(
        peripheral: NuraBluetoothDevice,
        success: () -> Unit,
        failure: (BluetoothRequestError) -> Unit): BluetoothRequest
    {
        // The pending values are set before the request is sent, so they stay visible for as long
        // as the command is in flight. A null here matches the 0xff byte in the payload.
        peripheral.pendingANCEnabled = enableANC
        peripheral.pendingPassthroughEnabled = enablePassthrough
        // Both callbacks clear the pending values first, so they never outlive this request. A
        // failure in the follow-up read goes to the same failure callback. The state the read
        // returns is ignored here because GetANCState has already cached it.
        return this.request(
            success = { response ->
                peripheral.pendingANCEnabled = null
                peripheral.pendingPassthroughEnabled = null

                if (response.payloadExcludingStatus.size != 0) {
                    // The pending values were already cleared, so a malformed acknowledgement
                    // leaves nothing pending.
                    Timber.e("Unexpected response payload length")
                    failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                    return@request
                }

                Timber.i("Command acknowledged")
                // Read the state back so the device's cached ANC state is refreshed before reporting success
                peripheral.queue(GetANCState(profileID).requestParsed(
                    peripheral,
                    { state -> success() },
                    failure)
                )
            },
            failure = { error ->
                peripheral.pendingANCEnabled = null
                peripheral.pendingPassthroughEnabled = null
                failure(error)
            }
        )
    }
}
