package com.cyvidor.android.commands.encrypted.insertion_data

import android.os.Handler
import android.os.Looper
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.utils.toPositiveInt

/**
 * Reads the insertion data of both sides, each as how far that side is inserted: the mean of its
 * values, 0 to 1.
 */
class GetInsertionDataAbstracted {
    data class Data(val leftInserted: Float, val rightInserted: Float)

    /** Queues the left read, then the right one. */
    fun requestParsed(peripheral: NuraBluetoothDevice, success: (Data) -> Unit, failure: (BluetoothRequestError) -> Unit) {
        val inserted = { data: GetInsertionData.Data -> data.values.map { it.toPositiveInt() }.average().toFloat() / 255 }
        GetInsertionData(true).requestParsed({ left ->
            GetInsertionData(false).requestParsed({ right ->
                success(Data(inserted(left), inserted(right)))
            }, failure).queue(peripheral)
        }, failure).queue(peripheral)
    }

    companion object {
        // 15 readings a good fit needs take 3 s
        const val POLL_INTERVAL = 200L
    }
}

/**
 * Reads the insertion data every POLL_INTERVAL until shouldExit returns true for a reading, then
 * continues with success; a Bluetooth error continues with the error.
 */
fun GetInsertionDataAbstracted.Companion.pollUntilComplete(
    peripheral: NuraBluetoothDevice,
    shouldExit: (GetInsertionDataAbstracted.Data) -> Boolean,
    continueSuccess: () -> Unit,
    continueError: (Exception) -> Unit
) {
    GetInsertionDataAbstracted().requestParsed(peripheral, { data ->
        if (shouldExit(data)) {
            continueSuccess()
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                pollUntilComplete(peripheral, shouldExit, continueSuccess, continueError)
            }, GetInsertionDataAbstracted.POLL_INTERVAL)
        }
    }, { continueError(Exception(it.toString())) })
}
