/*
 * Sends an encrypted request with no payload and decodes the reply as two unsigned bytes, analog
 * then digital. Response is filled by JBBP, which maps a parsed structure onto the annotated
 * fields. On success, requestParsed copies both values onto the peripheral and then calls success;
 * a null parse reports InvalidDecryptedResponse.
 */
package com.cyvidor.android.commands.encrypted.eu_attenuation

import com.igormaznitsa.jbbp.JBBPParser
import com.igormaznitsa.jbbp.mapper.Bin
import com.igormaznitsa.jbbp.mapper.BinType
import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.commands.unencrypted.EntryAppEncryptedResponse
import timber.log.Timber

/**
 * Gets the device's current analog and digital EU attenuation
 */
class GetEUAttenuation : EntryAppEncrypted(
    "get EU attenuation",
    GAIASubCommandID.GetEUAttenuation,
    null,
    true
) {

    companion object

    /**
     * Each field is read as UBYTE, so values fall in 0..255 and are not sign-extended.
     */
    data class Response(
        @field:Bin(type = BinType.UBYTE)
        val analog: Int,

        @field:Bin(type = BinType.UBYTE)
        val digital: Int
    ) {
        companion object {
            /**
             * The field names in the script match the Kotlin properties that mapTo fills; for
             * example, bytes [0x05, 0xFF] give analog 5 and digital 255.
             */
            fun parse(bytes: ByteArray) : Response? =
                JBBPParser
                    .prepare("ubyte analog;ubyte digital;")
                    .parse(bytes)
                    .mapTo(Response::class.java)
        }
    }

    fun requestParsed(
        peripheral : NuraBluetoothDevice,
        success: (Response) -> Unit,
        failure: (BluetoothRequestError) -> Unit
    ): BluetoothRequest =
        request(success = { response: EntryAppEncryptedResponse ->
            val parsed = Response.parse(response.payloadExcludingStatus)
            if (parsed == null) {
                Timber.e("Failed to parse")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
            } else {
                // The peripheral is updated before success runs, so the callback sees the new
                // values there too.
                peripheral.analogAttenuation = parsed.analog
                peripheral.digitalAttenuation = parsed.digital
                Timber.i("Parsed: $parsed")
                success(parsed)
            }
        }, failure = failure)
}
