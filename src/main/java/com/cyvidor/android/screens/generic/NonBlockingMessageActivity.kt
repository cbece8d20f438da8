/*
 * Shows the message extra in a text view and closes when the dismiss button is tapped.
 */
package com.cyvidor.android.screens.generic

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.TextView
import com.cyvidor.android.R

/**
 * Shows the server's message (BlockingMessageActivity.EXTRA_MESSAGE) until dismissed, then
 * returns to the caller.
 */
class NonBlockingMessageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_non_blocking_message)
        // It uses BlockingMessageActivity's key, so callers fill both screens the same way; a
        // missing extra shows as empty text.
        findViewById<TextView>(R.id.text_view_message).text = intent.getStringExtra(BlockingMessageActivity.EXTRA_MESSAGE)
        // No result is set, so a caller waiting for one gets RESULT_CANCELED.
        findViewById<Button>(R.id.button_dismiss).setOnClickListener { finish() }
    }
}
