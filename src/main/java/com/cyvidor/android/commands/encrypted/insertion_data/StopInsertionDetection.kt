/*
 * Sends the stop-insertion-detection command with no request payload and accepts only an empty
 * reply payload as an acknowledgement. Transport errors pass to failure unchanged. A reply that
 * carries any bytes after the status is reported as InvalidDecryptedResponse. Otherwise success is
 * called with no value.
 */
package com.cyvidor.android.commands.encrypted.insertion_data

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

class StopInsertionDetection : EntryAppEncrypted(
    "stop insertion detection",
    GAIASubCommandID.StopInsertionDetection,
    null,
    true
) {
    private val TAG = StopInsertionDetection::class.java.simpleName

    /**
     * success takes no argument because the command returns no data. Its only result is that the
     * reply was acknowledged.
     */
    fun requestParsed(
        success: (() -> Unit),
        failure: ((BluetoothRequestError) -> Unit)
    ): BluetoothRequest {
        return this.request(
            success = onResponseReceived@ { response ->
                if (response.payloadExcludingStatus.size != 0) {
                    // A single extra byte is enough to turn the reply into a failure, and success
                    // is then skipped.
                    Timber.e("Unexpected response payload length")
                    return@onResponseReceived failure(
                        BluetoothRequestError.InvalidDecryptedResponse(
                            response
                        )
                    )
                }

                Timber.i("Command acknowledged")
                success()
            },
            failure = failure
        )
    }
}
