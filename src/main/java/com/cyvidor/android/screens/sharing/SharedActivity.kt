/*
 * Confirmation screen shown after sharing. It shows the same image from the path extra and passes
 * the layout's text with the hashtag to `makeSectionOfTextBold`. It also offers buttons that
 * reopen hashtag pages on Instagram, Facebook and Twitter. "Share" returns to `ShareActivity` and
 * "Refer" goes to `ReferralHomeActivity`; both finish this screen. The hashtag buttons leave it in
 * place behind the viewer.
 */
package com.cyvidor.android.screens.sharing

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.screens.referral.ReferralHomeActivity
import com.cyvidor.android.shared.NuraActivity
import kotlinx.android.synthetic.main.activity_shared.*

class SharedActivity : NuraActivity() {
    var image: Bitmap? = null
    // Read with `ShareActivity.IMAGE_EXTRA`, the key both screens use.
    var imagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shared)

        imagePath = intent.getStringExtra(ShareActivity.IMAGE_EXTRA)
        image = BitmapFactory.decodeFile(imagePath)

        profileImage.setImageDrawable(BitmapDrawable(resources, image))

        textContent.text = makeSectionOfTextBold(textContent.text.toString(), "#whatsyoursound")
        // Only a discount of exactly 0 hides the referral button; with null `userData` the
        // comparison is false, so the button is shown and wired.
        if (NuraPreferences.userData?.referralsDiscount == 0) {
            buttonRefer.visibility = View.GONE
        } else {
            buttonRefer.setOnClickListener {
                pressedRefer()
            }
        }

        buttonShare.setOnClickListener {
            pressedShare()
        }

        buttonInstagram.setOnClickListener {
            pressedInstagram()
        }

        buttonFacebook.setOnClickListener {
            pressedFacebook()
        }

        buttonTwitter.setOnClickListener {
            pressedTwitter()
        }

        buttonClose.setOnClickListener {
            finish()
        }
    }

    // Reopens the share screen with the same path and finishes this one, so the two do not stack.
    private fun pressedShare() {
        startActivity(ShareActivity.newInstance(this, imagePath!!))
        finish()
    }

    private fun pressedRefer() {
        startActivity(Intent(this, ReferralHomeActivity::class.java))
        finish()
    }

    // A missing package makes `getPackageInfo` throw, which maps to false.
    private fun hasApp(appName: String) : Boolean {
        try {
            packageManager.getPackageInfo(appName, 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    // Setting the package limits the view intent to the installed app; otherwise any handler of
    // the URL, such as a browser, can open it.
    private fun pressedInstagram() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/explore/tags/whatsyoursound/"))
        if (hasApp("com.instagram.android")) {
            intent.`package` = "com.instagram.android"
        }
        startActivity(intent)
    }

    private fun pressedFacebook() {
        // `%23` is the percent-encoded `#`, so the search is for the hashtag; no package is set
        // here.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/search/?q=%23whatsyoursound"))
        startActivity(intent)
    }

    private fun pressedTwitter() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/whatsyoursound"))
        if (hasApp("com.twitter.android")) {
            intent.`package` = "com.twitter.android"
        }
        startActivity(intent)
    }

    companion object {
        /**
         * Uses `ShareActivity`'s key so `onCreate` finds the path.
         */
        fun newInstance(context: Context, imagePath: String) =
                Intent(context, SharedActivity::class.java).apply {
                    putExtra(ShareActivity.IMAGE_EXTRA, imagePath)
                }
    }
}
