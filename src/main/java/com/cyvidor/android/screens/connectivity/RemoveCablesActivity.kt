/*
 * Shows the cable-removal video cropped to keep its bottom edge in view. Continue opens
 * OrientationActivity and passes the mode along.
 */
package com.cyvidor.android.screens.connectivity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import com.cyvidor.android.R
import com.cyvidor.android.ui.NuraChevronButton
import com.sprylab.android.widget.TextureVideoView
import com.yqritc.scalablevideoview.ScalableType

class RemoveCablesActivity : VideoActivity()
{
    override val videoID: Int = R.raw.o2_remove_all_cables
    override val videoView: TextureVideoView get() = this.findViewById(R.id.video_view)

    /**
     * Replaces the base CENTER_CROP; VideoActivity reads this property in onStart, so the video is
     * scaled anchored to its bottom when playback begins.
     */
    override var cropType: ScalableType = ScalableType.CENTER_BOTTOM_CROP

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_remove_cables)

        // Navigation
        this.findViewById<ImageButton>(R.id.button_back).setOnClickListener { this.finish() }
        this.findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            // Same repeat-tap guard as the other video steps: once paused is true, later taps do
            // nothing.
            if (this.paused) return@setOnClickListener
            this.paused = true

            val intent = Intent(this, OrientationActivity::class.java)
            intent.putExtra(EXTRA_MODE, this.mode.id)
            this.startActivity(intent)
        }
    }
}
