/*
 * Sends an encrypted request for insertion data about one side and returns the reply as a Data
 * object that holds its raw unsigned bytes. requestParsed passes request a success callback that
 * parses the reply payload after the status. A null parse result goes to the caller's failure
 * callback as InvalidDecryptedResponse, and success is not called. Transport errors reach failure
 * unchanged.
 */
package com.cyvidor.android.commands.encrypted.insertion_data

import com.igormaznitsa.jbbp.JBBPParser
import com.igormaznitsa.jbbp.mapper.Bin
import com.igormaznitsa.jbbp.mapper.BinType
import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

class GetInsertionData(val leftSide: Boolean) : EntryAppEncrypted(
    "get insertion data",
    GAIASubCommandID.GetInsertionData,
    // Side selector byte: 0 for the left side, 1 for the right side
    byteArrayOf(if (leftSide) 0 else 1),
    true
) {
    private val TAG = GetInsertionData::class.java.simpleName

    /**
     * Callers receive typed Data rather than the raw response, and the returned BluetoothRequest
     * comes straight from request.
     */
    fun requestParsed(
        success: ((Data) -> Unit),
        failure: ((BluetoothRequestError) -> Unit)
    ): BluetoothRequest {
        return this.request(
            success = onResponseReceived@ { response ->
                val data = Data.parse(response.payloadExcludingStatus)
                if (data == null) {
                    Timber.e("Failed to parse")
                    // The labelled return leaves the lambda, so a malformed reply reports failure
                    // exactly once and never reaches success.
                    return@onResponseReceived failure(
                        BluetoothRequestError.InvalidDecryptedResponse(
                            response
                        )
                    )
                }
                Timber.i("Parsed: $data")
                success(data)
            },
            failure = failure
        )
    }

    /**
     * Each payload byte becomes one element of values, so a 4-byte payload gives a 4-element
     * array.
     */
    class Data(
        @field:Bin(type = BinType.UBYTE_ARRAY)
        val values: ByteArray
    ) {
        companion object {
            fun parse(bytes: ByteArray): Data? {
                // The "[_]" array reads to the end of the input, so no length is checked here. The
                // schema is prepared again on every call.
                return JBBPParser.prepare("ubyte [_] values;").parse(bytes).mapTo(Data::class.java)
            }
        }
    }
}
