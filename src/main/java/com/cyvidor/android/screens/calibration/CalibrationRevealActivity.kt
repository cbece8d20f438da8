/*
 * Drives the calibration result screen. On create it hides the controls and asks the headset to
 * play a prompt. When the headset reports that prompt finished, it fades out an overlay and then
 * fades in the slider and profile button. The slider, profile list and continue button each queue
 * device requests. Headset indications about generic mode call updateState, which re-syncs the
 * slider, border, visualisation and profile label from the device's pending values. Continue
 * either opens the immersion screen at once or first turns generic mode off and opens it from that
 * request's success callback.
 */
package com.cyvidor.android.screens.calibration

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import com.cyvidor.android.R
import com.cyvidor.android.commands.encrypted.PlayAudioPrompt
import com.cyvidor.android.commands.encrypted.generic_mode.EnableDisableGenericMode
import com.cyvidor.android.commands.encrypted.profile.SelectProfile
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.managers.NuraAudioManager
import com.cyvidor.android.nuravisualisation.NuraVisualisationView
import com.cyvidor.android.types.ProfileData
import com.cyvidor.android.ui.GradientBorderView
import com.cyvidor.android.ui.NuraChevronButton
import com.cyvidor.android.ui.NuraSliderView

class CalibrationRevealActivity : CalibrationActivity() {
    override var shouldStopMusic = false

    override var shouldAbort = false

    /**
     * Set once the continue button's fade-in has been started, so later personalised updates do
     * not restart it; nothing here clears it.
     */
    var didFadeInContinue = false

