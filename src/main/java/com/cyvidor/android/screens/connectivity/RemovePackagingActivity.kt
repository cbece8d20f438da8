/*
 * Plays the packaging-removal video bottom-cropped and resizes the progress indicator in Guest
 * mode. Continue branches by mode: guests skip the cables step and go straight to
 * OrientationActivity, and every other mode goes to RemoveCablesActivity. The mode that
 * VideoActivity.onCreate read is passed on to whichever screen follows.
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
import com.yqritc.scalablevideoview.ScalableType

class RemovePackagingActivity : VideoActivity()
{
    override val videoID: Int = R.raw.o1_remove_all_packaging
    override val videoView: TextureVideoView get() = this.findViewById(R.id.video_view)

    override var cropType: ScalableType = ScalableType.CENTER_BOTTOM_CROP

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_remove_packaging)

        // Navigation
        this.findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            // Passing 0, 0 around finish() suppresses the transition animation, so this screen
            // closes without the usual slide.
            this.overridePendingTransition(0, 0)
            this.finish()
            this.overridePendingTransition(0, 0)
        }

        // In guest mode, reweight the progress indicator
        if (this.mode == VideoActivity.Mode.Guest)
        {
            // Clones the inflated layout's constraints, sets progress_left to weight 1 and
            // progress_right to weight 3, and applies them back. If the two share the row alone,
            // the left one gets a quarter of it. This needs the layout set by setContentView
            // above.
            val activityLayout: ConstraintLayout = this.findViewById(R.id.activity_layout)

            val constraintSet = ConstraintSet()
            constraintSet.clone(activityLayout)
            constraintSet.setHorizontalWeight(R.id.progress_left, 1.0f)
            constraintSet.setHorizontalWeight(R.id.progress_right, 3.0f)
            constraintSet.applyTo(activityLayout)
        }

        this.findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            if (this.paused) return@setOnClickListener
            this.paused = true

            // If it's a guest, jump straight to orientation, otherwise show the explanation of cables
            val intent = if (this.mode == VideoActivity.Mode.Guest)
                Intent(this, OrientationActivity::class.java)
            else
                Intent(this, RemoveCablesActivity::class.java)

            intent.putExtra(EXTRA_MODE, this.mode.id)
            this.startActivity(intent)
        }
    }
}
