/*
 * Plays a pre-test audio prompt on the connected headset, then runs the pulsed OAE measurement
 * while showing its progress live. When the headset reports that the prompt finished, runOAE fades
 * out the overlay, fades in the progress bar and starts PulsedOAEModule. Its progress callbacks
 * feed left and right emission data and progress values into the visualisation and the bar. A
 * normal finish moves on to the processing screen, and removal from the head ends the task stack.
 * A failure of the prompt or of the module shows an alert that closes this screen.
 */
package com.cyvidor.android.screens.calibration

import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.cyvidor.android.R
import com.cyvidor.android.commands.encrypted.PlayAudioPrompt
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.module.PulsedOAEModule
import com.cyvidor.android.nuravisualisation.NuraVisualisationView
import com.cyvidor.android.utils.setProgressFloat

/**
 * Shows the progress of the OAE in real time.
 */
class CalibrationRunOAEActivity : CalibrationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_run_oae)

        findViewById<ImageButton>(R.id.button_close).setOnClickListener { confirmAbortCalibration() }

        val device = this.device
        // With no device, nothing is reset and no prompt is queued, so the OAE never starts and
        // only the close button does anything.
        if (device != null) {
            findViewById<View>(R.id.view_visualisation_overlay).alpha = 1f
            findViewById<NuraVisualisationView>(R.id.view_visualisation).setProgress(0f, false)
            // The colour value is force-unwrapped, so it must already be set on the device scratch
            // before this screen opens.
            findViewById<NuraVisualisationView>(R.id.view_visualisation).setFrequencyColourValue(
                    device.scratch.colourValue!!)

            playOAEPrompt()
        }
    }

    override fun handleIndicationReceived(indication: IndicationFromHeadset) {
        // Both the identifier and the prompt ID must match, so other indications and the finishing
        // of other prompts are ignored.
        if (indication.identifier == IndicationFromHeadset.Identifier.AudioPromptFinished && indication.value == PlayAudioPrompt.AudioPromptID.PreOAE.rawValue) {
            // The "pre oae" prompt finished. Start the OAE!
            runOAE()
        }
    }

    /**
     * Queues the [PlayAudioPrompt] request that is played before the OAE starts. The OAE itself is
     * started once the headset reports that the prompt has finished.
     */
    private fun playOAEPrompt() {
        val device = this.device ?: return

        // The success handler is empty because the OAE is started by the AudioPromptFinished
        // indication, not by the reply to this request.
        PlayAudioPrompt(PlayAudioPrompt.AudioPromptID.PreOAE).requestParsed(
                success = {},
                failure = { error ->
                    showAlert(getString(R.string.error), error.toString(), { finish() })
                }
        ).queue(device)
    }

    private fun runOAE() {
        val device = this.device ?: return

        // Animate overlay alpha to 0
        findViewById<View>(R.id.view_visualisation_overlay).animate().setDuration(250).alpha(0f)
        // Both fades last 250 ms, so the overlay and the progress bar cross-fade together.
        findViewById<ProgressBar>(R.id.progress_bar).animate().setDuration(250).alpha(1f)

        PulsedOAEModule.run(
            device = device,
            onProgress = { emissionData, newVisualisationProgress, newProgress ->
                findViewById<NuraVisualisationView>(R.id.view_visualisation).setData(
                        emissionData.normalisedValuesLeft.map(Byte::toFloat).toFloatArray(),
                        emissionData.normalisedValuesRight.map(Byte::toFloat).toFloatArray()
                )
                findViewById<NuraVisualisationView>(R.id.view_visualisation).setProgress(newVisualisationProgress.toFloat(), true)

                if (Build.VERSION.SDK_INT >= 24) {
                    // The animate flag is passed only on API 24 and newer, and older versions use
                    // the overload without animation.
                    findViewById<ProgressBar>(R.id.progress_bar).setProgressFloat(newProgress.toFloat(), true)
                } else {
                    findViewById<ProgressBar>(R.id.progress_bar).setProgressFloat(newProgress.toFloat())
                }
            },
            onFinish = { _, module_aborted ->
                findViewById<NuraVisualisationView>(R.id.view_visualisation).setProgress(1f, true)
                finishedOAE(module_aborted)
            },
            onFailure = {
                Answers.getInstance().logCustom(CustomEvent("OAE Failure").putCustomAttribute(getString(R.string.error), it.toString().take(96)))
                showAlert(getString(R.string.error), it.toString(), { finish() })
            },
            shouldQuit = { this.quit }
        )
    }

    private fun finishedOAE(abortedOffHead: Boolean) {
        if (abortedOffHead) {
            // finishAffinity closes this activity and the ones below it in the task, not just this
            // screen.
            showAlert(getString(R.string.error), getString(R.string.nuraphones_removed), { finishAffinity() })
            return
        }

        // The exit is marked as a forward step before the next screen starts and this one
        // finishes.
        successTransition = true
        startActivity(Intent(this, CalibrationProcessingActivity::class.java))
        finish()
    }
}
