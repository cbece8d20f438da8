/*
 * Runs a headset firmware upgrade screen that first reads the battery, then starts the "upgrade"
 * flow through AutomatedModule and shows its messages and progress, while a timed carousel of
 * feature slides plays. Control passes from onCreate to checkBattery and then to beginUpgrade.
 * Once the upload is reported complete, Bluetooth state changes drive a disconnect, wait and
 * reconnect sequence that ends in handleDone. handleDone compares the device's firmware version
 * with the target version. The flags uploadComplete, disconnectedAfterUpload, reconnecting and
 * running are shared between these steps and decide which branch each state change takes and
 * whether onDestroy disconnects the device.
 */
package com.cyvidor.android.screens.menu

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.View

import com.cyvidor.android.R
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.encrypted.ReadBattery
import com.cyvidor.android.commands.encrypted.capsense.StartCapsense
import com.cyvidor.android.module.AutomatedModule
import com.cyvidor.android.screens.BootActivity
import com.cyvidor.android.screens.HomeActivity
import com.cyvidor.android.shared.NuraActivity
import com.cyvidor.android.types.FirmwareUpgradeInfo
import com.cyvidor.android.utils.Languages

import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.activity_firmware_updating_screen.*

import timber.log.Timber

class FirmwareUpdatingActivity : NuraActivity() {

    /**
     * Length in milliseconds of each carousel fade out and fade in.
     */
    val DURATION: Long = 500
    /**
     * Pause in milliseconds that each slide stays on screen before the next fade starts.
     */
    val DELAY: Long = 15000
    /**
     * Milliseconds to wait after the post-upload disconnect before asking the user to reconnect by
     * hand.
     */
    val RECONNECT_TIMEOUT: Long = 90000

    var upgradeInfo: FirmwareUpgradeInfo? = null

    var uploadComplete = false
    var disconnectedAfterUpload = false
    /**
     * True from beginUpgrade until handleDone or failedToUpdate; while it is set, onDestroy
     * disconnects the device.
     */
    var running = false

    var progressDialog: ProgressDialog? = null


    /**
     * Latest status text from the upgrade flow or from the reconnect steps; updateText shows it
     * together with server_progress.
     */
    var server_message = ""
    var server_progress = 0

    var reconnecting = false
    var reconnectTimer: Timer? = null

    private lateinit var images: List<Int>
    private lateinit var icons: List<Int>
    private lateinit var messages: List<Int>


