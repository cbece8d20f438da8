/*
 * Asks the peripheral whether kickit is enabled, reads the one-byte answer as a Boolean and caches
 * it on the peripheral. The cached value is stored under the peripheral's current profile ID. A
 * reply of any length other than one byte goes to failure as InvalidDecryptedResponse, and
 * transport errors pass through unchanged.
 */
package com.cyvidor.android.commands.encrypted.kickit

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

class GetKickitEnabled : EntryAppEncrypted(
    "get kickit enabled",
    GAIASubCommandID.GetKickitEnabled,
    null,
    true
) {
    companion object {}

    fun requestParsed(
        peripheral: NuraBluetoothDevice,
        success: ((Boolean) -> Unit),
        failure: ((BluetoothRequestError) -> Unit)
    ): BluetoothRequest {
        return this.request(
            success = onResponseReceived@ { response ->
                val payload = response.payloadExcludingStatus
                // An empty reply and a reply longer than one byte are both rejected before
                // payload[0] is read.
                if (payload.size != 1) {
                    Timber.e("Failed to parse: invalid length")
                    return@onResponseReceived failure(
                        BluetoothRequestError.InvalidDecryptedResponse(
                            response
                        )
                    )
                }
                // Only the byte value 1 means enabled. Any other value, such as 0, 2 or 0xFF,
                // gives false.
                val enabled = payload[0] == 1.toByte()
                // With no current profile ID the cache is left as it is, but success still
                // receives the parsed value.
                peripheral.currentProfileID?.let {
                    peripheral.kickitEnabled.set(it, enabled)
                }
                Timber.i("Parsed: $enabled")
                success(enabled)
            },
            failure = failure
        )
    }
}
