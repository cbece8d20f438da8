/*
 * Shows a boot error message passed in the launching intent. Its Continue button starts
 * BootActivity again and finishes this screen.
 */
package com.cyvidor.android.screens

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.cyvidor.android.R
import com.cyvidor.android.shared.NuraActivity

class BootErrorActivity: NuraActivity() {
    companion object {
        val EXTRA_ERROR_MESSAGE = "error_message"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boot_error)

        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen bounds, for example
        // under the system bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        // getStringExtra returns null when the extra is absent, and setting null text leaves the
        // view empty.
        val errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE)

        val errorTextView = findViewById<TextView>(R.id.text_view_error_message)
        errorTextView.text = errorMessage

        findViewById<Button>(R.id.button_continue).setOnClickListener {
            val i = Intent(this, BootActivity::class.java)
            startActivity(i)
            finish()
        }
    }
}
