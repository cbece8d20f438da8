/*
 * Intro screen that leads to RemovePackagingActivity. Its "don't own" text links to
 * NonOwnerActivity. The link is made by laying a ClickableSpan over the first range returned by
 * getLinkSpans. The text is then set again with LinkMovementMethod so that taps reach the span.
 */
package com.cyvidor.android.screens.connectivity

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.cyvidor.android.R
import com.cyvidor.android.shared.NuraActivity
import com.cyvidor.android.ui.NuraChevronButton
import com.cyvidor.android.utils.getLinkSpans

class GetComfortableActivity : NuraActivity() {
    override val darkNavigationButtons = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_comfortable)
        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            finish()
        }
        findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            val i = Intent(this, RemovePackagingActivity::class.java)
            startActivity(i)
        }

        findViewById<TextView>(R.id.textViewDontOwn).movementMethod = LinkMovementMethod.getInstance()
        // The cast throws if the layout text is not Spannable, so the string resource must carry
        // markup.
        val spannable = findViewById<TextView>(R.id.textViewDontOwn).text as Spannable
        // spans[0] below needs at least one link range; with none, the indexing fails.
        val spans = findViewById<TextView>(R.id.textViewDontOwn).getLinkSpans()

        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View?) {
                startActivity(Intent(this@GetComfortableActivity, NonOwnerActivity::class.java))
            }

            // Leaving this empty skips the default link colour and underline that ClickableSpan
            // would apply.
            override fun updateDrawState(ds: TextPaint?) {
                /* Remove automatic styling */
            }
        }, spans[0].first, spans[0].second, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        findViewById<TextView>(R.id.textViewDontOwn).text = spannable

        // Without a LinkMovementMethod, taps would not be routed to the ClickableSpan.
        findViewById<TextView>(R.id.textViewDontOwn).apply {
            isClickable = true
            movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
