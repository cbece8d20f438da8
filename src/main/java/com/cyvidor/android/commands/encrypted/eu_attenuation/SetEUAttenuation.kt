/*
 * Writes analog and digital attenuation as one byte each, in that order. On an empty
 * acknowledgment, requestParsed stores the values on the peripheral. toByte keeps the low eight
 * bits, so 200 is sent as 0xC8, and GetEUAttenuation reads that back as 200 because it decodes
 * unsigned bytes.
 */
package com.cyvidor.android.commands.encrypted.eu_attenuation

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.commands.unencrypted.EntryAppEncryptedResponse
import timber.log.Timber

/**
 * Sets the current analog and digital EU attenuation
 */
class SetEUAttenuation(
    val analog: Int,
    val digital: Int
) : EntryAppEncrypted(
    "set EU attenuation, analog: $analog, digital: $digital",
    GAIASubCommandID.SetEUAttenuation,
    byteArrayOf(
        analog.toByte(),
        digital.toByte()
    ),
    true
) {
    /**
     * The peripheral fields are updated only after an empty reply payload. Any returned byte is
     * treated as an invalid response and leaves the stored values as they were.
     */
    fun requestParsed(
        peripheral : NuraBluetoothDevice,
        success: () -> Unit,
        failure: (BluetoothRequestError) -> Unit
    ): BluetoothRequest =
        request(success = { response: EntryAppEncryptedResponse ->
            if (response.payloadExcludingStatus.isNotEmpty()) {
                Timber.e("Unexpected response payload length")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
            } else {
                peripheral.analogAttenuation = analog
                peripheral.digitalAttenuation = digital
                Timber.i("Command acknowledged")
                success()
            }
        }, failure = failure)
}
