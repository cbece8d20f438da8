/*
 * Shows the ear-tip fit guide step of calibration. Close asks whether to abort, and continue opens
 * the insertion run and finishes this screen. The content text's first link range gets a clickable
 * span that opens the ear-tip troubleshooting web page. Its updateDrawState is empty, so this span
 * adds no link colour or underline of its own.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.cyvidor.android.Constants
import com.cyvidor.android.R
import com.cyvidor.android.screens.WebViewActivity
import com.cyvidor.android.utils.getLinkSpans

class CalibrationFitGuideActivity : CalibrationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_fit_guide)

        findViewById<ImageButton>(R.id.button_close).setOnClickListener {
            confirmAbortCalibration()
        }

        findViewById<Button>(R.id.button_continue).setOnClickListener {
            successTransition = true
            val intent = Intent(this, CalibrationInsertionRunActivity::class.java)
            startActivity(intent)
            // Finishing removes the guide from the back stack, so pressing back in the insertion
            // run does not return here.
            finish()
        }

        val text = findViewById<TextView>(R.id.text_view_content)
        text.movementMethod = LinkMovementMethod.getInstance()

        // The cast requires the layout text to already be a Spannable; any other type throws
        // ClassCastException.
        val spannables = findViewById<TextView>(R.id.text_view_content).text as Spannable

        val links = findViewById<TextView>(R.id.text_view_content).getLinkSpans()

        // Make the first link in the content open the ear tip troubleshooting page
        spannables.setSpan(
                object: ClickableSpan() {
                    override fun onClick(textView: View?) {
                        // Set before opening the web page, so leaving for it is flagged the same
                        // way as continuing.
                        successTransition = true
                        startActivity(WebViewActivity.getInstance(
                                this@CalibrationFitGuideActivity,
                                Constants.realignEarTipsURL,
                                getString(R.string.tip_troubleshooting)))
                    }

                    // Left empty so the span does not restyle the text it covers.
                    override fun updateDrawState(ds: TextPaint?) {}
                },
                links[0].first,
                links[0].second,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        // Puts the edited spannable back and sets the movement method again, so touches on the
        // link reach the span's onClick.
        findViewById<TextView>(R.id.text_view_content).setText(spannables)
        findViewById<TextView>(R.id.text_view_content).isClickable = true
        findViewById<TextView>(R.id.text_view_content).movementMethod = LinkMovementMethod.getInstance()
    }
}
