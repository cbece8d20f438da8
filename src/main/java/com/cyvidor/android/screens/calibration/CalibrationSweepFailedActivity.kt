/*
 * Shows why a calibration sweep failed and lets the user retry it, skip ahead to the OAE run, or
 * abort. The layout and message depend on whether this is already a repeat attempt. The message
 * names the side or sides that failed, read from raw status extras. Both forward buttons set
 * successTransition and finish this screen after starting the next one.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.text.Html
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.cyvidor.android.R
import com.cyvidor.android.types.MatlabStatus

class CalibrationSweepFailedActivity : CalibrationActivity() {

    companion object {
        /**
         * Raw MatlabStatus values are passed as ints because enums are not put into the intent
         * directly.
         */
        val EXTRA_LEFT_STATUS = "left_status"
        val EXTRA_RIGHT_STATUS = "right_status"
        val EXTRA_IS_REPEAT = "is_repeat"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // False on the first failure and true after a retry, so the retry screen shows the second
        // layout and the shorter wording.
        val repeat = intent.getBooleanExtra(EXTRA_IS_REPEAT, false)

        if (!repeat) {
            setContentView(R.layout.activity_calibration_sweep_failed1)
        } else {
            setContentView(R.layout.activity_calibration_sweep_failed2)
        }

        findViewById<ImageButton>(R.id.button_close).setOnClickListener {
            confirmAbortCalibration()
        }

        findViewById<Button>(R.id.button_repeat_test).setOnClickListener {
            // Set before leaving, as on every forward path in these screens; closing through the
            // close button instead goes through confirmAbortCalibration.
            successTransition = true
            val i = Intent(this@CalibrationSweepFailedActivity,CalibrationSweepRunActivity::class.java)
            // Tells the run screen to skip the pre-sweep prompt and start sweeping at once.
            i.putExtra(CalibrationSweepRunActivity.EXTRA_IS_REPEAT, true)
            startActivity(i)
            finish()
        }

        findViewById<Button>(R.id.button_continue).setOnClickListener {
            successTransition = true
            startActivity(Intent(this@CalibrationSweepFailedActivity,CalibrationRunOAEActivity::class.java))
            finish()
        }

        // A missing extra falls back to raw 0, and !! throws if fromRaw finds no status for the
        // value.
        val leftStatus = MatlabStatus.fromRaw(intent.getIntExtra(EXTRA_LEFT_STATUS, 0))!!
        val rightStatus = MatlabStatus.fromRaw(intent.getIntExtra(EXTRA_RIGHT_STATUS, 0))!!

        val before = getString(R.string.sweep_failed_before)
        // Order matters: both OffHead is checked first, then a successful side picks the other
        // side's message. Left Success with right OffHead gives the right-side text, and any other
        // mix gives the both-failed text. On a repeat the reposition advice is replaced by the
        // before string.
        val message = when {
            leftStatus == MatlabStatus.OffHead && rightStatus == MatlabStatus.OffHead ->
                getString(R.string.sweep_failed_both_off) + (if (repeat) before else ".\n\n" + getString(R.string.sweep_failed_reposition_both))
            leftStatus == MatlabStatus.Success ->
                getString(R.string.sweep_failed_right) + (if (repeat) before else ".\n\n" + getString(R.string.sweep_failed_reposition_right))
            rightStatus == MatlabStatus.Success ->
                getString(R.string.sweep_failed_left) + (if (repeat) before else ".\n\n" + getString(R.string.sweep_failed_reposition_left))
            else ->
                getString(R.string.sweep_failed_both) + (if (repeat) before else ".\n\n" + getString(R.string.sweep_failed_both_reposition))
        }

        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24, so older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            findViewById<TextView>(R.id.text_view_message).text = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
        } else {
            findViewById<TextView>(R.id.text_view_message).text = Html.fromHtml(message)
        }

        findViewById<TextView>(R.id.text_view_message).typeface = ResourcesCompat.getFont(this, R.font.aktiv_grotesk)
    }

}
