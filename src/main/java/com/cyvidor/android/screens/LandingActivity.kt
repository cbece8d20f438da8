package com.cyvidor.android.screens

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.cyvidor.android.R
import com.cyvidor.android.shared.NuraActivity
import com.sprylab.android.widget.TextureVideoView
import com.yqritc.scalablevideoview.ScalableType
import com.yqritc.scalablevideoview.setScalableType
import kotlinx.android.synthetic.main.activity_landing.*

class LandingActivity : NuraActivity()
{
    override val darkNavigationButtons = false
    val videoID = R.raw.intro

    // This looks the view up again on each access.
    val videoView: TextureVideoView
        get() {
            return findViewById<View>(R.id.video_view) as TextureVideoView
        }

    /*
        onCreate()
        ----------

        Purpose:
            * get the activity rendered.
            * configure the view.
            * configure the buttons.
     */

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)

        // This lets the window extend beyond the screen edges and system bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        val btnSignup = findViewById<View>(R.id.button_register) as Button
        btnSignup.setOnClickListener { showLoginScreen(true) }

        button_login.setOnClickListener { showLoginScreen(false) }

        this.repositionBottomView(button_login)

        // Set the videoview file.
        val path = "android.resource://" + this.packageName + "/" + this.videoID
        videoView.setVideoURI(Uri.parse(path))

        // Audio focus is not requested, so other audio keeps playing during the intro.
        videoView
            .setShouldRequestAudioFocus(false)

        videoView
            .setScalableType(ScalableType.CENTER_CROP)

        videoView
            .start()
    }

    override fun onStart() {
        super.onStart()

        // Looping must stay off, or completion never fires and showCallToAction() never runs.
        videoView
            .setOnPreparedListener { mediaPlayer -> mediaPlayer.isLooping = false }

        // The buttons and message cycle start only after the intro finishes, because looping is
        // turned off and the completion callback is the only caller of showCallToAction().
        videoView.setOnCompletionListener({mediaPlayer ->
            mediaPlayer.isLooping = false
            showCallToAction()
        })
    }

    private val DURATION: Long = 500


    private fun showCallToAction(    )
    {

        // Show the login and register buttons.
        val loginButton = findViewById<View>(R.id.button_login) as Button
        loginButton.visibility = View.VISIBLE
        val registerButton = findViewById<View>(R.id.button_register) as Button
        registerButton.visibility = View.VISIBLE


        // Animate the video out of view.
        videoView.animate()
            .alpha(0f)
            .setDuration(DURATION)

        // Animate the photo into view.

        val image = findViewById<ImageView>(R.id.image_bg)
        // The photo rises to 0.2 alpha only, staying dimmed behind the text.
        image.animate()
            .alpha(0.2f)
            .setDuration(DURATION)

        // Animate the call to action into view.
        val login = findViewById<Button>(R.id.button_login)
        login.animate()
            .alpha(1f)
            .setDuration(DURATION)

        val register = findViewById<Button>(R.id.button_register)
        register.animate()
            .alpha(1f)
            .setDuration(DURATION)

        val textBox = findViewById<ConstraintLayout>(R.id.box_text)
        // This starts an endless cycle: out1, in2, out2, in3, out3, in1, then out1 again. The
        // first hold shows whatever text the layout holds, because in1() is not run first.
        textBox.animate()
            .alpha(1f)
            .setDuration(DURATION)
            .withEndAction { runAnimationDelayed({ out1() }, DELAY) }

    }

    internal val DELAY: Long = 3500

    // Each message fades in for DURATION, holds for DELAY and fades out for DURATION: 500 + 3500 +
    // 500 = 4500 ms, so three messages take 13500 ms. A step that falls due once the screen is
    // destroyed is dropped, which ends the cycle.
    internal fun runAnimationDelayed(animation: () -> Unit, delay: Long) {
        Handler(Looper.getMainLooper())
            .postDelayed({
                if (!isDestroyed) animation()
            }, delay)
    }

    // The text is swapped while the view is fully faded out by out3(), so the change is never seen
    // mid-fade.
    private fun in1() {

        // Change the text.

        (findViewById<View>(R.id.text_message) as TextView)
            .text = getString(R.string.connect_your_nuraphones)

        // Fade the One and the Text into view.

        val image1 = findViewById<ImageView>(R.id.image_1_on)
        image1.animate()
            .alpha(1f)
            .setDuration(DURATION)

        val textMessage = findViewById<TextView>(R.id.text_message)
        textMessage.animate()
            .alpha(1f)
            .setDuration(DURATION)
            .withEndAction { runAnimationDelayed({ out1() }, DELAY) }

    }

    internal fun out1() {

        // Fade the One and the Text out of view.

        val image1 = findViewById<ImageView>(R.id.image_1_on)
        image1.animate()
            .alpha(0f)
            .setDuration(DURATION)

        val textMessage = findViewById<TextView>(R.id.text_message)
        textMessage.animate()
            .alpha(0f)
            .setDuration(DURATION)
            .withEndAction { in2() }
    }


    private fun in2() {

        // Change the text.

        (findViewById<View>(R.id.text_message) as TextView)
            .text = getString(R.string.create_your_profile)

        // Fade the Two and the Text into view.

        val image2 = findViewById<ImageView>(R.id.image_2_on)
        image2.animate()
            .alpha(1f)
            .setDuration(DURATION)

        val textMessage = findViewById<TextView>(R.id.text_message)
        textMessage.animate()
            .alpha(1f)
            .setDuration(DURATION)
            .withEndAction { runAnimationDelayed({ out2() }, DELAY) }


    }

    internal fun out2() {

        // Fade the Two and the Text out of view.

        val image2 = findViewById<ImageView>(R.id.image_2_on)
        image2.animate()
            .alpha(0f)
            .setDuration(DURATION)

        val textMessage = findViewById<TextView>(R.id.text_message)
        textMessage.animate()
            .alpha(0f)
            .setDuration(DURATION)
            .withEndAction { in3() }

    }

    private fun in3() {

        // Change the text.

        (findViewById<View>(R.id.text_message) as TextView)
            .text = getString(R.string.discover_your_sound)

        // Fade the Three and the Text into view.

        val image3 = findViewById<ImageView>(R.id.image_3_on)
        image3.animate()
            .alpha(1f)
            .setDuration(DURATION)

        val textMessage = findViewById<TextView>(R.id.text_message)
        textMessage.animate()
            .alpha(1f)
            .setDuration(DURATION)
            .withEndAction { runAnimationDelayed({ out3() }, DELAY) }


    }

    internal fun out3() {

        // Fade the Three and the Text out of view.

        val image3 = findViewById<ImageView>(R.id.image_3_on)
        image3.animate()
            .alpha(0f)
            .setDuration(DURATION)

        val textMessage = findViewById<TextView>(R.id.text_message)
        textMessage.animate()
            .alpha(0f)
            .setDuration(DURATION)
            .withEndAction { in1() }

    }

    // The sign-up button passes true here and the login button passes false.
    private fun showLoginScreen(registration: Boolean)
    {
        val intent = Intent(this, LoginEnterEmailActivity::class.java)
        intent.putExtra(LoginEnterEmailActivity.IS_REGISTRATION_EXTRA, registration)
        startActivity(intent)
    }


}
