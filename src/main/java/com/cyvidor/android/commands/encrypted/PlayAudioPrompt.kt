package com.cyvidor.android.commands.encrypted

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

/**
 * Plays a voice prompt. Success means the headset accepted it; its end comes later as an
 * AudioPromptFinished indication whose value is the prompt's rawValue.
 */
class PlayAudioPrompt(val id: AudioPromptID) : EntryAppEncrypted("play audio prompt $id", GAIASubCommandID.PlayAudioPrompt, byteArrayOf(id.rawValue.toByte()), true) {
    enum class AudioPromptID(val rawValue: Int) {
        PreInsertion(1),
        PreSweep(2),
        PreOAE(3),
        CalibrationDone(4)
    }

    fun requestParsed(success: () -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest =
        request(success = { response ->
            if (response.payloadExcludingStatus.isNotEmpty()) {
                Timber.e("Unexpected response payload length")
                failure(BluetoothRequestError.InvalidDecryptedResponse(response))
                return@request
            }
            Timber.i("Command acknowledged")
            success()
        }, failure = failure)
}
