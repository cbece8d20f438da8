/*
 * Shows an image loaded from a file path passed in the launching intent and offers several ways to
 * share it: a Facebook SDK share dialog, `ACTION_SEND` intents aimed at the Twitter or Instagram
 * app, a system chooser, or copying the text view's content to the clipboard. Each share path
 * except copying first shows a loading dialog. Results come back through `onActivityResult`, which
 * dismisses that dialog and lets the Facebook `CallbackManager` claim its own result. Any other
 * result opens `SharedActivity` with the same path and finishes this screen. A successful Facebook
 * share reaches the same screen through `callback` instead.
 */
package com.cyvidor.android.screens.sharing

import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Toast

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.cyvidor.android.R
import com.cyvidor.android.shared.NuraActivity
import kotlinx.android.synthetic.main.activity_share.*

import java.io.File

class ShareActivity : NuraActivity() {
    /**
     * Decoded from `imagePath` in `onCreate`; it is the bitmap handed to the Facebook photo share.
     */
    var image: Bitmap? = null
    /**
     * Read from `IMAGE_EXTRA`; used for the `FileProvider` share URI and passed on to
     * `SharedActivity`.
     */
    var imagePath: String? = null

    /**
     * Created in `onCreate`; `onActivityResult` dereferences it with `!!`, so results are expected
     * only after `onCreate` has run.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Holds the latest loading dialog; each share action replaces it, and `onActivityResult` and
     * `onDestroy` dismiss it.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * On success it moves to `SharedActivity` with a fade and finishes; on cancel it does nothing;
     * on error it shows an alert and stays here.
     */
    private val callback = object : FacebookCallback<Sharer.Result> {
        override fun onSuccess(result: Sharer.Result?) {
            val options = ActivityOptionsCompat.makeCustomAnimation(this@ShareActivity, android.R.anim.fade_in, android.R.anim.fade_out)
            startActivity(SharedActivity.newInstance(this@ShareActivity, imagePath!!), options.toBundle())
            finish()
        }

        override fun onCancel() {}

        override fun onError(error: FacebookException?) {
            showAlert(getString(R.string.error), getString(R.string.unable_to_share))
        }
    }

    companion object {
        /**
         * `SharedActivity` reads and writes its path under this same key.
         */
        val IMAGE_EXTRA = "image"

        fun newInstance(context: Context, imagePath: String) =
                Intent(context, ShareActivity::class.java).apply {
                    putExtra(IMAGE_EXTRA, imagePath)
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        imagePath = intent.getStringExtra(IMAGE_EXTRA)
        image = BitmapFactory.decodeFile(imagePath)

        imageProfile.setImageDrawable(BitmapDrawable(resources, image))

        callbackManager = CallbackManager.Factory.create()

        // Twitter and Instagram buttons are hidden when their package is not installed, while
        // Facebook, More and Copy are always wired.
        if (hasApp("com.twitter.android"))
            buttonTwitter.setOnClickListener {
                shareTwitter()
            }
        else
            buttonTwitter.visibility = View.GONE

        if (hasApp("com.instagram.android"))
            buttonInstagram.setOnClickListener {
                shareInstagram()
            }
        else
            buttonInstagram.visibility = View.GONE

        buttonFacebook.setOnClickListener {
            shareFacebook()
        }

        buttonMore.setOnClickListener {
            shareOther()
        }

        buttonClose.setOnClickListener {
            finish()
        }

        buttonCopy.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The text view's current text serves as both the clip label and the copied content.
            val clip = ClipData.newPlainText(textContent.text, textContent.text)
            clipboard.primaryClip = clip
            Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * `getPackageInfo` throws `NameNotFoundException` for a package that is not installed, so the
     * exception is the "not installed" answer.
     */
    private fun hasApp(appName: String) : Boolean {
        try {
            packageManager.getPackageInfo(appName, 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    private fun shareFacebook() {
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), "", true)

        val photo = SharePhoto.Builder()
                .setBitmap(image)
                .build()

        val content = SharePhotoContent.Builder()
                .addPhoto(photo)
                .setShareHashtag(ShareHashtag.Builder()
                        .setHashtag(getString(R.string.hashtag)).build())
                .build()

        val shareDialog = ShareDialog(this)
        // Registering before `show` lets `callbackManager.onActivityResult` later route the
        // dialog's result to `callback`.
        shareDialog.registerCallback(callbackManager, callback)

        // `AUTOMATIC` lets the SDK pick how the share dialog is presented.
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC)
    }

    /**
     * Builds an `ACTION_SEND` intent with PNG type, the hashtag string as text, and a content URI
     * for the image file; the authority string must match a provider declared for the app.
     */
    private fun getShareIntent() : Intent {
        return Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag))
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@ShareActivity, "com.cyvidor.android.fileprovider", File(imagePath)))
        }
    }

    private fun shareTwitter() {
        // Sends the normal share intent straight to Twitter, preferring its composer activity
        val shareIntent = getShareIntent()

        // Lists every activity that accepts this send intent, then keeps only those in the Twitter
        // package.
        val allAppsList = packageManager.queryIntentActivities(shareIntent, 0)
        val twitters = allAppsList.filter {
            it.activityInfo.packageName == "com.twitter.android"
        }

        if (!twitters.isEmpty()) {
            progressDialog = ProgressDialog.show(this, getString(R.string.loading), "", true)
            // Prefers an activity whose task affinity contains "composer", ignoring case; if, say,
            // two match and neither does, `twitters[0]` is used.
            val twitter = twitters.firstOrNull {
                it.activityInfo.taskAffinity.contains("composer", true)
            } ?: twitters[0]

            shareIntent.setClassName(twitter.activityInfo.packageName, twitter.activityInfo.name)
            // All intent-based paths use request code 99; `onActivityResult` does not check the
            // code.
            startActivityForResult(shareIntent, 99)
        } else {
            showAlert(getString(R.string.error), getString(R.string.unable_to_share))
        }
    }

    private fun shareInstagram() {
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), "", true)
        val shareIntent = getShareIntent()

        val allAppsList = packageManager.queryIntentActivities(shareIntent, 0)
        // The first Instagram activity that accepts the intent gets it as an explicit target, and
        // the loop stops there.
        for (app in allAppsList) {
            if (app.activityInfo.packageName == "com.instagram.android") {
                shareIntent.setClassName(app.activityInfo.packageName, app.activityInfo.name)
                startActivityForResult(shareIntent, 99)
                break
            }
        }
    }

    private fun shareOther() {
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), "", true)
        val shareIntent = Intent.createChooser(getShareIntent(), "Share Hearing Profile")
        startActivityForResult(shareIntent, 99)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Dismisses the dialog first, then lets `callbackManager` return true for results from the
        // Facebook SDK so `callback` handles them. Every other request or result code opens
        // `SharedActivity` and finishes.
        progressDialog?.dismiss()
        if (callbackManager!!.onActivityResult(requestCode, resultCode, data)) {
            return
        }

        startActivity(SharedActivity.newInstance(this, imagePath!!))
        finish()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a dialog from outliving its activity window.
        progressDialog?.dismiss()
    }
}
