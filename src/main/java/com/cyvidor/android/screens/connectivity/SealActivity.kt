/*
 * Plays the looping fitting video, and Continue routes by the mode read from the launching intent.
 * Normal continues to ConnectViaBluetoothActivity, while Insertion and Sweep return to their
 * calibration failure screens. Guest enters calibration directly and picks its first screen by
 * Constants.journalist. No branch forwards the mode extra, so the next screen receives none from
 * here.
 */
package com.cyvidor.android.screens.connectivity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import com.cyvidor.android.Constants
import com.cyvidor.android.R
import com.cyvidor.android.screens.calibration.CalibrationAreYouReadyActivity
import com.cyvidor.android.screens.calibration.CalibrationChooseSlotActivity
import com.cyvidor.android.screens.calibration.CalibrationInsertionFailed1Activity
import com.cyvidor.android.screens.calibration.CalibrationSweepFailedActivity
import com.cyvidor.android.ui.NuraChevronButton
import com.sprylab.android.widget.TextureVideoView

class SealActivity : VideoActivity()
{
    override val videoID: Int = R.raw.o6_fitting_your_nuraphones_front
    override val videoView: TextureVideoView get() = this.findViewById(R.id.video_view)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_seal)

        // Navigation
        this.findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            this.finish()
        }

        // Continue
        this.findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            // Guards against double taps: once paused is set, further Continue presses are
            // ignored.
            if (this.paused) return@setOnClickListener
            this.paused = true

            when (this.mode)
            {
                VideoActivity.Mode.Normal ->
                {
                    val intent = Intent(this, ConnectViaBluetoothActivity::class.java)
                    this.startActivity(intent)
                }

                VideoActivity.Mode.Insertion ->
                {
                    val intent = Intent(this, CalibrationInsertionFailed1Activity::class.java)
                    // SINGLE_TOP with CLEAR_TOP means that if this failure screen is already in
                    // the task, everything above it is removed and that instance receives the
                    // intent instead of a new copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    this.startActivity(intent)
                }

                VideoActivity.Mode.Sweep ->
                {
                    val intent = Intent(this, CalibrationSweepFailedActivity::class.java)
                    // Uses the same flags as the Insertion branch, so the user returns to any
                    // existing sweep-failure screen rather than adding another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    this.startActivity(intent)
                }

                VideoActivity.Mode.Guest ->
                {
                    if (Constants.journalist)
                    {
                        val intent = Intent(this, CalibrationChooseSlotActivity::class.java)
                        this.startActivity(intent)
                    }
                    else
                    {
                        val intent = Intent(this, CalibrationAreYouReadyActivity::class.java)
                        this.startActivity(intent)
                    }
                }
            }
        }
    }
}
