/*
 * Shows a welcome-back screen for the stored user and, on continue, sends their profile back
 * through UserAPI.update before finishing login. Non-EU users get the legal view and its divider
 * hidden and continue enabled at once. EU users must tick every item in the legal view, whose
 * listener enables continue. The click shows a blocking dialog that both the success and failure
 * callbacks dismiss.
 */
package com.cyvidor.android.screens

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.api.endpoints.UserAPI
import com.cyvidor.android.ui.NuraChevronButton
import com.cyvidor.android.ui.NuraLegalView

class ReturningEUActivity: AuthenticationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_returning_eu)

        // The `!!` throws if no user data is stored, so this screen must only be opened after
        // login has saved it.
        val userData = NuraPreferences.userData!!

        //hide consents if not in eu
        if(!userData.inEU){
            findViewById<NuraLegalView>(R.id.legal_view).visibility = View.GONE
            findViewById<View>(R.id.divider2).visibility = View.GONE
            // Non-EU users have no consents to tick, so continue is enabled here instead of by the
            // legal view listener.
            findViewById<NuraChevronButton>(R.id.button_continue).isEnabled = true

            (findViewById<TextView>(R.id.welcome_back_text)).setText(R.string.welcome_back_text_noneu)
        }

        (findViewById<CheckBox>(R.id.signup_checkbox)).isChecked = userData.marketingConsent || userData.pretickMarketing
        (findViewById<TextView>(R.id.welcome_back_title)).text = getString(R.string.welcome_back, userData.firstName)

        (findViewById<NuraLegalView>(R.id.legal_view)).listener = (object: NuraLegalView.Listener{
            // Runs on each change in the legal view; continue is enabled only while every item is
            // ticked.
            override fun updated() {
                findViewById<NuraChevronButton>(R.id.button_continue).isEnabled = findViewById<NuraLegalView>(R.id.legal_view).allTicked
            }

            override fun emailClicked() { }
            override fun inAppClicked() { }
        })

        (findViewById<NuraChevronButton>(R.id.button_continue)).setOnClickListener {
            val progress = ProgressDialog.show(this, getString(R.string.loading), null, true)

            // The name `!!` calls throw before any request if either name is unset. Consents are
            // sent only for EU users and are null otherwise, matching the hidden legal view.
            UserAPI.update(
                    userData.firstName!!,
                    userData.lastName!!,
                    userData.dob,
                    null,
                    findViewById<CheckBox>(R.id.signup_checkbox).isChecked,
                    if(userData.inEU) findViewById<NuraLegalView>(R.id.legal_view).getConsents() else null,
                    {
                        progress.dismiss()

                        handleLoggedIn()
                    },
                    {
                        progress.dismiss()

                        // Joins the server's error messages with ". ", or falls back to the
                        // exception's string when the response has none.
                        showAlert(getString(R.string.error), it.errorResponse?.errors?.joinToString(". ") ?: it.toString())
                    }
            )
        }
    }
}
