/*
 * Connects to the device already attached over A2DP and routes by the outcome. Progress callbacks
 * update a circular progress bar. On success, handleConnected passes through optional remote
 * messages before going to HomeActivity. A failure hands a chosen message to
 * HomeDisconnectedActivity and finishes this screen. A broadcast receiver for connecting-status
 * changes is registered in onCreate and removed in onDestroy. The non-blocking message is shown
 * once, and afterwards onResume re-runs handleConnected through onResumeCallback.
 */
package com.cyvidor.android.screens

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.cyvidor.android.NuraRemoteConfig
import com.cyvidor.android.R
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.screens.generic.BlockingMessageActivity
import com.cyvidor.android.screens.generic.NonBlockingMessageActivity
import com.cyvidor.android.shared.NuraActivity
import com.cyvidor.android.types.HumanReadableException
import com.cyvidor.android.ui.CircularProgressBar

class ConnectingActivity : NuraActivity() {
    /**
     * Set only while the non-blocking message is showing; onResume runs it once and then clears
     * it.
     */
    var onResumeCallback: (() -> Unit)? = null
    private var displayedNonBlockingMessage = false

    /**
     * Registered before any early return in onCreate, so the unregister in onDestroy always has a
     * matching registration.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }

            if (intent.action == NuraBluetoothDevice.ACTION_CONNECTING_STATUS_CHANGED) {
                statusChanged()
            }
        }
    }

    private fun updateProgress(percentage: Float) {
        // Posts to the UI thread so the progress callback may be called from any thread without
        // touching views off the main thread.
        runOnUiThread {
            findViewById<CircularProgressBar>(R.id.progress_bar).setProgressFloat(percentage, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connecting)

        val intentFilter = IntentFilter()

        intentFilter.addAction(NuraBluetoothDevice.ACTION_CONNECTING_STATUS_CHANGED)

        registerReceiver(broadcastReceiver, intentFilter)

        val device: BluetoothDevice? = NuraBluetoothManager.connectedA2DPDevice
        // With no A2DP device there is nothing to connect to, so the must-connect message goes
        // straight to the disconnected screen.
        if (device == null) {
            val failureMessage = getString(R.string.must_connect_to_bluetooth)
            // HomeDisconnectedActivity takes over to show the message, and this screen finishes.
            handleError(failureMessage)
            return
        }

        // The session check applies only when online. Offline, the connect goes ahead without a
        // user session; online without one, the app restarts at BootActivity with the task
        // cleared.
        if (this.networkConnected && APIManager.userSessionID == null) {
            val intent = Intent(this, BootActivity::class.java)
            startActivity(intent)
            finishAffinity()
            return
        }

        // Clears any earlier Bluetooth session id before a new connect starts.
        APIManager.bluetoothSessionID = null

        // The three lambdas are, in order, the success, progress and failure callbacks.
        NuraBluetoothManager.connect(this, device, this.networkConnected, {
            handleConnected()
        }, { percentage ->
            updateProgress(percentage)
        }, { e ->
            val bluetoothConnected = NuraBluetoothManager.connectedA2DPDevice != null

            // A HumanReadableException carries a string resource id as decimal text in its
            // message, which toInt parses. Otherwise the message depends on the A2DP device: "try
            // again" if one is still connected, "connection required" if not.
            val failureMessage = when {
                e is HumanReadableException -> getString(e.message!!.toInt())
                bluetoothConnected -> getString(R.string.connecting_failure_try_again)
                else -> getString(R.string.connecting_failure_connection_required)
            }

            handleError(failureMessage)
        })
    }

    override fun onResume() {
        super.onResume()
        onResumeCallback?.invoke()
        onResumeCallback = null
    }

    private fun statusChanged() {
        // noop
    }

    private fun handleConnected() {
        val nonBlockingMessage = NuraRemoteConfig.onConnectNonBlockingMessage
        if (!displayedNonBlockingMessage && nonBlockingMessage != null) {
            displayedNonBlockingMessage = true
            val i = Intent(this, NonBlockingMessageActivity::class.java)
            i.putExtra(BlockingMessageActivity.EXTRA_MESSAGE, nonBlockingMessage)
            startActivity(i)
            onResumeCallback = {
                handleConnected()
            }
            return
        }

        val blockingMessage = NuraRemoteConfig.onConnectBlockingMessage
        // A blocking message ends the flow: finishAffinity clears the task instead of continuing
        // to HomeActivity.
        if (blockingMessage != null) {
            val i = Intent(this, BlockingMessageActivity::class.java)
            i.putExtra(BlockingMessageActivity.EXTRA_MESSAGE, blockingMessage)
            startActivity(i)
            finishAffinity()
            return
        }

        startActivity(Intent(this, HomeActivity::class.java))
        finishAffinity()
    }

    private fun handleError(failureMessage: String) {
        // Only this activity is finished, so screens below it in the task remain; the message
        // travels as an extra for the disconnected screen to show.
        val intent = Intent(this, HomeDisconnectedActivity::class.java)
        intent.putExtra(HomeDisconnectedActivity.EXTRA_ERROR_MESSAGE, failureMessage)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
    }
}
