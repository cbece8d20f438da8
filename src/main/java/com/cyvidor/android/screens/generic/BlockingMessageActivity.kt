/*
 * Fills one text view from the message extra and sets no listeners.
 */
package com.cyvidor.android.screens.generic

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.cyvidor.android.R

/**
 * Shows the server's message and offers no way on: the callers clear the task below it, so back
 * leaves the app.
 */
class BlockingMessageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocking_message)
        // With no extra, getStringExtra gives null, which TextView shows as empty text.
        findViewById<TextView>(R.id.text_view_message).text = intent.getStringExtra(EXTRA_MESSAGE)
    }

    companion object {
        /**
         * NonBlockingMessageActivity reads the same key.
         */
        const val EXTRA_MESSAGE = "message"
    }
}
