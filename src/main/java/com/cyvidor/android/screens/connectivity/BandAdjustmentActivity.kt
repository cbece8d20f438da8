/*
 * Plays the headband adjustment video and then moves to SealActivity with the current mode.
 * VideoActivity plays videoID in videoView. The getter looks the view up on each access, so it
 * only resolves once setContentView has run.
 */
package com.cyvidor.android.screens.connectivity

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.widget.ImageButton
import com.cyvidor.android.R
import com.cyvidor.android.ui.NuraChevronButton
import com.sprylab.android.widget.TextureVideoView

class BandAdjustmentActivity : VideoActivity() {
    override val videoID = R.raw.o5_adjust_headband_side

    override val videoView
        get() = findViewById<TextureVideoView>(R.id.video_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_band_adjustment)

        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            finish()
        }

        // Guests get progress weights of 3 to 1, so the left bar fills three quarters of the
        // width. OrientationActivity uses 2 to 2 (one half), so progress appears to advance across
        // the two screens.
        if (mode == Mode.Guest) {
            val set = ConstraintSet()
            set.clone(findViewById<ConstraintLayout>(R.id.activity_layout))
            set.setHorizontalWeight(R.id.progress_left, 3f)
            set.setHorizontalWeight(R.id.progress_right, 1f)
            set.applyTo(findViewById<ConstraintLayout>(R.id.activity_layout))
        }

        findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            // Guards against repeated taps launching SealActivity more than once.
            if (paused) {
                return@setOnClickListener
            }
            paused = true
            val i = Intent(this, SealActivity::class.java)
            // mode.id is forwarded so the next screen stays on the same guest or owner path.
            i.putExtra(EXTRA_MODE, mode.id)
            startActivity(i)
        }
    }
}
