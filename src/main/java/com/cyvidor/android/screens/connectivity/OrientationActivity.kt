/*
 * Plays the left-and-right orientation video and then continues with the mode forwarded. Guests go
 * to BandAdjustmentActivity and everyone else goes to PutOnNuraphonesActivity. As in
 * BandAdjustmentActivity, the video view is looked up on each access and needs the layout to be
 * set first.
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

class OrientationActivity : VideoActivity() {
    override val videoID = R.raw.o3_left_and_right_front

    override val videoView
        get() = findViewById<TextureVideoView>(R.id.video_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_orientation)

        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            finish()
        }

        // Guests get weights of 2 to 2, so the left progress bar fills half the width; the next
        // guest screen raises this to 3 to 1.
        if (mode == Mode.Guest) {
            val set = ConstraintSet()
            set.clone(findViewById<ConstraintLayout>(R.id.activity_layout))
            set.setHorizontalWeight(R.id.progress_left, 2f)
            set.setHorizontalWeight(R.id.progress_right, 2f)
            set.applyTo(findViewById<ConstraintLayout>(R.id.activity_layout))
        }

        findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            // Stops repeated taps from opening the next screen more than once.
            if (paused) {
                return@setOnClickListener
            }
            paused = true
            // Guests skip PutOnNuraphonesActivity and go straight to the headband adjustment step.
            val i = if (mode == Mode.Guest) {
                Intent(this, BandAdjustmentActivity::class.java)
            } else {
                Intent(this, PutOnNuraphonesActivity::class.java)
            }
            i.putExtra(EXTRA_MODE, mode.id)
            startActivity(i)
        }
    }
}
