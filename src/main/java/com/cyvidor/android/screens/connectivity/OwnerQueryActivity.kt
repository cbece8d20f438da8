/*
 * Welcomes the signed-in user and offers two ways on: Continue opens GetComfortableActivity, and
 * Back opens a log-out confirmation instead of going back. Confirming logs out, opens
 * LandingActivity and clears this task's activities, so leaving this screen backwards ends the
 * session.
 */
package com.cyvidor.android.screens.connectivity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.api.endpoints.AuthenticationAPI
import com.cyvidor.android.screens.LandingActivity
import com.cyvidor.android.shared.NuraActivity

class OwnerQueryActivity : NuraActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_owner_query)

        val firstName = NuraPreferences.userData?.firstName

        // Greeting
        val heading = findViewById<TextView>(R.id.text_view_heading)
        // A null userData or a null first name both fall back to the plain welcome string;
        // otherwise the name fills the welcome_name format.
        if (firstName == null)
            heading.text = getString(R.string.welcome)
        else
            heading.text = getString(R.string.welcome_name, firstName)

        // Navigation
        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            // Show the log out dialog
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.log_out))
                    .setMessage(getString(R.string.log_out_confirm))
                    .setPositiveButton(getString(R.string.log_out)) { dialog, id ->
                        AuthenticationAPI.logout(this)
                        val intent = Intent(this, LandingActivity::class.java)
                        startActivity(intent)
                        // Finishes this activity and those below it in the task with the same
                        // affinity, so Back from the landing screen cannot return into the
                        // signed-in screens.
                        finishAffinity()
                    }
                    .setNegativeButton(getString(R.string._cancel)) { dialog, id -> }
                    .create()
                    .show()
        }

        // Continue
        findViewById<Button>(R.id.button_continue).setOnClickListener {
            val intent = Intent(this, GetComfortableActivity::class.java)
            startActivity(intent)
        }
    }
}
