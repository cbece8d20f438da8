/*
 * Fetches one profile's visualisation data from the device and caches it in the peripheral's
 * visualisationData under that profile ID. A malformed reply parses to null, which is stored and
 * passed to success rather than to failure.
 */
package com.cyvidor.android.commands.encrypted.profile

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.types.VisualisationData
import timber.log.Timber
import java.nio.ByteBuffer

class GetVisualisationData(val profileID: Int) : EntryAppEncrypted("get visualisation data, id: $profileID", GAIASubCommandID.GetVisualisationData, byteArrayOf(profileID.toByte()), true) {
    val TAG = javaClass.simpleName

    fun VisualisationData.Companion.parse (bytes: ByteArray): VisualisationData? {
        // 101 bytes is one leading byte plus 25 four-byte floats. These are one scale value, then
        // 12 floats for the left side and 12 for the right.
        if (bytes.size != 101) {
            return null
        }
        val bb = ByteBuffer.wrap(bytes)
        // Skip the leading byte
        bb.get()

        // The float view starts after the skipped byte and reads in ByteBuffer's default
        // big-endian order.
        val fb = bb.asFloatBuffer()

        val leftFloats = FloatArray(6 * 2)
        val rightFloats = FloatArray(6 * 2)
        val scale = fb.get()
        fb.get(leftFloats)
        fb.get(rightFloats)

        // The scale float is passed through as colour, and each side keeps its 12 values in the
        // order they were read.
        return VisualisationData(
                colour = scale.toDouble(),
                leftData = leftFloats.map { fl -> fl.toDouble() },
                rightData = rightFloats.map { fl -> fl.toDouble() }
        )
    }

    fun requestParsed(peripheral: NuraBluetoothDevice, success: (VisualisationData?) -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest {
        return request({ response ->

            val data = VisualisationData.parse(response.payloadExcludingStatus)
            peripheral.visualisationData[profileID] = data

            Timber.i("Parsed: $data")

            success(data)

        }, { error ->
            failure(error)
        })
    }
}
