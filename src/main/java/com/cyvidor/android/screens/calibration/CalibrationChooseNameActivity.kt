/*
 * Collects a profile name, and for guest calibrations also an age and legal consents, then sends
 * the user to the next calibration screen. Text listeners keep the continue button in step with
 * valid(). The continue button and the age field's editor action both lead into nameChosen(),
 * which writes into device.scratch and picks the next screen: the EU consent screen for guests in
 * the EU, otherwise the readiness screen. A shared paused flag keeps nameChosen() and the language
 * popup from acting twice. onResume resets the scratch state when the device has no current
 * profile, and may offer a language change.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.screens.AuthenticationActivity
import com.cyvidor.android.screens.menu.FirmwareUpdatingActivity
import com.cyvidor.android.screens.menu.LanguageUpdatingActivity
import com.cyvidor.android.screens.popup.LanguagePopupView
import com.cyvidor.android.ui.NuraChevronButton
import com.cyvidor.android.ui.NuraLegalView
import com.cyvidor.android.utils.Languages

class CalibrationChooseNameActivity : CalibrationActivity() {
    override var shouldAbort = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_name)

        // header
        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            successTransition = true
            finish()
        }

        // content
        val device = device ?: return
        // If the device or stored user data is absent, onCreate stops here, and only the back
        // button has a listener.
        val userData = NuraPreferences.userData ?: return

        if (device.scratch.guestCalibration) {
            findViewById<EditText>(R.id.edit_text_age).visibility = View.VISIBLE

            // Guests outside the EU tick consents on this screen; EU guests give theirs on the EU
            // screen that nameChosen opens, so the view is hidden for them.
            findViewById<NuraLegalView>(R.id.legal_view).visibility = if (userData.inEU) View.GONE else View.VISIBLE
        }

        // Each edit in either field re-runs valid() to enable or disable continue.
        findViewById<EditText>(R.id.edit_text_name).addTextChangedListener(AuthenticationActivity.HintListener(this, findViewById(R.id.edit_text_name)) {
            findViewById<NuraChevronButton>(R.id.button_continue).isEnabled = valid()
        })
        findViewById<EditText>(R.id.edit_text_age).addTextChangedListener(AuthenticationActivity.HintListener(this, findViewById(R.id.edit_text_age)) {
            findViewById<NuraChevronButton>(R.id.button_continue).isEnabled = valid()
        })

        // the enter key and the done action submit only once both fields are filled
        findViewById<EditText>(R.id.edit_text_age).setOnEditorActionListener { _, actionId, event ->
            if ((event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) &&
                    findViewById<EditText>(R.id.edit_text_name).text.trim().isNotEmpty() &&
                    findViewById<EditText>(R.id.edit_text_age).text.trim().isNotEmpty()) {
                nameChosen()
            }

            // Returning false leaves the event unconsumed, so the system's default handling of the
            // key or action still runs.
            return@setOnEditorActionListener false
        }

        findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            nameChosen()
        }
    }

    /**
     * Requires a non-blank name, and for guest calibrations a non-blank age as well; for example,
     * a guest with name "Ann" and an empty age gets false. Missing device or user data also gives
     * false.
     */
    private fun valid(): Boolean {
        val device = device ?: return false
        NuraPreferences.userData ?: return false

        var v = findViewById<EditText>(R.id.edit_text_name).text.trim().isNotEmpty()
        if (device.scratch.guestCalibration) {
            v = v && findViewById<EditText>(R.id.edit_text_age).text.trim().isNotEmpty()
        }

        return v
    }

    private fun nameChosen() {
        val device = device ?: return
        val userData = NuraPreferences.userData ?: return

        // paused acts as a re-entry guard: it is set before any work, each error branch below
        // clears it so the user can correct the input and retry, and the successful branches leave
        // it set.
        if (paused)
            return

        paused = true

        device.scratch.nameToWrite = findViewById<EditText>(R.id.edit_text_name).text.trim().toString()

        // An empty name is caught here too, whichever control submitted.
        if (device.scratch.nameToWrite.isNullOrEmpty()) {
            showAlert(getString(R.string.error), getString(R.string.enter_profile_name))
            paused = false
        } else if (device.scratch.guestCalibration) {
            // The age text is trimmed before parsing, so " 15 " is read as 15.
            device.scratch.guestAge = findViewById<EditText>(R.id.edit_text_age).text.trim().toString().toInt()

            // Example: with minAge 16 and an entered age of 15, the alert is shown and no screen
            // is opened, although the name and age were already written to scratch.
            if (device.scratch.guestAge!! < userData.minAge) {
                showAlert(getString(R.string.error), getString(R.string.min_age_cyvidor, userData.minAge))
                paused = false
                return
            }

            if (userData.inEU) {
                val i = Intent(this, CalibrationEUActivity::class.java)
                successTransition = true
                startActivity(i)
            } else {
                // Every box in the legal view must be ticked before its consents are copied into
                // scratch.
                if (!findViewById<NuraLegalView>(R.id.legal_view).allTicked) {
                    showAlert(getString(R.string.error), getString(R.string.agree_to_all_terms))
                    paused = false
                    return
                }

                device.scratch.guestConsents = findViewById<NuraLegalView>(R.id.legal_view).getConsents()

                val i = Intent(this, CalibrationAreYouReadyActivity::class.java)
                successTransition = true
                startActivity(i)
            }
        } else {
            val i = Intent(this, CalibrationAreYouReadyActivity::class.java)
            successTransition = true
            startActivity(i)
        }
    }

    override fun onResume() {
        super.onResume()

        val device = device ?: return

        // With no current profile, the scratch state is reset and slot 0 is chosen as the profile
        // to write; this happens on every resume.
        if (device.currentProfileID == null) {
            // need to pick profile to write
            device.resetScratch()
            device.scratch.profileToWrite = 0

            // hasG2 is true exactly when there is no firmware upgrade info, and it decides which
            // screen the popup's delegate opens.
            val hasG2 = device.firmwareUpgradeInfo == null
            val nextLanguage = Languages.getPhoneLanguageIfAvailable(this, device, !hasG2)

            // The popup appears only when a phone language is available and differs from the
            // device's current language.
            if (nextLanguage != null && nextLanguage != device.currentLanguage) {
                LanguagePopupView().apply {
                    fromLanguage = device.currentLanguage
                    toLanguage = nextLanguage
                    this.hasG2 = hasG2
                    delegate = setDelegate@{
                        // The delegate shares the paused guard with nameChosen, so confirming the
                        // popup blocks further submissions from this screen.
                        if (paused)
                            return@setDelegate

                        paused = true
                        successTransition = true

                        val intent = if (hasG2) {
                            LanguageUpdatingActivity.newInstance(this@CalibrationChooseNameActivity, nextLanguage!!)
                        } else {
                            Intent(this@CalibrationChooseNameActivity, FirmwareUpdatingActivity::class.java)
                        }

                        this@CalibrationChooseNameActivity.startActivity(intent)
                    }
                }.show(fragmentManager, "popup")
            }
        }
    }
}
