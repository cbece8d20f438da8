/*
 * Screen for people who do not own the headphones. Back closes it, and the website button opens
 * Constants.websiteURL in WebViewActivity under the about-your-nuraphones title. The window may
 * lay out under the system bars.
 */
package com.cyvidor.android.screens.connectivity

import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import com.cyvidor.android.Constants
import com.cyvidor.android.R
import com.cyvidor.android.screens.WebViewActivity
import com.cyvidor.android.shared.NuraActivity

class NonOwnerActivity : NuraActivity() {
    override val darkNavigationButtons = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_non_owner)

        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.button_visit_website).setOnClickListener {
            val websiteURL = Constants.websiteURL
            val title = getString(R.string.about_your_nuraphones)
            // getInstance builds the intent from this context, the URL and the title, and
            // startActivity then launches it.
            startActivity(WebViewActivity.getInstance(this, websiteURL, title))

        }
    }
}
