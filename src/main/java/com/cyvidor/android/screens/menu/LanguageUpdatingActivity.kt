/*
 * Drives a language change on the connected device: it starts the automated "change_language"
 * module, shows its progress and messages, then follows the device through the disconnect and
 * reconnect that come after the upload. The flags uploadComplete, disconnectedAfterUpload and
 * reconnecting decide how each Bluetooth state change is read. Before the upload completes, any
 * state other than CONNECTED ends the flow with a failure alert. After reconnecting, handleDone
 * compares the device's currentLanguage with the requested language to pick success or failure,
 * and onDestroy cancels the timer and queues StartCapsense.
 */
package com.cyvidor.android.screens.menu

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.ProgressBar
import android.widget.TextView

import com.cyvidor.android.R
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.encrypted.capsense.StartCapsense
import com.cyvidor.android.module.AutomatedModule
import com.cyvidor.android.screens.BootActivity
import com.cyvidor.android.screens.HomeActivity
import com.cyvidor.android.shared.NuraActivity
import com.cyvidor.android.utils.Language
import com.cyvidor.android.utils.Languages

import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

import timber.log.Timber

class LanguageUpdatingActivity : NuraActivity() {
    /**
     * In milliseconds: 90 * 1000 = 90000, so the reconnect alert appears after 90 seconds.
     */
    val RECONNECT_TIMEOUT = 90 * 1000L

    var progressDialog: ProgressDialog? = null

    var uploadComplete = false
    var disconnectedAfterUpload = false
    var reconnecting = false

    var reconnectTimer: Timer? = null

    var running = false
    lateinit var language: Language

    /**
     * The setter redraws at once on the calling thread, whereas server_progress posts its redraw
     * to the UI thread.
     */
    var server_message = ""
        set(value) {
            field = value
            updateText()
        }

    var server_progress: Int = 0
        set(value) {
            field = value
            runOnUiThread { updateText() }
        }

    companion object {
        var LANG_ARG = "lang"
            private set

        /**
         * The language is passed as its code under LANG_ARG, which onCreate looks up again.
         */
        fun newInstance(context: Context, lang: Language): Intent {
            val intent = Intent(context, LanguageUpdatingActivity::class.java)
            intent.putExtra(LANG_ARG, lang.code)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_updating)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val ab = supportActionBar
        if (ab != null) {
            ab.title = getString(R.string.changing_language)
        }
        // The whole flow needs a device, so the screen closes without one.
        if (device == null) {
            finish()
            return
        }

        // The !! throws if the lookup returns null for the passed code.
        language = Languages.getByCode(intent.getStringExtra(LANG_ARG))!!

        beginUpgrade()
    }

    private fun updateText() {
        if (!uploadComplete) {
            // Progress is shown only while uploading, e.g. "<message> (42%)"; afterwards the bare
            // message is shown.
            findViewById<TextView>(R.id.update_message).text = "$server_message ($server_progress%)"
        } else {
            findViewById<TextView>(R.id.update_message).text = server_message
        }
    }

    private fun beginUpgrade() {
        running = true

        // The progress callback receives a fraction: 0.425 gives server_progress 43 and a progress
        // bar value of 425.
        AutomatedModule.entry("change_language", mapOf("language" to language.code), {
            Timber.e("progress = $it")
            runOnUiThread {
                server_progress = (100 * it).roundToInt()
                findViewById<ProgressBar>(R.id.progress_bar).progress = (1000 * it).roundToInt()
            }
        }, {
            Timber.e(it)
            failedToUpdate()
        }, onAppTrigger = { key, data ->
            when (key) {
                "message" -> server_message = data!! as String
                else -> Timber.e("Unexpected app trigger: $key")
            }
        }, onUploadComplete = {
            uploadComplete = true
            findViewById<ProgressBar>(R.id.progress_bar).isIndeterminate = true
            server_message = getString(R.string.waiting_to_disconnect)
        })
    }

