/*
 * Plays a looping fitting video. Continue moves to BandAdjustmentActivity and carries the current
 * mode forward; Back just finishes.
 */
package com.cyvidor.android.screens.connectivity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import com.cyvidor.android.R
import com.cyvidor.android.ui.NuraChevronButton
import com.sprylab.android.widget.TextureVideoView

class PutOnNuraphonesActivity : VideoActivity()
{
    override val videoID: Int = R.raw.o4_put_on_your_nuraphones_front
    override val videoView: TextureVideoView get() = this.findViewById(R.id.video_view)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_put_on_nuraphones)

        // Navigation
        this.findViewById<ImageButton>(R.id.button_back).setOnClickListener { this.finish() }
        this.findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            // The paused flag is checked and then set before launching, so further taps while it
            // stays set start no extra copies of the next screen.
            if (this.paused) return@setOnClickListener
            this.paused = true

            val intent = Intent(this, BandAdjustmentActivity::class.java)
            // Passes the mode id on under EXTRA_MODE, so the next screen can read which flow it
            // belongs to (for example Guest, id 3).
            intent.putExtra(EXTRA_MODE, this.mode.id)
            this.startActivity(intent)
        }
    }
}
