package com.cyvidor.android.commands.encrypted.frequency_response

import com.igormaznitsa.jbbp.io.JBBPByteOrder
import com.igormaznitsa.jbbp.io.JBBPOut
import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.commands.unencrypted.EntryAppEncryptedResponse
import timber.log.Timber
import java.io.IOException

// size = 3 bytes
// Purpose:
// Returns "0x01" if results from a previous frequency response calibration are ready for consideration. Returns
// "0x00" if frequency response is not finished and data is not ready
// Parameters:
// Page start – the index of the first page (16-bit, big endian)
// Page size – the number of pages from page start (1 byte)
class GetFrequencyResponseStatus @Throws(IOException::class) constructor(val pageID: Int, val pageSize: Int) : EntryAppEncrypted("get " +
        "frequency response status", GAIASubCommandID.GetFrequencyResponseStatus, JBBPOut.BeginBin
        (JBBPByteOrder.BIG_ENDIAN).Short(pageID).Byte(pageSize).End().toByteArray(), true) {

    /**
     * The request body is three bytes, for example page start 2 with page size 4 is sent as 00 02
     * 04.
     */
    private val TAG = javaClass.simpleName

    /**
     * Reports true only when the single byte after the status is 1, so 0 or any other value gives
     * false.
     */
    fun requestParsed(success: (Boolean) -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest =
            request(success = { response: EntryAppEncryptedResponse ->
                if (response.payloadExcludingStatus.size != 1) {
                    Timber.e("Failed to parse: invalid length")
                    // Returning here keeps success from also running for a reply of the wrong
                    // length.
                    failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                    return@request
                }
                val res= response.payloadExcludingStatus[0].toInt() == 1
                Timber.i("Parsed, data ready: $res")
                success(res)
            }, failure = failure)
}
