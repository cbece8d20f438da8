package com.cyvidor.android.commands.encrypted.frequency_response

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.commands.unencrypted.EntryAppEncryptedResponse
import timber.log.Timber

// Purpose:
// Returns “01” if results from noise frequency response calibration are ready for consideration.
// Returns “00” if noise frequency response is not finished and data is not ready.
// Access: Encrypted
// Response:
// Size: 1 byte
class GetNoiseFrequencyResponseStatus : EntryAppEncrypted("get noise frequency response status",
        GAIASubCommandID.GetNoiseFrequencyResponseStatus, null, true) {

    private val TAG = javaClass.simpleName

    /**
     * This command sends no parameters. The reply must hold exactly one byte after the status, and
     * only the value 1 counts as ready, so 0 or any other byte gives false.
     */
    fun requestParsed(success: (Boolean) -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest =
            request(success = { response: EntryAppEncryptedResponse ->
                if (response.payloadExcludingStatus.size != 1) {
                    Timber.e("Failed to parse: invalid length")
                    // An empty or longer payload goes to failure, and the return keeps success
                    // from also running.
                    failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                    return@request
                }
                val res= response.payloadExcludingStatus[0].toInt() == 1
                Timber.i("Parsed, data ready: $res")
                success(res)
            }, failure = failure)
}
