/*
 * Builds an encrypted request that reads one profile's button mapping and turns the reply into a
 * ButtonConfiguration. The subcommand and the expected reply size both depend on firmwareVersion:
 * above 510 the double-button subcommand is sent and six bytes are expected, otherwise two.
 * firmwareVersion must be non-null both when the object is built and when a reply is parsed, or
 * the !! throws. requestParsed sends the request, parses payloadExcludingStatus, caches the result
 * on the peripheral and then calls success, or reports InvalidDecryptedResponse.
 */
package com.cyvidor.android.commands.encrypted.buttons

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.commands.unencrypted.EntryAppEncryptedResponse
import com.cyvidor.android.types.ButtonConfiguration
import com.cyvidor.android.types.ButtonFunction
import timber.log.Timber

/**
 * Reads the button configuration for a profile ID.
 * Firmware above 510 also reports double and long press functions.
 */
class GetButtonConfiguration(
    val peripheral: NuraBluetoothDevice,
    val profileID: Int
) : EntryAppEncrypted(
    "get button configuration, profile ID: $profileID",
    if (peripheral.firmwareVersion!! > 510) GAIASubCommandID.GetDoubleButtonConfiguration else GAIASubCommandID.GetButtonConfiguration,
    byteArrayOf(profileID.toByte()),
    true
) {

    /**
     * Returns null when the length does not match the firmware rule, so requestParsed can turn a
     * bad reply into a failure instead of indexing past the end.
     */
    private fun parse(bytes: ByteArray): ButtonConfiguration? {
        // The two length checks together accept exactly 2 bytes for firmware 510 or lower and
        // exactly 6 bytes above 510; 4 bytes is rejected in both cases.
        if (bytes.size != 2 && peripheral.firmwareVersion!! <= 510) {
            return null
        }
        if (bytes.size != 6 && peripheral.firmwareVersion!! > 510) {
            return null
        }
        val leftSingle = ButtonFunction.fromByte(bytes[0])
        val rightSingle = ButtonFunction.fromByte(bytes[1])
        var leftDouble: ButtonFunction? = null
        var rightDouble: ButtonFunction? = null
        var leftLong: ButtonFunction? = null
        var rightLong: ButtonFunction? = null
        // A size of 6 can only get here on firmware above 510, so older firmware leaves all four
        // extra functions null; for example, bytes [a,b,c,d,e,f] map to single a/b, double c/d and
        // long e/f.
        if (bytes.size == 6) {
            leftDouble = ButtonFunction.fromByte(bytes[2])
            rightDouble = ButtonFunction.fromByte(bytes[3])
            leftLong = ButtonFunction.fromByte(bytes[4])
            rightLong = ButtonFunction.fromByte(bytes[5])
        }
        return ButtonConfiguration(
            leftSingle,
            rightSingle,
            leftDouble,
            rightDouble,
            leftLong,
            rightLong
        )
    }

    fun requestParsed(
        success: (ButtonConfiguration) -> Unit,
        failure: (BluetoothRequestError) -> Unit
    ): BluetoothRequest =
        request(success = { response: EntryAppEncryptedResponse ->
            val parsed = parse(response.payloadExcludingStatus)
            if (parsed == null) {
                Timber.e("Failed to parse")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
            } else {
                // The parsed value is cached under profileID before success runs, so the callback
                // can read it from the peripheral.
                peripheral.buttonConfigurations[profileID] = parsed
                Timber.i("Parsed: $parsed")
                success(parsed)
            }
        }, failure = failure)
}
