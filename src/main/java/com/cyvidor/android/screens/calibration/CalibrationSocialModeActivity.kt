/*
 * Lets the user switch social (passthrough) mode on or off during calibration. Tapping the toggle
 * queues a SetANCState that changes only passthrough for the current profile. The toggle and the
 * image always mirror device.pendingPassthroughEnabled. That value is reread after queuing, after
 * a failed request and on ANCParametersChanged indications. Continue and back both set
 * successTransition before navigating.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ToggleButton
import com.cyvidor.android.R
import com.cyvidor.android.commands.encrypted.anc.SetANCState
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.ui.NuraChevronButton

class CalibrationSocialModeActivity : CalibrationActivity() {
    override var shouldStopMusic = false
    override var shouldAbort = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_social_mode)

        findViewById<ToggleButton>(R.id.toggleSocialButton).setOnClickListener {
            setSocial(findViewById<ToggleButton>(R.id.toggleSocialButton).isChecked)
        }

        findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            successTransition = true
            // This screen is not finished here, so pressing back on the next screen returns to it.
            startActivity(Intent(this, CalibrationTouchIntroActivity::class.java))
        }

        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            successTransition = true
            finish()
        }

        updateState()
    }

    /**
     * Queue a [SetANCState] with the appropriate state enabled.
     */
    private fun setSocial(enable: Boolean) {
        val device = this.device ?: return

        // No request is sent if passthrough already matches, but a null ANC state never matches,
        // so a request goes out in that case.
        if (device.currentANCState?.passthroughEnabled == enable) {
            return
        }

        val setANCStateRequest = SetANCState(
                profileID = device.currentProfileID!!,
                enableANC = null,
                enablePassthrough = enable
        ).requestParsed(
                device,
                success = {},
                failure = { error ->
                    updateState()
                    showAlert(getString(R.string.error), error.toString())
                }
        )

        updateState()
        device.queue(setANCStateRequest)
    }

    override fun handleIndicationReceived(indication: IndicationFromHeadset) {
        when (indication.identifier) {
            IndicationFromHeadset.Identifier.ANCParametersChanged -> updateState()
            else -> {}
        }
    }

    /**
     * Update UI based on whatever the pending state is. We use the pending state rather than the
     * current state because when the button is first pressed, we first update the UI before we
     * confirm that the action was successful.
     */
    private fun updateState() {
        val device = this.device ?: return
        // Without a pending passthrough value, the toggle and the image keep their current state.
        val socialModeOn = device.pendingPassthroughEnabled ?: return

        findViewById<ToggleButton>(R.id.toggleSocialButton).isChecked = socialModeOn
        // The image's pressed state tracks the toggle, so it looks highlighted whenever social
        // mode is on.
        findViewById<ImageView>(R.id.image_social).isPressed = socialModeOn
    }
}
