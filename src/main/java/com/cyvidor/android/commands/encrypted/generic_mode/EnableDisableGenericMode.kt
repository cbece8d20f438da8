/*
 * Sends an encrypted command that turns generic mode on or off and mirrors the outcome on the
 * device object. While the command is outstanding, `pendingGenericModeEnabled` holds the requested
 * value. Every reply or failure clears it back to null. `currentGenericModeEnabled` changes only
 * when the reply carries nothing beyond its status.
 */
package com.cyvidor.android.commands.encrypted.generic_mode

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.commands.unencrypted.EntryAppEncryptedResponse
import timber.log.Timber

/**
 * The one-byte payload is 1 to enable and 0 to disable, so `enable = false` sends [0x00] with the
 * description "disable generic mode".
 */
class EnableDisableGenericMode(val enable: Boolean): EntryAppEncrypted((if (enable) "enable" else "disable") +
        " generic mode", GAIASubCommandID.EnableDisableGenericMode, byteArrayOf(if (enable) 1 else 0), true) {
    fun requestParsed(peripheral: NuraBluetoothDevice, success: () -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest {
        // Recorded before the request is built; both callbacks reset it to null.
        peripheral.pendingGenericModeEnabled = enable
        return request(success = { response: EntryAppEncryptedResponse ->
            peripheral.pendingGenericModeEnabled = null
            if (response.payloadExcludingStatus.isNotEmpty()) {
                // Any payload counts as a malformed acknowledgement, so the current mode stays
                // unchanged and `success` is not called.
                Timber.e("Unexpected response payload length")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }
            peripheral.currentGenericModeEnabled = enable
            Timber.i("Command acknowledged")
            success()
        }, failure = {
            peripheral.pendingGenericModeEnabled = null
            failure(it)
        })
    }
}
