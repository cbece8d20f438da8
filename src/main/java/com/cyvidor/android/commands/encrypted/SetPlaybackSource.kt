/*
 * Selects the playback source by sending one encrypted byte, the Source's raw value. requestParsed
 * reports success only when the reply carries nothing after its status; any other length goes to
 * failure as an invalid decrypted response.
 */
package com.cyvidor.android.commands.encrypted

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

class SetPlaybackSource(val source: Source): EntryAppEncrypted (
    debugName = "set playback source: $source",
    command = GAIASubCommandID.SetPlaybackSource,
    payload = byteArrayOf(source.rawValue.toByte()),
    encrypt = true
) {
    private val TAG = javaClass.simpleName

    /**
     * LineIn is sent as 0 and CSR as 1.
     */
    enum class Source(val rawValue: Int) {
        LineIn(0),
        CSR(1)
    }

    /**
     * Wraps request so callers get a no-argument success callback, while request failures pass
     * straight to the same failure callback.
     */
    fun requestParsed(success: () -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest = request(success = { response ->
        when(response.payloadExcludingStatus.size) {
            0 -> {
                Timber.i("Command acknowledged")
                success()
            }

            else -> {
                Timber.e("Unexpected response payload length")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
            }
        }
    }, failure = failure
    )
}
