/*
 * Builds an encrypted request that writes one profile's button mapping. The subcommand and payload
 * come from firmwareVersion: above 510 the double-button subcommand is sent with the four double
 * and long functions added. On an empty reply payload, requestParsed caches the sent configuration
 * on the peripheral, the same map that GetButtonConfiguration fills. Any payload counts as a
 * failure.
 */
package com.cyvidor.android.commands.encrypted.buttons

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.commands.unencrypted.EntryAppEncryptedResponse
import com.cyvidor.android.types.ButtonConfiguration
import timber.log.Timber

/**
 * Sets the button configuration for a specified profile ID.
 * @param configuration If single-only button, then leftDouble/rightDouble/leftLong/rightLong will be null
 */
class SetButtonConfiguration(
    val peripheral: NuraBluetoothDevice,
    val profileID: Int,
    val configuration: ButtonConfiguration
) : EntryAppEncrypted(
    "set button configuration, profile ID: $profileID",
    getCommand(peripheral),
    getPayload(peripheral, profileID, configuration),
    true
) {

    /**
     * These helpers sit in the companion because they run inside the superclass constructor
     * arguments, before an instance exists.
     */
    companion object {
        fun getCommand(peripheral: NuraBluetoothDevice) =
            if (peripheral.firmwareVersion!! > 510) GAIASubCommandID.SetDoubleButtonConfiguration else GAIASubCommandID.SetButtonConfiguration

        fun getPayload(
            peripheral: NuraBluetoothDevice,
            profileID: Int,
            configuration: ButtonConfiguration
        ): ByteArray {
            // Example: profile 1 on firmware 400 gives 3 bytes [1, leftSingle, rightSingle]; on
            // firmware 600 it gives 7 bytes with leftDouble, rightDouble, leftLong and rightLong
            // appended in that order.
            val payload = mutableListOf<Byte>(
                profileID.toByte(),
                configuration.leftSingle.value,
                configuration.rightSingle.value
            )
            // Above 510 all four optional functions must be non-null, or the !! throws while the
            // command is being built.
            if (peripheral.firmwareVersion!! > 510)
                payload += listOf(
                    configuration.leftDouble!!.value,
                    configuration.rightDouble!!.value,
                    configuration.leftLong!!.value,
                    configuration.rightLong!!.value
                )
            return payload.toByteArray()
        }
    }

    fun requestParsed(
        success: () -> Unit,
        failure: (BluetoothRequestError) -> Unit
    ): BluetoothRequest =
        request(success = { response: EntryAppEncryptedResponse ->
            if (response.payloadExcludingStatus.isNotEmpty()) {
                Timber.e("Unexpected response payload length")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
            } else {
                // The peripheral cache is updated only after the device acknowledges, so a failed
                // write leaves the previous configuration in place.
                peripheral.buttonConfigurations[profileID] = configuration
                Timber.i("Command acknowledged")
                success()
            }
        }, failure = failure)
}
