/*
 * Turns kickit on or off with a one-byte flag. The cached enabled state for the current profile is
 * updated only after the peripheral returns an empty acknowledgement. A non-empty reply goes to
 * failure as InvalidDecryptedResponse and leaves the cache unchanged. Transport errors go to
 * failure directly.
 */
package com.cyvidor.android.commands.encrypted.kickit

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

/**
 * The flag byte is 1 to enable and 0 to disable. The description reads "enable kickit" or "disable
 * kickit".
 */
class SetKickitEnabled(val enable: Boolean) : EntryAppEncrypted(
    "${if (enable) "enable" else "disable"} kickit",
    GAIASubCommandID.SetKickitEnabled,
    byteArrayOf(if (enable) 1 else 0),
    true
) {
    fun requestParsed(
        peripheral: NuraBluetoothDevice,
        success: (() -> Unit),
        failure: ((BluetoothRequestError) -> Unit)
    ): BluetoothRequest {
        return this.request(
            success = onResponseReceived@ { response ->
                if (response.payloadExcludingStatus.size != 0) {
                    // Exiting here leaves the cached state unchanged, so the cache matches what
                    // the peripheral last acknowledged.
                    Timber.e("Unexpected response payload length")
                    return@onResponseReceived failure(
                        BluetoothRequestError.InvalidDecryptedResponse(
                            response
                        )
                    )
                }

                // The value stored is the requested flag, not one read back from the device.
                // Nothing is cached when no profile is current.
                peripheral.currentProfileID?.let {
                    peripheral.kickitEnabled.set(it, enable)
                }
                Timber.i("Command acknowledged")
                success()
            },
            failure = failure
        )
    }
}
