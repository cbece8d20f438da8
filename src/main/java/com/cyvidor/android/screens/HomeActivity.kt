/*
 * Runs the main screen shown while a headset is connected, turning button, slider and toggle input
 * into queued headset requests and redrawing from the device's pending fields. User actions send a
 * request and call updateState at once, so the UI follows the pending values before the headset
 * answers. Headset indications and Bluetooth or network changes come back through the NuraActivity
 * overrides, which either redraw or leave for another screen. A battery poll runs every ten
 * seconds through weak references so the posted callbacks never keep a closed activity alive.
 * Profile images for each stored visualisation are rendered to PNG files on a background thread on
 * every resume.
 */
package com.cyvidor.android.screens

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton

import com.cyvidor.android.Constants
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.encrypted.ReadBattery
import com.cyvidor.android.commands.encrypted.anc.SetANCState
import com.cyvidor.android.commands.encrypted.capsense.StartCapsense
import com.cyvidor.android.commands.encrypted.capsense.StopCapsense
import com.cyvidor.android.commands.encrypted.generic_mode.EnableDisableGenericMode
import com.cyvidor.android.commands.encrypted.kickit.SetKickitEnabled
import com.cyvidor.android.commands.encrypted.kickit.SetKickitParams
import com.cyvidor.android.commands.encrypted.profile.SelectProfile
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.managers.AnalyticsManager
import com.cyvidor.android.managers.NuraAudioManager
import com.cyvidor.android.nuravisualisation.NuraVisualisationView
import com.cyvidor.android.nuravisualisation.NuraVisualisationWithoutView
import com.cyvidor.android.screens.calibration.CalibrationChooseNameActivity
import com.cyvidor.android.screens.calibration.CalibrationUserTypeActivity
import com.cyvidor.android.screens.connectivity.RemovePackagingActivity
import com.cyvidor.android.screens.connectivity.VideoActivity
import com.cyvidor.android.screens.menu.FirmwareInfoActivity
import com.cyvidor.android.screens.menu.CyvidorSettingsActivity
import com.cyvidor.android.screens.popup.BatteryPopupView
import com.cyvidor.android.screens.popup.ProfilePopupView
import com.cyvidor.android.screens.referral.ReferralHomeActivity
import com.cyvidor.android.screens.sharing.ShareActivity
import com.cyvidor.android.shared.NuraActivity
import com.cyvidor.android.types.KickitParams
import com.cyvidor.android.ui.BatteryIndicatorView
import com.cyvidor.android.ui.NuraSliderView

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class HomeActivity : NuraActivity() {

    /**
     * Lives inside the battery menu item's action view, so it stays null until onCreateOptionsMenu
     * has run; the battery poll uses safe calls and just skips the update until then.
     */
    private var view_battery_indicator: BatteryIndicatorView? = null
    /**
     * The battery popup currently on screen, or null; pressedBatteryButton uses it to toggle, and
     * the poll writes fresh percentages into it while it is open.
     */
    private var view_battery_popup: BatteryPopupView? = null
    /**
     * Each flag is set at most once per activity instance, so the no-profile flow and the firmware
     * screen appear only once even though onStart runs on every return to this screen.
     */
    var displayedCreateFirstHearingProfileScreen = false
    var displayedFirmwareUpgradeAlert = false
    /**
     * Set while an immersion request is in flight, so only one is sent at a time.
     */
    private var immersionChanging = false
    /**
     * Set after the first failed immersion request; from then on the slider sends nothing and only
     * one error alert is shown.
     */
    private var immersionDead = false
    /**
     * Read by handleBluetoothStateChanged to choose BootActivity instead of
     * HomeDisconnectedActivity when the connection drops.
     */
    var quitToBootActivity = false

    /*
     * LIFECYCLE
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // Clears the title so the toolbar shows only the layout's own views.
        supportActionBar!!.setTitle(null)

        val view_menu_button = findViewById(R.id.menuButton) as ImageButton
        view_menu_button.setOnClickListener {
            startActivity(Intent(this, CyvidorSettingsActivity::class.java))
        }

        val view_slider = findViewById(R.id.view_slider) as NuraSliderView
        // The slider asks for the personalised sound, that is generic mode off.
        view_slider.setDelegate {
            enableDisableGenericMode(!it)
        }

        val view_visualisation = findViewById(R.id.view_visualisation) as NuraVisualisationView
        // The colour callback is moved onto the UI thread before it touches the slider's gradient.
        view_visualisation.setColourDelegate(object : NuraVisualisationView.ColourResponse {
            override fun success(colour: Int) {
                runOnUiThread {
                    (findViewById(R.id.view_slider) as NuraSliderView).gradient = colour
                }
            }
        })

        val button_profile = findViewById(R.id.button_profile) as Button
        button_profile.setOnClickListener { pressedProfileButton() }

        // Starts the battery poll chain, which keeps rescheduling itself until this activity is
        // collected.
        AnalyticsManager.start()

        checkBatteryLevel()

        val device = device
        // Without a connected device this screen cannot work, so it switches to the disconnected
        // screen; finishAffinity clears the task so Back cannot return here.
        if (device == null) {
            startActivity(Intent(this, HomeDisconnectedActivity::class.java))
            finishAffinity()
            return
        }
        view_battery_indicator?.setBatteryPercentage(device.batteryPercentage)

        // Personalised means a profile is pending and generic mode is off; the !! is only reached
        // when a profile is pending.
        if (device.pendingProfileID != null && !device.pendingGenericModeEnabled!!) {
            view_slider.setIsPersonalised(true, false)
        } else {
            view_slider.setIsPersonalised(false, false)
        }

        updateState()

        // The social toggle gets one of three listeners, chosen from state at creation: with no
        // profile it alerts and unchecks, firmware above 510 sends the real request, and older
        // firmware unchecks and asks for an upgrade.
        if (device.currentProfileID == null) {
            (findViewById(R.id.toggleSocialButton) as ToggleButton).setOnClickListener {
                showAlert(getString(R.string.no_profiles_title), getString(R.string.no_profiles_saved))
                (findViewById(R.id.toggleSocialButton) as ToggleButton).isChecked = false
            }
        } else if (device.firmwareVersion!! > 510) {
            (findViewById(R.id.toggleSocialButton) as ToggleButton).setOnClickListener {
                setSocial((findViewById(R.id.toggleSocialButton) as ToggleButton).isChecked)
            }
        } else {
            (findViewById(R.id.toggleSocialButton) as ToggleButton).setOnClickListener {
                (findViewById(R.id.toggleSocialButton) as ToggleButton).isChecked = false
                showAlert(getString(R.string.upgrade_required), getString(R.string.upgrade_required_social))
            }
        }

        (findViewById(R.id.seekBar) as SeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags send requests; updateImmersionSlider sets progress in code, and
                // without this guard every redraw would queue a command.
                if (fromUser) {
                    sliderValueChanged()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        (findViewById(R.id.network_connection_indicator) as TextView).visibility = if (networkConnected) View.GONE else View.VISIBLE

        // Set by the calibration flow through the companion's key when it was left unfinished.
        if (intent.getBooleanExtra(ARG_CALIBRATION_ABORTED, false)) {
            showAlert(getString(R.string.calibration_interrupted), getString(R.string.calibration_interrupted_message))
        }
    }

    private fun updateImmersionSlider() {
        val device = device ?: return


        // The slider rests at zero when immersion is off, there are no profiles or no profile is
        // pending.
        if (device.pendingKickitEnabled == false || device.profilesPresent == 0 || device.pendingProfileID == null) {
            (findViewById(R.id.seekBar) as SeekBar).progress = 0
            return
        } else {
            // A missing or unknown state falls back to index 3. Progress is the index scaled to
            // the bar, e.g. with max 100 and a MAP of 7 entries, index 3 gives round(100 × 3 / 6)
            // = 50.
            val currentState = device.pendingKickitState ?: KickitParams.MAP[3]
            var immersionIndex = KickitParams.MAP.indexOf(currentState)
            if (immersionIndex == -1) {
                immersionIndex = 3
            }
            (findViewById(R.id.seekBar) as SeekBar).progress = Math.round((findViewById(R.id.seekBar) as SeekBar).max * immersionIndex.toFloat() / (KickitParams.MAP.size - 1).toFloat())
        }
    }

    /**
     * Sends the slider's position as a kickit setting for the pending profile. It runs from user
     * drags, and again after each success, so a position moved while a request was in flight is
     * still sent.
     */
    fun sliderValueChanged() {
        if (immersionDead || immersionChanging) {
            return
        }

        val device = device ?: return

        val profileID = device.pendingProfileID ?: return

        // Reverses the mapping in updateImmersionSlider: with max 100 and 7 entries, progress 50
        // gives round(50 / 100 × 6) = 3.
        val immersionIndex = Math.round((findViewById(R.id.seekBar) as SeekBar).progress.toFloat() / (findViewById(R.id.seekBar) as SeekBar).max * (KickitParams.MAP.size - 1))

        // Nothing is sent when the headset already has this state and immersion is enabled.
        if (device.pendingKickitState == KickitParams.MAP[immersionIndex] && device.pendingKickitEnabled == true) {
            return
        }

        immersionChanging = true

        // Deferred so it can run either directly or after the enable request succeeds.
        val set = {
            SetKickitParams(profileID, KickitParams.MAP[immersionIndex]).requestParsed(device, {
                immersionChanging = false

                // Calling again sends the latest slider position, or returns at the equality check
                // when it already matches.
                sliderValueChanged()
            }, {
                // A failure leaves immersionChanging set and marks the slider dead, so no further
                // requests go out from this activity instance.
                if (!immersionDead) {
                    immersionDead = true

                    showAlert(getString(R.string.error), it.toString())
                }
            }).queue(device)
        }

        // Immersion must be enabled before its parameters are set, so the two requests are
        // chained.
        if (device.pendingKickitEnabled == false) {
            SetKickitEnabled(true).requestParsed(device, {
                set()
            }, {
                if (!immersionDead) {
                    immersionDead = true

                    showAlert(getString(R.string.error), it.toString())
                }
            }).queue(device)
        } else {
            set()
        }
    }

    fun scheduleBatteryCheck() {
        // The handler holds only a weak reference, so a destroyed activity can still be collected
        // and the chain then stops.
        val weakSelf = WeakReference(this)

        Handler(Looper.getMainLooper()).postDelayed({
            val strongSelf = weakSelf.get()
            strongSelf?.checkBatteryLevel()
        }, 10 * 1000L)
    }

    /**
     * Reads the battery level and reschedules after success, after failure, and when no device is
     * present, so polling keeps going at ten-second intervals.
     */
    fun checkBatteryLevel() {
        val device = device
        if (device == null) {
            scheduleBatteryCheck()
            return
        }

        val weakSelf = WeakReference(this)

        ReadBattery().requestParsed(device, { batteryInfo ->
            val strongSelf = weakSelf.get()

            if (strongSelf != null) {
                // The indicator and an open popup are both updated from the same reading.
                strongSelf.view_battery_indicator?.setBatteryPercentage(batteryInfo.batteryPercentage)
                strongSelf.view_battery_popup?.batteryPercentage = batteryInfo.batteryPercentage

                strongSelf.scheduleBatteryCheck()
            }
        }, {
            val strongSelf = weakSelf.get()

            strongSelf?.scheduleBatteryCheck()
        }).queue(device)
    }

    override fun onStart() {
        super.onStart()

        // onStart repeats onCreate's personalised check because device state may have changed
        // while another screen was on top.
        val device = device ?: return

        val firmwareUpgradeInfo = device.firmwareUpgradeInfo

        val view_slider = findViewById(R.id.view_slider) as NuraSliderView

        if (device.pendingProfileID != null && !device.pendingGenericModeEnabled!!) {
            view_slider.setIsPersonalised(true, false)
        } else {
            view_slider.setIsPersonalised(false, false)
        }

        updateState()

        // The firmware information screen opens once per instance, only when upgrade info exists
        // and the no-profile flow was not started on this pass.
        if (!noProfilesCheck() && firmwareUpgradeInfo != null && !displayedFirmwareUpgradeAlert) {
            displayedFirmwareUpgradeAlert = true

            startActivity(Intent(this, FirmwareInfoActivity::class.java))
        }
    }

    /**
     * Returns true only when it has just opened the profile flow, which keeps onStart from also
     * opening the firmware screen.
     */
    private fun noProfilesCheck(): Boolean {
        val device = device ?: return false

        if (!displayedCreateFirstHearingProfileScreen && device.currentProfileID == null) {
            displayedCreateFirstHearingProfileScreen = true

            pressedProfileButton()
            return true
        }

        return false
    }

    /*
     * NuraActivity overrides
     */

    override fun handleIndicationReceived(indication: IndicationFromHeadset) {
        // Each indication redraws only the part of the UI it affects; all others are ignored.
        when (indication.identifier) {
            IndicationFromHeadset.Identifier.GenericModeEnabledChanged -> updateState()
            IndicationFromHeadset.Identifier.KickitEnabledChanged -> updateImmersionSlider()
            IndicationFromHeadset.Identifier.ANCParametersChanged -> updateSocialButton()
            else -> {}
        }
    }

    override fun handleBluetoothStateChanged(newState: NuraBluetoothManager.State) {
        // Changes while paused are ignored here; onResume calls this again with the current state
        // so none are missed.
        if (paused) {
            return
        }

        when (newState) {
            // Every state other than CONNECTED leaves this screen and clears the task.
            NuraBluetoothManager.State.NONE,
            NuraBluetoothManager.State.NO_BLUETOOTH,
            NuraBluetoothManager.State.BLUETOOTH_OFF,
            NuraBluetoothManager.State.BLUETOOTH_ON,
            NuraBluetoothManager.State.A2DP_CONNECTED,
            NuraBluetoothManager.State.CONNECTING,
            NuraBluetoothManager.State.CHECKING_CONNECTION,
            NuraBluetoothManager.State.RECONNECTING -> {
                val nextActivity = if (quitToBootActivity) BootActivity::class.java else HomeDisconnectedActivity::class.java

                startActivity(Intent(this, nextActivity))
                finishAffinity()
            }
            NuraBluetoothManager.State.CONNECTED -> {}
        }
    }

    override fun handleNetworkStateChanged(newState: Boolean) {
        // The indicator is changed on the UI thread, since the callback may arrive from another
        // thread.
        runOnUiThread {
            val networkIndicator = (findViewById(R.id.network_connection_indicator) as TextView)
            networkIndicator.visibility = if (newState) View.GONE else View.VISIBLE
        }

        val device = device ?: return

        // A device connected without network use is disconnected once a network appears, and with
        // no user session the next screen is BootActivity.
        if (!device.connectToNetwork && newState) {
            if (APIManager.userSessionID == null) {
                quitToBootActivity = true
            }

            NuraBluetoothManager.disconnect()
        }
    }

    override fun onPause() {
        super.onPause()
        (findViewById(R.id.view_visualisation) as NuraVisualisationView).onPause()

        // Audio stops whenever the screen is not in front.
        NuraAudioManager.stop()
    }

    override fun onResume() {
        super.onResume()

        (findViewById(R.id.view_visualisation) as NuraVisualisationView).onResume()
        handleBluetoothStateChanged(NuraBluetoothManager._state)

        // Rendering profile images runs off the UI thread, since it draws bitmaps and writes
        // files.
        Thread {
            this@HomeActivity.generateVisualisationImages()
        }.start()

        val device = device ?: return

        // Capsense is restarted on every resume; startCreatingNewProfile stops it before
        // calibration.
        StartCapsense().requestParsed({}, {}).queue(device)
    }

    private fun enableDisableGenericMode(enable: Boolean) {
        val device = device ?: return

        // Without a current profile there is nothing to switch to, so the profile flow opens
        // instead.
        if (device.currentProfileID == null) {
            pressedProfileButton()
            return
        }

        // Nothing is done on success; on failure the UI is redrawn from the device's pending
        // fields and the error shown.
        val request = EnableDisableGenericMode(enable).requestParsed(device, {

        }, {
            updateState()
            showAlert(getString(R.string.error), it.toString())
        })
        // Redraws before queueing, so the UI reflects the pending change at once.
        updateState()
        device.queue(request)
    }

    private fun pressedProfileButton() {
        val device = device ?: return

        // With no stored profiles there is nothing to list, so profile creation starts directly.
        if (device.profilesPresent == 0) {
            startCreatingNewProfile()
            return
        }

        val popup = ProfilePopupView()
        popup.selected = device.currentProfileID
        popup.profiles = device.profileData
        popup.createPressed = {
            startCreatingNewProfile()
        }
        popup.profilePressed = { profileID ->
            setProfile(profileID)
        }
        popup.show(fragmentManager, "popup")
    }

    private fun pressedShareButton() {
        // When Constants.journalist is set, sharing only shows its alert.
        if (Constants.journalist) {
            showJournalistAlert()
            return
        }

        val device = device ?: return

        if (device.currentProfileID == null) {
            showAlert(getString(R.string.no_profiles_title), getString(R.string.no_profiles_saved))
            return
        }

        val currentVisualisationData = device.currentVisualisationData ?: run {
            showAlert(getString(R.string.no_profiles_title), getString(R.string.no_profiles_saved))
            return
        }

        // In generic mode no personal profile is being played, so the user is asked to pick one
        // and nothing is shared.
        if (device.currentGenericModeEnabled == true) {
            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.choose_share_profile))
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->

                    }
                    .create()
                    .show()
            return
        }

        // Renders the current profile offscreen at size 750, writes it as a PNG into a temp file
        // in the external cache directory and passes that path to ShareActivity.
        val visualisationView = NuraVisualisationWithoutView(750)
        visualisationView.setFrequencyColourValue(currentVisualisationData.colour.toFloat())
        visualisationView.setData(
                leftData = currentVisualisationData.leftData.map { it.toFloat() }.toFloatArray(),
                rightData = currentVisualisationData.rightData.map { it.toFloat() }.toFloatArray()
        )

        val imageFile = File.createTempFile("hearing_profile", ".png", externalCacheDir)
        val fileOutputStream = FileOutputStream(imageFile)
        val imageBitmap = visualisationView.bitmap
        // PNG is lossless, so the quality value of 100 has no effect.
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
        fileOutputStream.close()

        startActivity(ShareActivity.newInstance(this, imageFile.absolutePath))
    }

    private fun pressedReferButton() {
        startActivity(Intent(this, ReferralHomeActivity::class.java))
    }

    private fun generateVisualisationImages() {
        val device = device ?: return

        // One offscreen renderer at size 150 is reused for every profile.
        val visualisationView = NuraVisualisationWithoutView(150)

        device.visualisationData.forEachIndexed { profileID, visualisation ->
            if (visualisation == null) {
                return
            }

            visualisationView.setFrequencyColourValue(visualisation.colour.toFloat())
            visualisationView.setData(
                    leftData = visualisation.leftData.map { value -> value.toFloat() }.toFloatArray(),
                    rightData = visualisation.rightData.map { value -> value.toFloat() }.toFloatArray()
            )

            val imageBitmap = visualisationView.bitmap

            // Each image is named after its index in visualisationData, used as the profile ID.
            val imageFile = File(filesDir, "$profileID.png")
            val fileOutputStream = FileOutputStream(imageFile)
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.close()
        }
    }

    /**
     * Toggles the battery popup: a second press closes it, and the popup's onDismiss clears the
     * field so the next press opens a new one.
     */
    private fun pressedBatteryButton() {
        val popup = view_battery_popup

        if (popup != null) {
            popup.dismiss()
            view_battery_popup = null
        } else if (!isFinishing) {
            val popup = BatteryPopupView()
            view_battery_popup = popup
            popup.onDismiss = { view_battery_popup = null }

            popup.show(fragmentManager, "popup")

            // The press comes from the battery menu item's action view, so onCreateOptionsMenu has
            // already set the indicator.
            popup.batteryPercentage = view_battery_indicator!!.batteryPercentage
        }
    }

    private fun setSocial(enabled: Boolean) {
        val device = device ?: return

        val currentANCState = device.currentANCState

        // Nothing is sent when passthrough already matches the requested value.
        if (currentANCState != null && currentANCState.passthroughEnabled == enabled) {
            return
        }

        // The toggle only reaches this method through the listener installed when a current
        // profile existed.
        val profileID = device.currentProfileID!!

        // On failure the UI is redrawn from the pending fields and the error is shown.
        val request = SetANCState(profileID, null, enabled).requestParsed(device, {

        }, {
            updateState()
            showAlert(getString(R.string.error), it.toString())
        })
        updateState()
        device.queue(request)
    }

    private fun setProfile(profileID: Int) {
        val device = device ?: return

        // Choosing a profile means personalised sound, so generic mode is switched off first; that
        // request is queued before the selection.
        if (device.currentGenericModeEnabled == true) {
            enableDisableGenericMode(false)
        }

        val request = SelectProfile(profileID).requestParsed(device, {

        }, {
            updateState()
            showAlert(getString(R.string.error), it.toString())
        })
        updateState()
        device.queue(request)
    }

    private fun startCreatingNewProfile() {
        // Creating a profile needs both a Bluetooth session ID and a network; otherwise an alert
        // is shown and the network handler is rerun to refresh the indicator and disconnect logic.
        if (APIManager.bluetoothSessionID == null || !networkConnected) {
            showAlert(getString(R.string.offline_mode), getString(R.string.offline_mode_message_create))
            handleNetworkStateChanged(networkConnected)
            return
        }

        val device = device ?: return

        // All playback and capsense are stopped before calibration starts.
        NuraAudioManager.stop()
        NuraAudioManager.stopOtherMusic(applicationContext)

        val request = StopCapsense().requestParsed({}, {})
        device.queue(request)

        // Journalist builds go to the packaging video in guest mode, a user with no profile goes
        // to naming, and others go to choosing a user type.
        when {
            Constants.journalist -> {
                startActivity(Intent(this, RemovePackagingActivity::class.java).apply {
                    putExtra(VideoActivity.EXTRA_MODE, VideoActivity.Mode.Guest.id)
                })
            }
            device.currentProfileID == null -> {
                startActivity(Intent(this, CalibrationChooseNameActivity::class.java))
            }
            else -> {
                startActivity(Intent(this, CalibrationUserTypeActivity::class.java))
            }
        }
    }

    /*
     * UI UPDATING
     */

    private fun updateState() {
        // Redraws the visualisation, immersion slider and social toggle, then switches the seek
        // bar, profile button and visualisation between personalised and neutral.
        val device = device ?: return

        switchVisualisation()
        updateImmersionSlider()
        updateSocialButton()

        if (device.pendingProfileID != null && !device.pendingGenericModeEnabled!!) {
            val seekBar = findViewById(R.id.seekBar) as SeekBar

            seekBar.isEnabled = true
            seekBar.alpha = 1f

            val button_profile = findViewById(R.id.button_profile) as Button

            // The button shows the pending profile's name, or a fallback string when there is
            // none.
            val name = device.pendingProfileData?.name ?: getString(R.string.unknown_name)
            button_profile.text = name

            (findViewById(R.id.view_visualisation) as NuraVisualisationView).setPersonalisedEnabled(true, true)
            (findViewById(R.id.view_slider) as NuraSliderView).isPersonalised = true
        } else {
            val seekBar = findViewById(R.id.seekBar) as SeekBar

            seekBar.isEnabled = false
            // Half alpha shows the disabled seek bar in neutral mode.
            seekBar.alpha = 0.5f

            val button_profile = findViewById(R.id.button_profile) as Button

            val name = device.pendingProfileData?.name ?: getString(R.string.neutral)
            button_profile.text = name

            (findViewById(R.id.view_visualisation) as NuraVisualisationView).setPersonalisedEnabled(false, true)
            (findViewById(R.id.view_slider) as NuraSliderView).isPersonalised = false
        }
    }

    private fun switchVisualisation() {
        val device = device ?: return

        // Without pending visualisation data the current drawing is left as it is.
        val visualisationData = device.pendingVisualisationData ?: return

        val colour = visualisationData.colour
        val leftData = visualisationData.leftData
        val rightData = visualisationData.rightData

        (findViewById(R.id.view_visualisation) as NuraVisualisationView).setFrequencyColourValue(colour.toFloat())
        (findViewById(R.id.view_visualisation) as NuraVisualisationView).setData(
                leftData.map { it.toFloat() }.toFloatArray(),
                rightData.map { it.toFloat() }.toFloatArray()
        )
        (findViewById(R.id.view_visualisation) as NuraVisualisationView).jump()
    }

    private fun updateSocialButton() {
        val device = device ?: return

        // With no pending passthrough value the toggle keeps its current state.
        val passthroughEnabled = device.pendingPassthroughEnabled ?: return

        (findViewById(R.id.toggleSocialButton) as ToggleButton).isChecked = passthroughEnabled
    }

    /*
     * ACTION BAR
     */

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_home_connected, menu)

        if (menu != null) {
            val action_referral = menu.findItem(R.id.action_referral)
            // The referral item is shown when there is no user data or the referral discount is
            // nonzero.
            action_referral.isVisible = NuraPreferences.userData.let { it == null || it.referralsDiscount != 0 }

            val action_battery = menu.findItem(R.id.action_battery)
            // The battery indicator is created here, which is why it is null until the menu has
            // been built.
            view_battery_indicator = (action_battery.actionView.findViewById(R.id.view_battery_indicator) as BatteryIndicatorView)
            // The indicator exists only from here, so it starts at the level read on connecting.
            device?.let { view_battery_indicator!!.setBatteryPercentage(it.batteryPercentage) }

            menu.findItem(R.id.action_battery).actionView.setOnClickListener {
                pressedBatteryButton()
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handled items return true; all others go to the superclass.
        when (item?.itemId) {
            R.id.action_users -> startCreatingNewProfile()
            R.id.action_referral -> pressedReferButton()
            R.id.action_share -> pressedShareButton()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    companion object {
        /**
         * Intent extra key that onCreate reads to show the interrupted-calibration alert.
         */
        val ARG_CALIBRATION_ABORTED = "ABORTED"
    }
}
