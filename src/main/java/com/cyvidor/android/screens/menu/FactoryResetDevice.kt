/*
 * Queues a ResetDevice command on the device. Five seconds later, on the main thread, it dismisses
 * the progress dialog, opens HomeDisconnectedActivity and finishes the activity's task stack.
 */
package com.cyvidor.android.screens.menu

import android.app.ProgressDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.encrypted.ResetDevice
import com.cyvidor.android.screens.HomeDisconnectedActivity

class FactoryResetDevice (private val activity : DeviceSettingsActivity, private val device: NuraBluetoothDevice, private val progress: ProgressDialog) : () -> Boolean
{
    override fun invoke(): Boolean
    {
        ResetDevice().requestParsed().queue(device)
        // Returns postDelayed's result, which is true when the runnable entered the main looper's
        // queue. The delay runs whatever the reset's outcome.
        return Handler(Looper.getMainLooper()).postDelayed(object : Runnable
        {
            override fun run()
            {
                progress.dismiss()
                val intent = Intent(activity, HomeDisconnectedActivity::class.java)
                activity.startActivity(intent)
                activity.finishAffinity()
            }
        }, 5000)

    }
}