    /**
     * While true, further continue presses and slider changes are ignored. The generic-mode
     * success callback reads it to decide whether to leave for the immersion screen. It is cleared
     * on resume so continue works again after returning.
     */
    var didPressContinue = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_reveal)

        // Every control starts transparent; the click handlers and slider delegate treat alpha 0
        // as not yet shown and ignore input until a fade has begun.
        findViewById<NuraChevronButton>(R.id.button_continue).alpha = 0F
        findViewById<Button>(R.id.button_profile).alpha = 0F
        findViewById<NuraSliderView>(R.id.view_slider).alpha = 0F
        findViewById<GradientBorderView>(R.id.gradient_border).alpha = 0F
        findViewById<View>(R.id.view_visualisation_overlay).alpha = 1F
        // Run after these, so that its fades start from them.
        updateState()

        findViewById<NuraSliderView>(R.id.view_slider).setDelegate {
            if (!didPressContinue && findViewById<NuraSliderView>(R.id.view_slider).alpha != 0F) {
                // The slider value is inverted: a true value disables generic mode, a false one
                // enables it.
                enableDisableGenericMode(!it)
            }
        }
        findViewById<NuraVisualisationView>(R.id.view_visualisation).setColourDelegate(object : NuraVisualisationView.ColourResponse {
            override fun success(colour: Int) {
                // The colour callback's thread is not fixed here, so view changes are posted to
                // the UI thread.
                this@CalibrationRevealActivity.runOnUiThread {
                    findViewById<NuraSliderView>(R.id.view_slider).gradient = colour
                    findViewById<GradientBorderView>(R.id.gradient_border).setGradient(colour)
                }
            }
        })
        findViewById<Button>(R.id.button_profile).setOnClickListener {
            if (findViewById<Button>(R.id.button_profile).alpha != 0F) {
                pressedProfileButton()
            }
        }
        findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            if (findViewById<NuraChevronButton>(R.id.button_continue).alpha != 0F) {
                pressedContinue()
            }
        }

        // Audio is only prepared here; it is started later in startReveal.
        NuraAudioManager.prepare(applicationContext)
        playPrompt()
    }

    private fun playPrompt() {
        device?.let {
            PlayAudioPrompt(PlayAudioPrompt.AudioPromptID.CalibrationDone).requestParsed(
                {},
                {
                    // A failed prompt shows an error and passes finish as the alert's callback.
                    showAlert(getString(R.string.error), it.toString(), { finish() })
                }
            ).queue(it)
        }
    }

    override fun handleIndicationReceived(indication: IndicationFromHeadset) {
        when (indication.identifier) {
            IndicationFromHeadset.Identifier.AudioPromptFinished -> {
                // Only completion of the CalibrationDone prompt starts the reveal; other prompts
                // finishing are ignored.
                if (indication.value == PlayAudioPrompt.AudioPromptID.CalibrationDone.rawValue) {
                    startReveal()
                }
            }
            IndicationFromHeadset.Identifier.GenericModeEnabledChanged -> {
                updateState()
            }
            else -> {}
        }
    }

    private fun startReveal() {
        NuraAudioManager.start(applicationContext)
        // Chained end actions: a 10 s overlay fade, then a 1 s slider fade, then a 1 s profile
        // button fade. The profile button first accepts taps just after the slider finishes, about
        // 11 s after the prompt ends.
        findViewById<View>(R.id.view_visualisation_overlay).animate().setDuration(10000).alpha(0f).withEndAction {
            findViewById<NuraSliderView>(R.id.view_slider).animate().setDuration(1000).alpha(1f).withEndAction {
                findViewById<Button>(R.id.button_profile).animate().setDuration(1000).alpha(1f)
            }
        }
    }

    fun updateState() {
        device?.let {
            switchVisualisation()
            // Requires the pending generic-mode flag whenever a device is present; a null here
            // throws.
            val genericModeEnabled = it.pendingGenericModeEnabled!!
            if (genericModeEnabled) {
                findViewById<NuraSliderView>(R.id.view_slider).isPersonalised = false
                findViewById<GradientBorderView>(R.id.gradient_border).animate().setDuration(300).alpha(0F)
                findViewById<NuraVisualisationView>(R.id.view_visualisation).setPersonalisedEnabled(false, true)
                // With no pending profile, the label reads neutral in generic mode but
                // unknown-name in personalised mode.
                findViewById<Button>(R.id.button_profile).text = it.pendingProfileData?.name ?: getString(R.string.neutral)
            } else {
                findViewById<NuraSliderView>(R.id.view_slider).isPersonalised = true
                findViewById<GradientBorderView>(R.id.gradient_border).animate().setDuration(300).alpha(1F)
                findViewById<NuraVisualisationView>(R.id.view_visualisation).setPersonalisedEnabled(true, true)
                findViewById<Button>(R.id.button_profile).text = it.pendingProfileData?.name ?: getString(R.string.unknown_name)
                if (!didFadeInContinue) {
                    // Runs only the first time personalised mode is shown: a 2 s delay, then a 1 s
                    // fade, so continue is fully visible about 3 s later.
                    findViewById<NuraChevronButton>(R.id.button_continue).animate().setStartDelay(2000).setDuration(1000).alpha(1f)
                    didFadeInContinue = true
                }
            }
        }
    }

    private fun switchVisualisation() {
        device?.let {
            it.pendingVisualisationData?.let { visState ->
                val colour = visState.colour
                val leftData = visState.leftData
                val rightData = visState.rightData

                findViewById<NuraVisualisationView>(R.id.view_visualisation).setFrequencyColourValue(colour.toFloat())
                // Device values are converted to float arrays for the view, and jump is called
                // only after the colour and data are set.
                findViewById<NuraVisualisationView>(R.id.view_visualisation).setData(leftData.map{ it.toFloat() }.toFloatArray(), rightData.map { it.toFloat() }.toFloatArray())
                findViewById<NuraVisualisationView>(R.id.view_visualisation).jump()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        didPressContinue = false
    }

    private fun pressedProfileButton() {
        device?.let {
            val profileIDs: ArrayList<Int> = arrayListOf()
            val profileNames: ArrayList<String> = arrayListOf()
            // Empty profile slots are skipped; the slot index is kept for each listed name.
            for (i in 0 until it.profileData.size) {
                val profile: ProfileData = it.profileData[i] ?: continue
                profileNames.add(profile.name)
                profileIDs.add(i)
            }

            // The tapped index points into profileNames, and profileIDs maps it back to a slot.
            // Example: slots [A, null, C] give names [A, C] and ids [0, 2], so tapping C selects
            // slot 2.
            AlertDialog.Builder(this)
                    .setTitle(R.string.switch_profiles)
                    .setItems(profileNames.toTypedArray()) { _, which: Int ->
                        setProfile(profileIDs[which])
                    }
                    .setNegativeButton(R.string._cancel) { _: DialogInterface, _: Int -> }
                    .create().show()
        }
    }

    private fun enableDisableGenericMode(enable: Boolean) {
        device?.let { device ->
            val request = EnableDisableGenericMode(enable).requestParsed(device, {
                // Navigation waits for this success only when continue started the request; slider
                // toggles just update the screen.
                if (didPressContinue) {
                    Thread.sleep(500)
                    successTransition = true
                    startActivity(Intent(this@CalibrationRevealActivity, CalibrationImmersionActivity::class.java))
                }
            }, {
                updateState()
                showAlert(getString(R.string.error), it.toString(), { finish() })
            })
            // The screen is refreshed from the device before the request is queued, and the
            // failure callback refreshes it again.
            updateState()
            device.queue(request)
        }
    }

    private fun setProfile(profileID: Int) {
        device?.let { device ->
            if (device.currentGenericModeEnabled == true) {
                enableDisableGenericMode(false)
            }
            val request = SelectProfile(profileID).requestParsed(device, {}, {
                updateState()
                showAlert(getString(R.string.error), it.toString(), { finish() })
            })
            updateState()
            request.queue(device)
        }
    }

    private fun pressedContinue() {
        if (didPressContinue) {
            return
        }
        device?.let { device ->
            if (device.currentGenericModeEnabled == true) {
                didPressContinue = true
                enableDisableGenericMode(false)
            } else {
                // successTransition is set before starting the next screen, matching the success
                // path in enableDisableGenericMode.
                successTransition = true
                startActivity(Intent(this, CalibrationImmersionActivity::class.java))
            }
        }
    }
}
