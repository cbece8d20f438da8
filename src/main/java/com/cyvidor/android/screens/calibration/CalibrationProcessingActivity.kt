/*
 * Runs the last stage of calibration. It chains two AutomatedModule steps through their exitWork
 * callbacks, then queues a batch of device commands, then opens the reveal screen. All stages
 * share one circular progress bar: the first module fills 0 to 0.45, the second fills 0.45 to 0.9,
 * and each command sets a fixed value up to 1.0. Each stage returns early when quit is set, and
 * any error shows an alert whose action finishes the activity.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.encrypted.RouteDSP
import com.cyvidor.android.commands.encrypted.generic_mode.EnableDisableGenericMode
import com.cyvidor.android.commands.encrypted.kickit.SetKickitEnabled
import com.cyvidor.android.commands.encrypted.kickit.SetKickitParams
import com.cyvidor.android.commands.encrypted.profile.GetProfileName
import com.cyvidor.android.commands.encrypted.profile.SelectProfile
import com.cyvidor.android.module.AutomatedModule
import com.cyvidor.android.types.DRCState
import com.cyvidor.android.types.KickitGainState
import com.cyvidor.android.types.KickitParams
import com.cyvidor.android.types.LPFState
import com.cyvidor.android.ui.CircularProgressBar
import com.cyvidor.android.utils.scaleProgress

class CalibrationProcessingActivity : CalibrationActivity() {

    /**
     * Hands the step's own progress, together with the min and max bounds, to scaleProgress, so
     * each module fills only its own slice of the bar.
     */
    private fun updateProgress(progress: Float, min: Float, max: Float) =
        updateProgress(scaleProgress(progress, min, max))

    /**
     * Posts the update with runOnUiThread because it is called from module and command callbacks
     * rather than directly from lifecycle code.
     */
    private fun updateProgress(progress: Float) = runOnUiThread {
        findViewById<CircularProgressBar>(R.id.progress_bar)!!.setProgressFloat(progress, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_processing)

        uploadNameAudio()
    }

    private fun uploadNameAudio() {
        if (quit) return

        // The next stage starts only from exitWork, so a failure here stops the chain at this
        // module.
        AutomatedModule.entry("upload_name_audio", null, { updateProgress(it, 0f, 0.45f) }, {
            showAlert(getString(R.string.error), it.toString(), { finish() })
        }, exitWork = {
            sendFilterToHeadset()
        })
    }

    private fun sendFilterToHeadset() {
        if (quit) return

        AutomatedModule.entry("send_filter_2", null, { updateProgress(it, 0.45f, 0.9f) }, {
            showAlert(getString(R.string.error), it.toString(), { finish() })
        }, exitWork = {
            prepareForReveal()
        })
    }

    private fun prepareForReveal() {
        if (quit) return

        // If either value is null, the method returns without an alert or a transition.
        val device = device ?: return
        val profileNum = device.scratch.profileToWrite ?: return

        // Only the first failing command shows an alert
        var errored = false
        val errorFn = { error: BluetoothRequestError ->
            if (!errored) {
                errored = true
                showAlert(getString(R.string.error), error.toString(), { finish() })
            }
        }

        // Each command is queued right away, and each success callback sets a fixed progress
        // value.
        RouteDSP(RouteDSP.Mode.Playback).requestParsed({
            updateProgress(0.92f)
        }, errorFn).queue(device)

        GetProfileName(profileNum).requestParsed(device, {
            updateProgress(0.94f)
        }, errorFn).queue(device)

        SelectProfile(profileNum, true).requestParsed(device, {
            updateProgress(0.96f)
        }, errorFn).queue(device)

        EnableDisableGenericMode(true).requestParsed(device, {
            updateProgress(0.98f)
        }, errorFn).queue(device)

        // Kickit enable is sent only when firmwareVersion is at least 400; a null
        // firmwareVersion throws here.
        if (device.firmwareVersion!! >= 400) {
            SetKickitEnabled(true).requestParsed(device, {
                updateProgress(0.99f)
            }, errorFn).queue(device)
        }

        // Only this command's success callback reaches 1.0 and opens the reveal screen.
        SetKickitParams(
            profileNum,
            KickitParams(
                DRCState.Off,
                LPFState.Hz70,
                KickitGainState.Full
            )).requestParsed(device, {
                updateProgress(1.0f)
                startReveal()
            }, errorFn).queue(device)
    }

    private fun startReveal() {
        successTransition = true
        startActivity(Intent(this, CalibrationRevealActivity::class.java))
        // Finishing removes this screen, so Back from the reveal screen does not return to
        // processing.
        finish()
    }
}
