/*
 * Collects the profile details a signed-in user must finish before entering the app: first and
 * last name, age, gender, marketing opt-in and legal consents. onCreate prefills the form from
 * stored user data and wires every input to checkForm, which enables the create-account button
 * only when names, gender and all legal ticks are present. submitProfile validates again,
 * including age, then sends the profile through UserAPI.update behind a progress dialog. Back
 * navigation is routed through a logout confirmation instead of closing the screen.
 */
package com.cyvidor.android.screens

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.view.View
import com.cyvidor.android.R
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.api.endpoints.AuthenticationAPI
import com.cyvidor.android.api.endpoints.UserAPI
import com.cyvidor.android.ui.NuraLegalView
import com.cyvidor.android.ui.NuraSpinnerAdapter
import java.util.Calendar

class RegisterProfileActivity : AuthenticationActivity() {

    /**
     * Localized gender labels in spinner order; submitProfile looks the chosen label up here to
     * get its index.
     */
    private lateinit var genders: MutableList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_register_profile)

        findViewById<ImageButton>(R.id.button_back).setOnClickListener { logout() }

        // Without stored user data, setup stops here, so the form fields get no listeners and the
        // create button never calls submitProfile.
        val userData = NuraPreferences.userData ?: return

        userData.firstName?.let { findViewById<EditText>(R.id.edit_text_first_name).setText(it) }
        userData.lastName?.let { findViewById<EditText>(R.id.edit_text_last_name).setText(it) }

        findViewById<NuraLegalView>(R.id.legal_view).inEU = userData.inEU
        val signupCheckbox = findViewById<CheckBox>(R.id.signup_checkbox)
        // Pre-ticked if either the account's default asks for it or the user already consented.
        signupCheckbox.isChecked = userData.pretickMarketing || userData.marketingConsent

        genders = UserAPI.Gender.humanReadableOptions.map { getString(it) }.toMutableList()
        findViewById<Spinner>(R.id.spinner_gender).adapter = NuraSpinnerAdapter(
                this, android.R.layout.simple_dropdown_item_1line, genders, getString(R.string.gender))

        findViewById<Spinner>(R.id.spinner_gender).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                checkForm()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        findViewById<Button>(R.id.button_create_account).setOnClickListener { submitProfile() }

        findViewById<NuraLegalView>(R.id.legal_view).listener = object : NuraLegalView.Listener {
            override fun updated() {
                checkForm()
            }

            override fun emailClicked() {
            }

            override fun inAppClicked() {
            }
        }

        findViewById<Spinner>(R.id.spinner_gender).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                checkForm()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        findViewById<EditText>(R.id.edit_text_first_name).addTextChangedListener(HintListener(this, findViewById(R.id.edit_text_first_name))
        {
            checkForm()
        })


        findViewById<EditText>(R.id.edit_text_last_name).addTextChangedListener(HintListener(this, findViewById(R.id.edit_text_last_name))
        {
            checkForm()
        })


        findViewById<EditText>(R.id.edit_text_age).addTextChangedListener(HintListener(this, findViewById(R.id.edit_text_age))
        {
            checkForm()
        })

    }

    private fun checkForm() {
        // Position 0 counts as no choice, so a fresh spinner keeps the button disabled. Age is not
        // checked here; it is only checked in submitProfile.
        findViewById<Button>(R.id.button_create_account).isEnabled =
            findViewById<EditText>(R.id.edit_text_first_name).text.trim().isNotEmpty()
                    && findViewById<EditText>(R.id.edit_text_last_name).text.trim().isNotEmpty()
                    && findViewById<Spinner>(R.id.spinner_gender).selectedItemPosition != 0
                    && findViewById<NuraLegalView>(R.id.legal_view).allTicked
    }

    private fun submitProfile() {
        // Reachable only after onCreate found user data, since that is what wires the create
        // button.
        val userData = NuraPreferences.userData!!

        val firstName = findViewById<EditText>(R.id.edit_text_first_name).text.toString().trim()
        val lastName = findViewById<EditText>(R.id.edit_text_last_name).text.toString().trim()

        if (firstName.isEmpty()) {
            showAlert(getString(R.string.error), getString(R.string.enter_name))
            return
        }

        if (lastName.isEmpty()) {
            showAlert(getString(R.string.error), getString(R.string.enter_last))
            return
        }

        val age: Int
        try {
            // Blank or non-numeric input such as "" or "abc" throws and shows the enter-age alert.
            // A value like "-5" parses and is left to the minimum-age check.
            age = findViewById<EditText>(R.id.edit_text_age).text.toString().trim().toInt()
        } catch (e: NumberFormatException) {
            showAlert(getString(R.string.error), getString(R.string.enter_age))
            return
        }

        // With minAge 18, an entry of "17" stops here and the alert names 18.
        if (age < userData.minAge) {
            showAlert(getString(R.string.error), getString(R.string.min_age, userData.minAge))
            return
        }

        // Repeats the checkForm rule because consents are sent with the request below.
        if (!findViewById<NuraLegalView>(R.id.legal_view).allTicked) {
            showAlert(getString(R.string.error), getString(R.string.agree_to_terms))
            return
        }

        val dialog = ProgressDialog.show(this, getString(R.string.loading), null, true)

        val dob = Calendar.getInstance()
        // Birth date is today minus age years. For age 30 this is the same day and month thirty
        // years earlier. Only the year field changes.
        dob.roll(Calendar.YEAR, -age)

        val genderOptions = UserAPI.Gender.humanReadableOptions
        // The spinner's first entry is the placeholder, so shift the index back by one
        val gender = genderOptions[genders.indexOf(findViewById<Spinner>(R.id.spinner_gender).selectedItem.toString()) - 1]

        UserAPI.update(
                firstName,
                lastName,
                dob,
                UserAPI.Gender.genderKeyOf(gender),
                findViewById<CheckBox>(R.id.signup_checkbox).isChecked,
                findViewById<NuraLegalView>(R.id.legal_view).getConsents(),
                { _ ->
                    dialog.dismiss()
                    // The dialog is dismissed before handing off to the logged-in flow, so it
                    // never outlives the request.
                    handleLoggedIn()
                },
                { apiException ->
                    dialog.dismiss()
                    // Server error messages are joined with ". " into one line. With no error
                    // list, the exception's own text is shown.
                    showAlert(getString(R.string.error),
                            apiException.errorResponse?.errors?.joinToString(". ") ?: apiException.toString())
                })
    }

    override fun onBackPressed() {
        // Back never finishes this screen directly; it always asks for logout confirmation.
        logout()
    }

    private fun logout() {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.log_out))
                .setMessage(getString(R.string.confirm_log_out))
                .setPositiveButton(getString(R.string.log_out)) { _, _ ->
                    AuthenticationAPI.logout(this)
                    // Logging out restarts at the landing screen. finishAffinity then clears this
                    // task's stack so Back cannot return to the form. Cancel leaves everything as
                    // it was.
                    startActivity(Intent(this, LandingActivity::class.java))
                    finishAffinity()
                }
                .setNegativeButton(getString(R.string._cancel)) { _, _ ->
                }
                .create().show()
    }
}
