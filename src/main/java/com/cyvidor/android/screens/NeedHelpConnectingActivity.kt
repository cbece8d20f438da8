/*
 * Help screen that shows a string resource with Constants.unableToConnectURL filled in. The text
 * is rendered as HTML with clickable links, and the back button closes the screen.
 */
package com.cyvidor.android.screens

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import com.cyvidor.android.Constants
import com.cyvidor.android.R
import com.cyvidor.android.shared.NuraActivity
import kotlinx.android.synthetic.main.activity_need_help_connecting.*

class NeedHelpConnectingActivity: NuraActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_need_help_connecting)

        button_back.setOnClickListener { finish() }

        val message = getString(R.string.need_help_conntecting,Constants.unableToConnectURL)
        // API 24 and later need the overload that takes a mode flag; older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text_view_content.text = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
        } else {
            text_view_content.text = Html.fromHtml(message)
        }
        // Without LinkMovementMethod, links in the rendered HTML would show but not respond to
        // taps.
        text_view_content.movementMethod = LinkMovementMethod.getInstance()
    }

}
