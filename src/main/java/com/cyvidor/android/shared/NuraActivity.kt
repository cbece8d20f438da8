/*
 * Base activity that listens for headset and network broadcasts for its whole lifetime and passes
 * them to hooks that subclasses override. When a subclass sets jumpToConnectingScreen, it opens
 * ConnectingActivity and finishes once the selected device reaches A2DP_CONNECTED. That state is
 * checked in onCreate, in onResume, and in state-change broadcasts received while resumed. The
 * receivers are registered in onCreate and removed in onDestroy, and onPause and onResume flip the
 * paused flag. It also keeps at most one alert dialog, bolds a substring, and pushes a bottom view
 * above the navigation bar.
 */
package com.cyvidor.android.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import com.cyvidor.android.R
import com.cyvidor.android.api.ReachabilityManager
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.GAIAResponse
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.screens.ConnectingActivity
import timber.log.Timber

abstract class NuraActivity : AppCompatActivity() {
    open val darkNavigationButtons = true

    var dialog: AlertDialog? = null
    open val jumpToConnectingScreen = false
    /**
     * Makes handleA2DPConnected one-shot per instance, because onCreate, onResume and a broadcast
     * can each see A2DP_CONNECTED before finish takes effect.
     */
    private var leftToConnectingScreen = false

    /**
     * Starts true and is false only between onResume and onPause, so the broadcast path never
     * opens the connecting screen from a background activity.
     */
    var paused = true

    val device: NuraBluetoothDevice?
        get() = NuraBluetoothManager.selectedDevice

    val networkConnected: Boolean
        get() = ReachabilityManager.online

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentFilter = IntentFilter()
        intentFilter.addAction(NuraBluetoothDevice.ACTION_INDICATION_RECEIVED)
        intentFilter.addAction(NuraBluetoothManager.ACTION_STATE_CHANGED)

