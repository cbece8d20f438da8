package com.cyvidor.android.commands.encrypted

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.utils.toPositiveInt
import timber.log.Timber

/**
 * The reply is one byte, the charge in percent.
 */
class ReadBattery : EntryAppEncrypted("read battery", GAIASubCommandID.ReadBattery, null, true) {
    data class Response(val batteryPercentage: Int)

    fun requestParsed(device: NuraBluetoothDevice, onSuccess: (Response) -> Unit, onFailure: (BluetoothRequestError) -> Unit): BluetoothRequest =
        request(success = { response ->
            if (response.payloadExcludingStatus.size != 1) {
                Timber.e("Failed to parse: invalid length")
                onFailure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }
            val parsed = Response(response.payloadExcludingStatus[0].toPositiveInt())
            // Cached before onSuccess runs, so screens opened later show the same level.
            device.batteryPercentage = parsed.batteryPercentage
            Timber.i("Parsed: $parsed")
            onSuccess(parsed)
        }, failure = onFailure)
}
