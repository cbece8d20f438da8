/*
 * Shows an about screen that plays a bundled intro video once, then fades it out to reveal a
 * background image and about text. onCreate sets up the toolbar and a website button; onStart
 * reloads and starts the video each time the screen becomes visible, and its completion listener
 * calls revealAboutContent.
 */
package com.cyvidor.android.screens.menu

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.cyvidor.android.Constants
import com.cyvidor.android.R
import com.cyvidor.android.screens.WebViewActivity
import com.sprylab.android.widget.TextureVideoView
import com.yqritc.scalablevideoview.ScalableType
import com.yqritc.scalablevideoview.setScalableType

class AboutNuraphonesActivity : BaseSettingsActivity()
{
    val videoID = R.raw.intro

    /**
     * Looked up on each access rather than cached, so it can only be read after setContentView in
     * onCreate.
     */
    val videoView: TextureVideoView
        get() = findViewById(R.id.video_view)

    var cropType: ScalableType = ScalableType.CENTER_CROP

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_nuraphones)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setTitle(getString(R.string.about_your_nuraphones))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.button_website).setOnClickListener {
            startActivity(WebViewActivity.getInstance(this, Constants.websiteURL, getString(R.string.about_your_nuraphones)))
        }
    }

    override fun onStart()
    {
        super.onStart()
        // Builds an android.resource URI from the package name and raw resource id, so the video
        // plays from the app's own resources.
        val videoUri = "android.resource://" + packageName + "/" + videoID
        videoView.setVideoURI(Uri.parse(videoUri))
        videoView.setOnPreparedListener { it.isLooping = false }
        videoView.setShouldRequestAudioFocus(false)
        videoView.setScalableType(cropType)
        videoView.start()
        videoView.setOnCompletionListener {
            it.isLooping = false
            revealAboutContent()
        }
    }

    // Fades the video out and reveals the background image and the about text
    private fun revealAboutContent()
    {
        videoView.animate().alpha(0f).setDuration(500)
        // The image stops at 0.2 alpha, so it stays dimmed behind the text that fades to full
        // opacity.
        findViewById<ImageView>(R.id.image_bg).animate().alpha(0.2f).setDuration(500)
        findViewById<TextView>(R.id.about_content).animate().alpha(1f).setDuration(500)
    }
}