        // Both receivers stay registered while paused and are removed in onDestroy, so their
        // registration and removal must remain paired.
        registerReceiver(bluetoothReceiver, intentFilter)
        registerReceiver(networkReceiver, IntentFilter(ReachabilityManager.ACTION_REACHABILITY_CHANGED))

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The light navigation bar flag needs API 26, and OR-ing it in keeps the decor view's
        // existing flags.
        if (darkNavigationButtons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        Timber.e("Starting activity, NuraBluetoothManager state = " + NuraBluetoothManager._state)
        if (jumpToConnectingScreen && NuraBluetoothManager._state == NuraBluetoothManager.State.A2DP_CONNECTED) {
            handleA2DPConnected()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
        unregisterReceiver(bluetoothReceiver)
        unregisterReceiver(networkReceiver)
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false

        // A NONE state means the manager is not running, so it is started with the application
        // context before the state is read again below.
        if (NuraBluetoothManager._state == NuraBluetoothManager.State.NONE) {
            Timber.e("Resuming activity, NuraBluetoothManager state requires restart")
            NuraBluetoothManager.start(applicationContext)
        }
        Timber.e("Resuming activity, NuraBluetoothManager state = " + NuraBluetoothManager._state)
        if (jumpToConnectingScreen && NuraBluetoothManager._state == NuraBluetoothManager.State.A2DP_CONNECTED) {
            handleA2DPConnected()
        }
    }

    fun handleA2DPConnected() {
        // Later calls return here, so only one ConnectingActivity is started and finish is called
        // once.
        if (leftToConnectingScreen) return
        leftToConnectingScreen = true
        startActivity(Intent(this, ConnectingActivity::class.java))
        finish()
    }

    open fun handleBluetoothStateChanged(newState: NuraBluetoothManager.State) {}

    open fun handleIndicationReceived(indication: IndicationFromHeadset) {}

    open fun handleNetworkStateChanged(newState: Boolean) {}

    /**
     * Indications are parsed in two stages, from raw payload bytes to a GAIAResponse and then to
     * an IndicationFromHeadset, and a null at either stage logs and drops the broadcast.
     * Subclasses therefore only ever receive parsed indications.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            Timber.e("intent = " + intent.action)
            when (intent.action) {
                NuraBluetoothDevice.ACTION_INDICATION_RECEIVED -> {
                    val payload = intent.getByteArrayExtra(NuraBluetoothDevice.EXTRA_PAYLOAD)
                    val response = GAIAResponse.parse(payload)
                    if (response == null) {
                        Timber.e("Unable to parse GAIA response")
                        return
                    }
                    val indication = IndicationFromHeadset.parse(response)
                    if (indication == null) {
                        Timber.e("Unable to parse indication from headset")
                        return
                    }
                    handleIndicationReceived(indication)
                }
                NuraBluetoothManager.ACTION_STATE_CHANGED -> {
                    // The hook runs before the jump check, and it reads the manager's current
                    // state rather than anything carried in the intent.
                    handleBluetoothStateChanged(NuraBluetoothManager._state)
                    Timber.e("jump " + jumpToConnectingScreen + ", state = " + NuraBluetoothManager._state)
                    if (jumpToConnectingScreen &&
                            !paused &&
                            NuraBluetoothManager._state == NuraBluetoothManager.State.A2DP_CONNECTED) {
                        handleA2DPConnected()
                    }
                }
            }
        }
    }

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The intent's contents are ignored, and reachability is read from
            // ReachabilityManager.online at the moment of receipt.
            handleNetworkStateChanged(networkConnected)
        }
    }

    fun showAlert(
            title: String,
            message: String,
            onClose: (() -> Unit)? = null,
            buttonText: String = getString(R.string.close)) {
        // Dismissing first keeps at most one dialog open, and the old dialog's dismiss listener
        // still runs its own onClose.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(buttonText) { _, _ ->
                    // do nothing
                }
                .setOnDismissListener {
                    // A replaced dialog's dismiss comes after the new one is set, and leaves it
                    if (dialog === it) dialog = null
                    onClose?.invoke()
                }
                .create()
        // A finishing activity never shows the dialog, and clearing the field means onDestroy has
        // nothing to dismiss.
        if (isFinishing) {
            dialog = null
        } else {
            // Callers need not be on the UI thread, and the dialog shown is whichever one the
            // field holds when the runnable runs.
            runOnUiThread {
                dialog?.show()
            }
        }
    }

    /**
     * Uses the default close button text and passes no onClose callback.
     */
    fun showJournalistAlert() {
        showAlert(
                title = "Unavailable",
                message = "This feature is currently unavailable.")
    }

    /**
     * Only the first occurrence is bolded. For example, text "Hello world" with "world" has
     * indexOf 6 and end 11, so the span covers [6, 11). Empty, blank or missing textToBold returns
     * the text unstyled.
     */
    fun makeSectionOfTextBold(text: String, textToBold: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder()

        if (textToBold.isNotEmpty() && textToBold.trim() != "") {
            val startingIndex = text.indexOf(textToBold)
            val endingIndex = startingIndex + textToBold.length
            if (startingIndex >= 0 && endingIndex >= 0) {
                builder.append(text)
                builder.setSpan(StyleSpan(Typeface.BOLD), startingIndex, endingIndex, 0)
            } else {
                builder.append(text)
            }
        } else {
            builder.append(text)
        }

        return builder
    }

    /**
     * The bar height is the real display height minus the usable height. For example, a real
     * height of 1920 and a usable height of 1794 gives 126, and the method returns 0 when there is
     * no difference.
     */
    private fun getSoftbuttonsbarHeight(): Int {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val usableHeight = metrics.heightPixels
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val realHeight = metrics.heightPixels
        return if (realHeight > usableHeight)
            realHeight - usableHeight
        else
            0
    }

    /**
     * The layout params must be MarginLayoutParams or the cast throws. Each call adds the bar
     * height to the current margin, so calling it twice on one view doubles the offset, and
     * reassigning layoutParams applies the change.
     */
    fun repositionBottomView(v: android.view.View) {
        val params = v.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = params.bottomMargin + getSoftbuttonsbarHeight()
        v.layoutParams = params
    }
}