    /**
     * Count of slides shown so far; each list is indexed by cycle modulo its size.
     */
    internal var cycle = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_updating_screen)
        setSupportActionBar(toolbar) // Bind the action bar
        supportActionBar?.title = getString(R.string.software_upgrade)
        // Later code unwraps firmwareUpgradeInfo with !!, so the screen closes at once when there
        // is nothing to install.
        if (device == null || device!!.firmwareUpgradeInfo == null) {
            finish()
            return
        }

        images = listOf(
                R.drawable.new_features_1,
                R.drawable.new_features_2,
                R.drawable.new_features_3
        )
        icons = listOf(
                R.drawable.feature_anc,
                R.drawable.icon_social_off,
                R.drawable.feature_buttons,
                R.drawable.feature_battery,
                R.drawable.feature_bluetooth,
                R.drawable.feature_voice_call,
                R.drawable.feature_offline,
                R.drawable.feature_plus,
                R.drawable.feature_updating
        )
        messages = listOf(
                R.string.update_1,
                R.string.update_2,
                R.string.update_3,
                R.string.update_4,
                R.string.update_5,
                R.string.update_6,
                R.string.update_7,
                R.string.update_8,
                R.string.update_9
        )
        feature_text.text = TextUtils.concat(
                Html.fromHtml(getString(R.string.upgrading_software)),
                getString(R.string.upgrade_description, device!!.firmwareUpgradeInfo!!.description)
        )

        // The first slide change comes only after DELAY, while the battery check starts straight
        // away.
        runAnimationDelayed({ updateCarousel() }, DELAY)
        checkBattery()
    }

    // A slide that falls due once the screen is destroyed is dropped, which ends the carousel.
    internal fun runAnimationDelayed(animation: () -> Unit, delay: Long) {
        Handler(Looper.getMainLooper()).postDelayed(
                { if (!isDestroyed) animation() }
                , delay
        )
    }

    /**
     * Fades all three views out, swaps icon, text and image, then fades them back in. With 9 icons
     * and messages but 3 images, cycle 4 shows icon and message 4 with image 1.
     */
    internal fun updateCarousel() {
        feature_icon.animate().alpha(0f).setDuration(DURATION)
        feature_text.animate().alpha(0f).setDuration(DURATION)
        feature_image.animate().alpha(0f).setDuration(DURATION).withEndAction {
            feature_icon.setImageDrawable(getDrawable(icons[cycle % icons.size]))
            // Converts the icon size from dp to pixels; at a density of 2.0 this gives 88 px, or
            // 116 px for the larger plus icon.
            val px_width = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    if (icons[cycle % icons.size] != R.drawable.feature_plus) 44f else 58f, // Plus sign is bigger
                    resources.displayMetrics
            ).toInt()
            feature_icon.layoutParams.apply {
                width = px_width
                height = px_width
            }.let { feature_icon.layoutParams = it }
            feature_icon.animate().alpha(1f).setDuration(DURATION)
            feature_text.setText(messages[cycle % messages.size])
            feature_text.animate().alpha(1f).setDuration(DURATION)
            feature_image.visibility = View.VISIBLE
            feature_image.setImageDrawable(getDrawable(images[cycle % images.size]))
            // The next slide is scheduled only after this fade-in ends, so slide cycles never
            // overlap.
            feature_image.animate().alpha(1f).setDuration(DURATION).withEndAction {
                runAnimationDelayed({ updateCarousel() }, DELAY)
            }
            cycle++
        }
    }

    /**
     * Before the upload finishes, the text reads like "Uploading (46%)"; afterwards the percentage
     * is left out because the bar becomes indeterminate.
     */
    private fun updateText() {
        if (!uploadComplete) {
            update_message.text = "$server_message ($server_progress%)"
        } else {
            update_message.text = server_message
        }
    }

    private fun checkBattery() {
        device?.let { device ->
            upgradeInfo = device.firmwareUpgradeInfo
            progressDialog = ProgressDialog.show(this, getString(R.string.software_upgrade), getString(R.string.checking_battery), true)
            // Builds the battery read request and queues it on the device; the upgrade only starts
            // from its success callback.
            ReadBattery().requestParsed(
                    device = this.device!!,
                    onSuccess = { response ->
                        progressDialog?.dismiss()
                        if (response.batteryPercentage < 30) {
                            progressDialog?.dismiss()
                            failedToUpdate(getString(R.string.battery_too_low))
                        } else {
                            beginUpgrade()
                        }
                    },
                    onFailure = {
                        progressDialog?.dismiss()
                        failedToUpdate(getString(R.string.failed_battery_check))
                    }
            ).queue(device)
        }
    }

    /**
     * Marks the upgrade as running and passes the phone language to the automated "upgrade" flow,
     * whose callbacks update the progress, the message and the failure state.
     */
    private fun beginUpgrade() {
        running = true
        device?.let { device ->
            val phoneLanguage = Languages.getPhoneLanguageIfAvailable(this, device, true)
            val data = mutableMapOf<String, String>()

            // The language key is added only when Languages reports a language for this phone and
            // device.
            if (phoneLanguage != null) {
                data["language"] = phoneLanguage.code
            }

            AutomatedModule.entry(
                    "upgrade",
                    data,
                    entryWork = { progress: Float ->
                        Timber.e("progress = $progress")
                        server_progress = (progress * 100).roundToInt()
                        progress_bar.setProgress((progress * 1000).roundToInt())
                        updateText()
                    },
                    errorCallback = { exception: Exception ->
                        Timber.e(exception)
                        failedToUpdate()
                    },
                    onAppTrigger = { event_name: String, event_data: Any? ->
                        when (event_name) {
                            "message" -> {
                                // A "message" trigger must carry a non-null String, because the
                                // cast and the !! both throw otherwise.
                                server_message = event_data!! as String
                                updateText()
                            }
                            else -> Timber.e("Unexpected app trigger: $event_name")
                        }
                    },
                    onUploadComplete = {
                        uploadComplete = true
                        progress_bar.isIndeterminate = true
                        server_message = getString(R.string.waiting_to_disconnect)
                        updateText()
                    }
            )
        }
    }

    /**
     * The branch taken depends on uploadComplete: after the upload, state changes lead the
     * reconnect; before it, any state other than CONNECTED counts as a failed upgrade.
     */
    override fun handleBluetoothStateChanged(newState: NuraBluetoothManager.State) {
        super.handleBluetoothStateChanged(newState)

        // Once we have uploaded to the handset, it will disconnect and reconnect. Upon reconnecting, we should reconnect
        if (uploadComplete) {
            // BLUETOOTH_ON after the upload means the adapter is still on but the headset has
            // dropped its link.
            if (newState == NuraBluetoothManager.State.BLUETOOTH_ON) {
                progress_bar.isIndeterminate = true
                server_message = getString(R.string.waiting_to_reconnect)
                updateText()
                disconnectedAfterUpload = true

                // Time out if no reconnection happens before RECONNECT_TIMEOUT
                if (reconnectTimer == null) {
                    reconnectTimer?.cancel()
                    reconnectTimer = Timer()
                    reconnectTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            // TimerTask runs on the timer's own thread, so the alert is posted to
                            // the UI thread.
                            runOnUiThread {
                                showAlert(getString(R.string.please_reconnect), getString(R.string.please_reconnect_message))
                            }
                        }
                    }, RECONNECT_TIMEOUT)
                }
            } else if (disconnectedAfterUpload && newState == NuraBluetoothManager.State.A2DP_CONNECTED && !reconnecting) {
                // The device to reconnect to is taken from the manager's current A2DP connection.
                val device = NuraBluetoothManager.connectedA2DPDevice
                // Without an A2DP device, the method runs again with the manager's current state
                // instead of connecting.
                if (device == null) {
                    // a2dp not connected?
                    handleBluetoothStateChanged(NuraBluetoothManager._state)
                    return
                }
                progress_bar.isIndeterminate = true
                server_message = getString(R.string.reconnecting)
                updateText()
                // Set before connecting so further A2DP_CONNECTED events are ignored while this
                // attempt is pending. Both connect callbacks except onProgress clear it again.
                reconnecting = true
                // Re-authentication is needed only when the network is up but no user session
                // exists; BootActivity then takes over and this task is closed.
                if (networkConnected && APIManager.userSessionID == null) {
                    // reauthenticate
                    startActivity(Intent(this, BootActivity::class.java))
                    finishAffinity()
                    return
                }
                // Clears the stored Bluetooth session ID before connect is called.
                APIManager.bluetoothSessionID = null
                NuraBluetoothManager.connect(
                        context = this,
                        device = device,
                        networkConnected = networkConnected,
                        onSuccess = {
                            reconnecting = false
                            handleDone()
                        },
                        onProgress = { _: Float ->
                        },
                        onConnectionFailure = { e: Exception? ->
                            // manager didn't want to reconnect, call this method again
                            reconnecting = false
                            handleBluetoothStateChanged(NuraBluetoothManager._state)
                        }
                )
            }
        } else if (newState != NuraBluetoothManager.State.CONNECTED) {
            // Leaving CONNECTED before the upload completes ends the screen with an alert whose
            // button returns to HomeActivity.
            showAlert(getString(R.string.upgrade_unsuccessful), getString(R.string.upgrade_unsuccessful_message), {
                startActivity(Intent(this, HomeActivity::class.java))
                finishAffinity()
            })
        }
    }

    /**
     * Called after a successful reconnect; it stops the reconnect timeout and clears the flags
     * before judging the result.
     */
    private fun handleDone() {
        reconnectTimer?.cancel()
        // Clearing these flags keeps later state changes out of the reconnect path, and the
        // finished upgrade leaves onDestroy's disconnect alone.
        uploadComplete = false
        disconnectedAfterUpload = false
        running = false
        device?.let { device ->
            upgradeInfo?.let {
                // Success means the reconnected device reports exactly the target firmware
                // version; any other version is treated as a failed upgrade.
                if (device.firmwareVersion!! == it.targetFirmwareVersion) {
                    showAlert(getString(R.string.success), getString(R.string.upgrade_successful), {
                        startActivity(Intent(this, BootActivity::class.java))
                        finishAffinity()
                    })
                } else {
                    failedToUpdate()
                }
            }
        }
    }

    /**
     * Clears running, then shows the failure alert with the given message or a default one, unless
     * the activity is already finishing. runOnUiThread lets callers on any thread use it.
     */
    private fun failedToUpdate(message: String = getString(R.string.upgrade_failure)) {
        running = false
        if (isFinishing) {
            return
        }
        runOnUiThread {
            showAlert(getString(R.string.upgrade_unsuccessful), message, {
                startActivity(Intent(this, HomeActivity::class.java))
                finishAffinity()
            })
        }
    }

    /**
     * Stops the reconnect timeout, closes any open dialog and queues StartCapsense. Both of its
     * callbacks disconnect the device only if an upgrade was still running.
     */
    override fun onDestroy() {
        super.onDestroy()
        reconnectTimer?.cancel()
        progressDialog?.dismiss()
        if (device != null) {
            device!!.queue(StartCapsense().requestParsed(
                    { if (running) device?.disconnect() },
                    { if (running) device?.disconnect() }
            ))
        } else {
            if (running) {
                device?.disconnect()
            }
        }

    }
}
