/*
 * Shows a connection error passed in under EXTRA_ERROR_MESSAGE and offers three choices: retry,
 * open Bluetooth settings or get help. Retry starts ConnectingActivity and finishes this screen,
 * so the failure page does not sit under the new attempt. The settings and help buttons leave this
 * screen on the back stack.
 */
package com.cyvidor.android.screens.connectivity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings.ACTION_BLUETOOTH_SETTINGS
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.cyvidor.android.R
import com.cyvidor.android.screens.ConnectingActivity
import com.cyvidor.android.screens.NeedHelpConnectingActivity
import com.cyvidor.android.shared.NuraActivity

class FailedToConnectActivity : NuraActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_failed_to_connect)

        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the status and navigation bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        // getStringExtra gives null when the extra is missing, and the TextView then shows empty
        // text.
        val errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE)
        findViewById<TextView>(R.id.text_view_error_message).text = errorMessage

        findViewById<Button>(R.id.button_continue).setOnClickListener {
            val intent = Intent(this, ConnectingActivity::class.java)
            startActivity(intent)
            // finish() after startActivity removes this screen, so Back from the retry does not
            // return to the error.
            finish()
        }

        findViewById<Button>(R.id.button_bluetooth).setOnClickListener {
            val intent = Intent()
            intent.action = ACTION_BLUETOOTH_SETTINGS
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            startActivity(intent)
        }

        findViewById<Button>(R.id.button_need_help).setOnClickListener {
            val intent = Intent(this, NeedHelpConnectingActivity::class.java)
            startActivity(intent)
        }
    }

companion object {
    /**
     * Callers must put the message under this key for it to appear.
     */
    val EXTRA_ERROR_MESSAGE = "error_message"
}

}
