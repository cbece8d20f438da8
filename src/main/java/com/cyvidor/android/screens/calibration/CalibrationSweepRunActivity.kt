/*
 * Runs the user frequency response sweep and routes to the next calibration screen from the
 * per-side results. On a first attempt it plays the PreSweep audio prompt on the headset. The
 * sweep starts only when the headset reports that this prompt has finished, while a repeat starts
 * the sweep immediately. Progress, colour and the final status arrive through AutomatedModule
 * callbacks. Two Success statuses lead to the OAE run, and anything else leads to the failure
 * screen.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.cyvidor.android.R
import com.cyvidor.android.commands.encrypted.PlayAudioPrompt
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.module.AutomatedModule
import com.cyvidor.android.types.MatlabStatus
import com.cyvidor.android.ui.CircularProgressBar
import timber.log.Timber

class CalibrationSweepRunActivity : CalibrationActivity() {

    companion object {
        val EXTRA_IS_REPEAT = "is_repeat"
    }

    /**
     * Forwarded to the failure screen so it can tell a first failure from a repeated one.
     */
    var isRepeat: Boolean = false

    override fun handleIndicationReceived(indication: IndicationFromHeadset) {
        // Other indications and other prompt IDs are ignored, so only the PreSweep prompt
        // finishing starts the sweep.
        if (indication.identifier == IndicationFromHeadset.Identifier.AudioPromptFinished) {
            if (indication.value == PlayAudioPrompt.AudioPromptID.PreSweep.rawValue) {
                runSweep()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_sweep_run)

        // Both views stay invisible until runSweep fades them in.
        findViewById<CircularProgressBar>(R.id.progress_bar).alpha = 0f
        findViewById<TextView>(R.id.text_view_message).alpha = 0f

        isRepeat = intent.getBooleanExtra(EXTRA_IS_REPEAT, false)

        if (isRepeat) {
            runSweep()
        } else {
            playSweepPrompt()
        }
    }

    private fun playSweepPrompt() {
        // Both playSweepPrompt and runSweep stop silently when quit is set or there is no device.
        if (quit) return

        val device = device ?: return
        // The success callback is empty because the sweep is started by the AudioPromptFinished
        // indication, not by this reply. An error shows an alert and closes the screen.
        PlayAudioPrompt(PlayAudioPrompt.AudioPromptID.PreSweep).requestParsed(
            { },
            { error -> showAlert(getString(R.string.error), error.toString(), { finish() }) }
        ).queue(device)
    }

    private fun runSweep() {
        if (quit) return

        val device = device ?: return
        findViewById<TextView>(R.id.text_view_message).animate().alpha(1f)
        findViewById<CircularProgressBar>(R.id.progress_bar).animate().alpha(1f)

        // Manual wait triggers: "colour" updates the device colour value, "status" carries the per-side results
        AutomatedModule.entry("run_user_frequency_response",
            null, { progress: Float ->
            runOnUiThread {
                // Wrapped in runOnUiThread because views may only be changed on the UI thread.
                findViewById<CircularProgressBar>(R.id.progress_bar).setProgressFloat(progress, true)
            }
        }, { error ->
            showAlert(getString(R.string.error), error.toString(), { finish() })
        }, { quit }, { key: String, response: Any? -> when (key) {
            "colour" ->
                device.scratch.colourValue = (response!! as Double).toFloat()
            "status" -> {
                // The status payload must be a map with Int values under left and right; a missing
                // key or an unknown raw value throws.
                val result = response!! as Map<String, Any>
                val left = MatlabStatus.fromRaw(result["left"]!! as Int)!!
                val right = MatlabStatus.fromRaw(result["right"]!! as Int)!!
                moveToOAEs(left, right)
            }
            else -> Timber.e("Unexpected manual wait trigger: $key")
        }}, null, { })
    }

    /**
     * The success branch and the failure branch both set successTransition and finish this screen.
     * The failure branch passes the raw statuses and the repeat flag, so left Success with right
     * OffHead opens the failure screen showing the right-side message.
     */
    private fun moveToOAEs(leftStatus: MatlabStatus, rightStatus: MatlabStatus) {
        if (leftStatus == MatlabStatus.Success && rightStatus == MatlabStatus.Success) {
            successTransition = true
            startActivity(Intent(this@CalibrationSweepRunActivity,CalibrationRunOAEActivity::class.java))
            finish()
        } else {
            successTransition = true
            val i = Intent(this@CalibrationSweepRunActivity,CalibrationSweepFailedActivity::class.java)
            i.putExtra(CalibrationSweepFailedActivity.EXTRA_LEFT_STATUS, leftStatus.rawValue)
            i.putExtra(CalibrationSweepFailedActivity.EXTRA_RIGHT_STATUS, rightStatus.rawValue)
            i.putExtra(CalibrationSweepFailedActivity.EXTRA_IS_REPEAT, isRepeat)
            startActivity(i)
            finish()
        }
    }

}
