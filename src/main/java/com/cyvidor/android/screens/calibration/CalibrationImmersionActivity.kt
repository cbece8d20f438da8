/*
 * Lets the user pick an immersion level on a slider during calibration, sends it to the headset,
 * and plays a looping fade animation whose image follows the slider. The slider position and the
 * headset state are converted both ways through the position of a KickitParams entry in MAP.
 * updateImmersionSlider reads the device into the slider, and sliderValueChanged writes the slider
 * to the device. Writes run one at a time through immersionChanging and are stopped for good by
 * immersionDead after the first failure. KickitEnabledChanged indications resync the slider, and
 * any Bluetooth state other than connected closes the screen.
 */
package com.cyvidor.android.screens.calibration

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar

import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.encrypted.kickit.SetKickitEnabled
import com.cyvidor.android.commands.encrypted.kickit.SetKickitParams
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.types.KickitParams.Companion.MAP
import com.cyvidor.android.ui.NuraChevronButton

class CalibrationImmersionActivity : CalibrationActivity() {

    /**
     * True while a SetKickitEnabled or SetKickitParams request is in flight; slider moves are
     * ignored until the success callback clears it and re-reads the slider.
     */
    internal var immersionChanging = false
    /**
     * Set on the first failed request and never cleared, so later slider moves send nothing and
     * only one error alert appears.
     */
    internal var immersionDead = false
    /**
     * Kept so onPause and onResume can pause and restart the fade loop started in onCreate.
     */
    var animator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_immersion)

        // With no device the screen returns here, leaving the slider, buttons and animation
        // unwired.
        val device = device ?: return

        updateImmersionSlider()
        updateVisuals()

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Programmatic changes from updateImmersionSlider also fire this callback;
                // skipping them keeps a resync from sending a command back to the headset.
                if (!fromUser) {
                    return
                }

                sliderValueChanged()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            finish()
        }

        findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            // Firmware versions above 510 continue to the social mode step, and older ones go to
            // the touch intro; the !! throws if no version is known.
            if (device.firmwareVersion!! > 510) {
                startActivity(Intent(this, CalibrationSocialModeActivity::class.java))
            } else {
                startActivity(Intent(this, CalibrationTouchIntroActivity::class.java))
            }
        }

        // A hardware layer lets the per-frame alpha change be applied without redrawing the image
        // each frame.
        findViewById<ImageView>(R.id.view_immersion_front).setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Alpha ramps from 0 to 1 over 100 ms and then starts again from 0, giving a repeating
        // fade-in of the front image.
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.repeatCount = ValueAnimator.INFINITE
        animator.duration = 100 // 100ms

        animator.addUpdateListener {
            val view = findViewById<ImageView>(R.id.view_immersion_front)
            view.alpha = it.animatedValue as Float
        }

        animator.start()

        this.animator = animator
    }

    override fun handleIndicationReceived(indication: IndicationFromHeadset) {
        if (indication.identifier == IndicationFromHeadset.Identifier.KickitEnabledChanged) {
            updateImmersionSlider()
        }
    }

    override fun onResume() {
        super.onResume()

        updateVisuals()
        // start() restarts the loop from the beginning, also after the pause in onPause.
        animator?.start()
    }

    override fun onPause() {
        super.onPause()

        animator?.pause()
    }


    private fun updateImmersionSlider() {
        val device = device ?: return

        // A null enabled flag counts as enabled; the slider drops to zero only when kickit is
        // explicitly disabled, no profiles are present or no profile is selected.
        val kickitState = if (device.currentKickitEnabled != false && device.profilesPresent != 0 && device.currentProfileID != null) {
            device.currentKickitState ?: MAP[3] // fall back to index 3 if no state is reported
        } else {
            findViewById<SeekBar>(R.id.seekBar).progress = 0
            return
        }

        var sliderIndex = MAP.indexOf(kickitState)
        if (sliderIndex == -1) {
            sliderIndex = 3 // default index
        }

        // Maps the MAP index onto the slider range: with a max of 60 and seven entries, index 3
        // gives round(3 * 60 / 6) = 30.
        findViewById<SeekBar>(R.id.seekBar).progress =
                Math.round(sliderIndex.toFloat() * findViewById<SeekBar>(R.id.seekBar).max.toFloat() / (MAP.size - 1))
    }

    internal fun sliderValueChanged() {

        // Ignore if calibration is interrupted, slider already moving or
        // moving to an equivalent state
        if (this.immersionDead || this.immersionChanging) {
            return
        }

        val device = device ?: return

        // Set immersion parameters, if necessary
        val sliderIndex = Math.round(findViewById<SeekBar>(R.id.seekBar).progress.toFloat() /
                findViewById<SeekBar>(R.id.seekBar).max.toFloat() * (MAP.size - 1))


        // Nothing is sent when the headset already reports this exact state and kickit is enabled.
        if (device.currentKickitState == MAP[sliderIndex] &&
                device.currentKickitEnabled == true) {
            return
        }

        immersionChanging = true

        // Wrapped in a lambda so it can run either directly or after kickit has been enabled; on
        // success it clears the busy flag and calls sliderValueChanged again, so a slider moved
        // during the request is sent next or stops at the equality check above.
        val onSuccess = {
            SetKickitParams(device.currentProfileID!!, MAP[sliderIndex]).requestParsed(device, {
                immersionChanging = false; sliderValueChanged()
            }, { e ->
                // onError
                if (immersionDead) {
                    return@requestParsed
                }
                immersionDead = true
                showAlert(getString(R.string.error), e.toString())
            }).queue(device)
        }

        // A disabled headset is switched on first and the parameters follow; a null enabled flag
        // goes straight to sending parameters.
        if (device.currentKickitEnabled == false) {
            SetKickitEnabled(true).requestParsed(device, { onSuccess() }, { e ->
                // onError
                if (immersionDead) {
                    return@requestParsed
                }
                immersionDead = true
                showAlert(getString(R.string.error), e.toString())
            }).queue(device)

        } else {
            onSuccess()
        }

        // Runs right away from the slider position, not after the headset confirms.
        updateVisuals()
    }

    override var shouldAbort = false

    override var shouldStopMusic = false

    /**
     * Any state other than CONNECTED, not only a disconnect, closes this screen.
     */
    override fun handleBluetoothStateChanged(newState: NuraBluetoothManager.State) {

        // React to disconnections
        if (newState != NuraBluetoothManager.State.CONNECTED) {
            finish()
        }
    }

    private fun updateVisuals() {

        // Update immersion visualization
        val sliderIndex = Math.round(findViewById<SeekBar>(R.id.seekBar).progress.toFloat() /
                findViewById<SeekBar>(R.id.seekBar).max.toFloat() * (MAP.size - 1))

        // Index 6 shows the same video as index 5
        val actualIndex = if ((sliderIndex == 6)) 5 else sliderIndex

        val view = findViewById<ImageView>(R.id.view_immersion_front)

        // Indexes 0 to 4 each pick their own drawable; 5, and 6 through the remap above, fall to
        // the last one.
        val resId = when (actualIndex) {
            0 -> R.drawable.immersion_video_01
            1 -> R.drawable.immersion_video_02
            2 -> R.drawable.immersion_video_03
            3 -> R.drawable.immersion_video_04
            4 -> R.drawable.immersion_video_05
            else -> R.drawable.immersion_video_06
        }

        view.setImageResource(resId)
    }
}
