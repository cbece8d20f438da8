package com.cyvidor.android.commands.encrypted

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

/**
 * Factory reset. The headset restarts, so nobody waits for the outcome; it is only logged.
 */
class ResetDevice : EntryAppEncrypted("reset device", GAIASubCommandID.ResetDevice, null, true) {
    fun requestParsed(): BluetoothRequest = request(success = {
        Timber.i("Command acknowledged")
    }, failure = {
        Timber.e("Reset failed: $it")
    })
}
