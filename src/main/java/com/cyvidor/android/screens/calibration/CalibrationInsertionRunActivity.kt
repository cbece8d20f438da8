/*
 * Runs the earbud insertion check of calibration and then routes to the next calibration screen.
 * Control passes through a chain of callbacks. startCalibrationSequence leads to prepareToBegin,
 * then playPrompt. The prompt's completion arrives through handleIndicationReceived, which calls
 * beginTest. beginTest polls insertion readings and ends in finishedTest. On a retry, onCreate
 * skips straight to beginTest. The steps share promptFinished, timedOut and four spring
 * animations: onCreate builds them and beginTest drives them. Most steps return at once when quit
 * is set.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.animation.DynamicAnimation
import android.support.animation.FloatValueHolder
import android.support.animation.SpringAnimation
import android.support.animation.SpringForce
import android.widget.ImageButton
import com.cyvidor.android.R
import com.cyvidor.android.api.endpoints.CalibrationSequenceAPI
import com.cyvidor.android.commands.encrypted.PlayAudioPrompt
import com.cyvidor.android.commands.encrypted.anc.SetANCState
import com.cyvidor.android.commands.encrypted.anc.SetANCStateTemporarily
import com.cyvidor.android.commands.encrypted.generic_mode.EnableDisableGenericMode
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.module.InsertionDetectionModule
import kotlinx.android.synthetic.main.activity_calibration_insertion_run.*
import java.util.Calendar

class CalibrationInsertionRunActivity : CalibrationActivity() {

    /**
     * Reset in playPrompt and set when the pre-insertion prompt reports completion; the delayed
     * check in playPrompt reads it to decide whether to warn.
     */
    private var promptFinished = false
    /**
     * Set only by the polling callback in beginTest when time runs out, and never cleared;
     * finishedTest uses it to choose the failure path over the success path.
     */
    private var timedOut = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_calibration_insertion_run)

        // With f = 0, both overlays start at alpha 0.8, matching the springs' starting value of 0.
        setLeftOccluded(0f)
        setRightOccluded(0f)

        view_occlusion_left_tick.alpha = 0f
        view_occlusion_right_tick.alpha = 0f

        // The occlusion springs are soft (stiffness 50), so they follow readings smoothly; the
        // tick springs (250) snap on and off faster.
        leftAnimation = createAnimation(50f) { setLeftOccluded(it) }
        rightAnimation = createAnimation(50f) { setRightOccluded(it) }

        leftTickAnimation = createAnimation(250f) { view_occlusion_left_tick.alpha = it }
        rightTickAnimation = createAnimation(250f) { view_occlusion_right_tick.alpha = it }

        findViewById<ImageButton>(R.id.button_close).setOnClickListener {
            confirmAbortCalibration()
        }

        // A nonzero failure count means an earlier attempt already ran the sequence and prompt, so
        // only the test is repeated.
        if ((device?.scratch?.numInsertionFailures ?: 0) == 0) {
            // not in retry case, begin at start
            startCalibrationSequence()
        } else {
            // in retry case (skip first tone)
            beginTest()
        }
    }

    /**
     * Maps an insertion fraction to overlay opacity: 0 gives 0.8, 0.5 gives 0.4, 1 gives 0. The
     * springs are clamped to 0..1, so alpha stays within 0..0.8.
     */
    private fun setLeftOccluded(f: Float) {
        this.view_occlusion_left.alpha = (1f - f) * 0.8f
    }

    private fun setRightOccluded(f: Float) {
        this.view_occlusion_right.alpha = (1f - f) * 0.8f
    }

    /**
     * Builds a spring on a bare value holder that starts at 0 and is bounded to 0..1, and passes
     * every frame's value to valueChanged. The minimum visible change is scaled down by 256
     * because the value spans 0..1 rather than pixels. Without this, small steps would end the
     * animation early.
     */
    private fun createAnimation(stiffness: Float, valueChanged: (Float) -> Unit): SpringAnimation {
        return SpringAnimation(FloatValueHolder(0f)).apply {
            addUpdateListener { _, value, _ ->
                valueChanged(value)
            }
            setMinValue(0f)
            setMaxValue(1f)
            setMinimumVisibleChange(DynamicAnimation.MIN_VISIBLE_CHANGE_PIXELS / 256f)
            setSpring(SpringForce().apply {
                setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
                setStiffness(stiffness)
            })
        }
    }

    private fun startCalibrationSequence() {
        if (quit) return
        device?.apply {
            // The !! on profileToWrite and nameToWrite throws if either is unset. On success, the
            // returned id is stored in csid before the next step; any error shows an alert that
            // closes the screen.
            CalibrationSequenceAPI.start(
                scratch.profileToWrite!!,
                scratch.nameToWrite!!,
                scratch.guestConsents,
                scratch.guestAge,
                { showAlert(getString(R.string.error), it.toString(), { finish() }) }
            ) {
                scratch.csid = it
                prepareToBegin()
            }
        }
    }

    private fun prepareToBegin() {
        if (quit) return
        device?.apply {
            // Generic mode is enabled before the prompt plays; the prompt is queued only from the
            // success callback.
            queue(
                EnableDisableGenericMode(true).requestParsed(this,
                    { playPrompt() },
                    { showAlert(getString(R.string.error), it.toString(), { finish() }) }
                )
            )
        }
    }

    private fun playPrompt() {
        if (quit) return
        device?.apply {
            // Cleared before the prompt is queued, so the 21-second check judges this prompt only.
            promptFinished = false
            val command = PlayAudioPrompt(
                PlayAudioPrompt.AudioPromptID.PreInsertion
            )
            command.requestParsed(
                { },
                { showAlert(getString(R.string.error), it.toString(), { finish() }) }
            ).queue(this)

            // firmware before 537 skips the ANC setup and the prompt timeout
            if (firmwareVersion!! < 537) {
                return
            }

            // With no stored profile data, a single SetANCState is queued with true. Otherwise,
            // SetANCState is queued with null and followed by a temporary ANC enable.
            if (profileData[scratch.profileToWrite!!] == null) {
                // no stored data for this profile yet
                queue(
                    SetANCState(scratch.profileToWrite!!, true, false).requestParsed(this,
                        { },
                        { showAlert(getString(R.string.error), it.toString(), { finish() }) }
                    )
                )
            } else {
                queue(
                    SetANCState(scratch.profileToWrite!!, null, false).requestParsed(this,
                        { },
                        { showAlert(getString(R.string.error), it.toString(), { finish() }) }
                    )
                )
                queue(
                    SetANCStateTemporarily(true, false).requestParsed(
                        { },
                        { showAlert(getString(R.string.error), it.toString(), { finish() }) }
                    )
                )
            }

            // warn if the prompt hasn't reported completion in time
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // Fires 21000 ms after the prompt is queued. It only warns; the test still
                    // starts if the completion indication arrives later.
                    if (!promptFinished && !isFinishing) {
                        showAlert(
                            getString(R.string.bluetooth_problem),
                            getString(R.string.bluetooth_problem_text)
                        )
                    }
                },
                21000
            )
        }
    }

    override fun handleIndicationReceived(indication: IndicationFromHeadset) {
        // Only completion of the PreInsertion prompt starts the test; every other indication is
        // ignored.
        if (indication.identifier == IndicationFromHeadset.Identifier.AudioPromptFinished && indication.value == PlayAudioPrompt.AudioPromptID.PreInsertion.rawValue) {
            promptFinished = true
            beginTest()
        }
    }

    private var leftAnimation: SpringAnimation? = null
    private var rightAnimation: SpringAnimation? = null
    private var leftTickAnimation: SpringAnimation? = null
    private var rightTickAnimation: SpringAnimation? = null

    private fun beginTest() {
        if (quit) return
        device?.apply {
            // These locals are captured by the polling callback and persist across its calls
            // within one run.
            var startedAt: Long? = null
            var insertedWellSince: Long? = null
            var consecutiveSuccesses = 0

            InsertionDetectionModule.run(this,
                { insertionData ->
                    val time = Calendar.getInstance().timeInMillis
                    // The 10-second clock starts at the first reading, not when the run is
                    // requested.
                    if (startedAt == null) startedAt = time
                    if (quit) {
                        // quit, end early
                        return@run true
                    }

                    // For example, a reading 10,001 ms after the first one, with no current run of
                    // good readings, ends the test. A run in progress defers the timeout, but any
                    // bad reading resets the count to 0, so the next reading past 10 s times out.
                    if (time - startedAt!! > 10 * 1000 && consecutiveSuccesses == 0) {
                        // timed out while no run of good readings is in progress
                        timedOut = true
                        return@run true
                    }

                    leftAnimation?.animateToFinalPosition(insertionData.leftInserted)
                    rightAnimation?.animateToFinalPosition(insertionData.rightInserted)

                    // A tick appears at the same 0.6 threshold that counts toward success.
                    leftTickAnimation?.animateToFinalPosition(
                        if (insertionData.leftInserted >= 0.6f) 1f else 0f
                    )
                    rightTickAnimation?.animateToFinalPosition(
                        if (insertionData.rightInserted >= 0.6f) 1f else 0f
                    )

                    if (insertionData.leftInserted >= 0.6f && insertionData.rightInserted >= 0.6f) {
                        // success
                        if (insertedWellSince == null) {
                            insertedWellSince = time
                        }
                        // The callback's result ends the run when true, as the quit and timeout
                        // returns show. Both 3 s of good readings and at least 15 readings are
                        // required. At one reading per 100 ms, 3 s is reached first, after 31
                        // readings. At one per 500 ms, the run lasts until the 15th reading, about
                        // 7 s in.
                        consecutiveSuccesses += 1
                    } else {
                        // Any reading with either side below 0.6 restarts both the time window and
                        // the count.
                        insertedWellSince = null
                        consecutiveSuccesses = 0
                    }

                    // end case: we've been inserted well for the last n seconds
                    insertedWellSince != null &&
                            time - insertedWellSince!! >= 3 * 1000 &&
                            consecutiveSuccesses >= 15

                },
                {
                    // Reached after the run ends, whether through success or timeout; finishedTest
                    // tells them apart with timedOut.
                    finishedTest()
                },
                {
                    showAlert(getString(R.string.error), it.toString(), { finish() })
                }
            )
        }
    }

    private fun finishedTest() {
        if (quit) return

        // The count is read before it is incremented. A value of 0 goes to the first failure
        // screen, 1 goes to the fit guide, and 2 or more goes to the second failure screen; each
        // branch stores the count plus 1.
        if (timedOut) {
            // failure!
            val numInsertionFailures = device?.scratch?.numInsertionFailures ?: 0
            device?.scratch?.numInsertionFailures = numInsertionFailures + 1
            if (numInsertionFailures == 0) {
                // first failure
                successTransition = true
                startActivity(Intent(this, CalibrationInsertionFailed1Activity::class.java))
                finish()
            } else if (numInsertionFailures == 1) {
                // second failure
                // -> fit guide
                successTransition = true
                startActivity(Intent(this, CalibrationFitGuideActivity::class.java))
                finish()
            } else {
                // further failures
                successTransition = true
                startActivity(Intent(this, CalibrationInsertionFailed2Activity::class.java))
                finish()
            }
        } else {
            // success!
            successTransition = true
            // Only a test that ended without timing out leads to the sweep step.
            startActivity(Intent(this, CalibrationSweepRunActivity::class.java))
            finish()
        }
    }

}