    /**
     * After the upload, states are read as the disconnect and reconnect; before it, any
     * non-CONNECTED state is a failure.
     */
    override fun handleBluetoothStateChanged(newState: NuraBluetoothManager.State) {
        super.handleBluetoothStateChanged(newState)

        if (uploadComplete) {
            if (newState == NuraBluetoothManager.State.BLUETOOTH_ON) {
                server_message = getString(R.string.waiting_to_reconnect)

                findViewById<ProgressBar>(R.id.progress_bar).isIndeterminate = true
                disconnectedAfterUpload = true

                // The null check keeps a single timer per screen, so repeated BLUETOOTH_ON events
                // do not restart the 90 second countdown.
                if (reconnectTimer == null) {
                    reconnectTimer?.cancel()
                    reconnectTimer = Timer()

                    reconnectTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            runOnUiThread {
                                showAlert(getString(R.string.please_reconnect), getString(R.string.please_reconnect_message))
                            }
                        }
                    }, RECONNECT_TIMEOUT)
                }
            } else if (disconnectedAfterUpload && newState == NuraBluetoothManager.State.A2DP_CONNECTED && !reconnecting) {
                // The reconnecting flag blocks further connect attempts while one is in progress.
                findViewById<ProgressBar>(R.id.progress_bar).isIndeterminate = true
                server_message = getString(R.string.reconnecting)

                reconnecting = true

                // With network but no user session, the flow restarts from BootActivity instead of
                // reconnecting.
                if (networkConnected && APIManager.userSessionID == null) {
                    startActivity(Intent(this, BootActivity::class.java))
                    finishAffinity()
                    return
                }

                APIManager.bluetoothSessionID = null

                // On success handleDone checks the result; on failure the flag is cleared and the
                // handler runs again with the current state, which may start another attempt.
                NuraBluetoothManager.connect(this, NuraBluetoothManager.connectedA2DPDevice!!, networkConnected, {
                    /* Success */
                    reconnecting = false
                    handleDone()

                }, {

                }, {
                    reconnecting = false
                    handleBluetoothStateChanged(NuraBluetoothManager._state)
                })
            }
        } else {
            if (newState != NuraBluetoothManager.State.CONNECTED) {
                showAlert(getString(R.string.change_lang_unsuccessful), getString(R.string.upgrade_unsuccessful_message), {
                    startActivity(Intent(this, HomeActivity::class.java))
                    finishAffinity()
                })
            }
        }
    }

    /**
     * Clearing the flags and stopping the timer first means later state changes no longer take the
     * post-upload path.
     */
    private fun handleDone() {
        reconnectTimer?.cancel()

        uploadComplete = false
        disconnectedAfterUpload = false
        running = false

        device?.let { d ->
            val current = d.currentLanguage
            // The upload counts as successful only if the reconnected device reports the requested
            // language.
            if (current == language) {
                showAlert(getString(R.string.success), getString(R.string.change_lang_successful), {
                    startActivity(Intent(this, BootActivity::class.java))
                    finishAffinity()
                })
            } else {
                failedToUpdate()
            }
        }
    }

    /**
     * Marks the flow stopped before the alert, so onDestroy will not disconnect the device.
     */
    private fun failedToUpdate(message: String = getString(R.string.upgrade_failure)) {
        running = false

        // No alert is shown on a closing screen.
        if (isFinishing) {
            return
        }

        runOnUiThread {
            showAlert(getString(R.string.change_lang_unsuccessful), message, {
                startActivity(Intent(this, HomeActivity::class.java))
                finishAffinity()
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        reconnectTimer?.cancel()
        progressDialog?.dismiss()

        // StartCapsense is queued either way; its success and error callbacks both disconnect only
        // if the flow was still running.
        if (device != null) {
            device!!.queue(StartCapsense().requestParsed({
                if (running) { device?.disconnect() }
            }, {
                if (running) { device?.disconnect() }
            }))
        } else if (running) {
            device?.disconnect()
        }
    }
}
