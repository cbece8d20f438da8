/*
 * Sends the calibration-mode command, encrypted, with one payload byte holding the mode's raw
 * value. requestParsed treats a reply with no payload after the status as success and any other
 * length as failure.
 */
package com.cyvidor.android.commands.encrypted

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

class SetCalibrationRouting(
    val mode: Mode
) : EntryAppEncrypted(
    debugName = "set calibration routing, mode: $mode",
    command = GAIASubCommandID.CalibrateMode,
    payload = byteArrayOf(mode.rawValue.toByte()),
    encrypt = true
) {
    private val TAG = javaClass.simpleName

    /**
     * The byte sent is rawValue, not declaration order: None is listed first but sends 2, and
     * Right sends 1.
     */
    enum class Mode(val rawValue: Int) {
        None(2),
        Left(0),
        Right(1)
    }

    fun requestParsed(
        success: () -> Unit,
        failure: (BluetoothRequestError) -> Unit
    ): BluetoothRequest = request(success = { response ->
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
    }, failure = failure)
}
