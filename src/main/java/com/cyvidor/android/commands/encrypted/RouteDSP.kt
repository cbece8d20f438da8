package com.cyvidor.android.commands.encrypted

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

/**
 * Routes the DSP; rawValue is the single payload byte.
 */
class RouteDSP(val mode: Mode) : EntryAppEncrypted("route dsp, mode: $mode", GAIASubCommandID.RouteDSP, byteArrayOf(mode.rawValue.toByte()), true) {
    enum class Mode(val rawValue: Int) {
        Playback(0)
    }

    fun requestParsed(success: () -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest =
        request(success = { response ->
            if (response.payloadExcludingStatus.isNotEmpty()) {
                Timber.e("Unexpected response payload length")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }
            Timber.i("Command acknowledged")
            success()
        }, failure = failure)
}
