/*
 * Renders the headphone profile being written as an image, shows referral-dependent text, and lets
 * the user email that image or skip ahead. onCreate builds the bitmap from the device's
 * visualisation data, stores it in profileImage and wires the buttons. pressedSend later
 * compresses that same bitmap and posts it together with the email address and the marketing
 * checkbox state. A successful send and the continue button both set successTransition and then
 * open CalibrationCompleteActivity. progressDialog is shared by pressedSend, its callbacks and
 * onPause, so whichever runs first can dismiss it.
 */
package com.cyvidor.android.screens.calibration

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Patterns
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.api.APIException
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.nuravisualisation.NuraVisualisationWithoutView
import com.cyvidor.android.ui.NuraChevronButton
import java.io.ByteArrayOutputStream

class CalibrationEnterEmailActivity : CalibrationActivity() {
    override var shouldAbort = false
    override var shouldStopMusic = false

    /**
     * Set only when onCreate had a non-null device. That is also the only case in which the send
     * listener is attached, so the !! in pressedSend depends on this.
     */
    var profileImage: Bitmap? = null
    var progressDialog: ProgressDialog? = null   // used to show when sending

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_calibration_enter_email)
        val device = device

        // Without a device nothing is rendered and no listeners are attached, so every button on
        // the screen does nothing.
        if (device != null) {
            // Generate the profile image from the visualisation data of the profile being written
            val nuraVisualisation = NuraVisualisationWithoutView(1500)
            // Both profileToWrite and its entry in visualisationData must exist, otherwise the !!
            // throws a NullPointerException during onCreate.
            val profile = device.visualisationData[device.scratch.profileToWrite!!]!!
            nuraVisualisation.setFrequencyColourValue(profile.colour.toFloat())
            nuraVisualisation.setData(profile.leftData.map { it.toFloat() }.toFloatArray(),
                    profile.rightData.map { it.toFloat() }.toFloatArray())
            profileImage = nuraVisualisation.bitmap

            val imageView = findViewById<ImageView>(R.id.imageProfile)
            imageView.setImageDrawable(BitmapDrawable(resources, profileImage!!))

            // Returning here when there is no user data also skips the listener setup below, so
            // back, send and continue stay inert.
            val user = NuraPreferences.userData ?: return

            val checkBox = findViewById<CheckBox>(R.id.signup_checkbox)
            // Starts from the user's stored preference, and pressedSend reads the current state
            // when it sends.
            checkBox.isChecked = user.pretickMarketing

            // A discount above zero selects the referral strings, formatted with the discount, the
            // name to write and the first name. Zero or a negative value uses the no-referral
            // strings.
            if (user.referralsDiscount > 0) {
                val headerText = getString(R.string.guest_email_text, user.referralsDiscount)
                val contentText = getString(R.string.guest_email_box_text,
                        device.scratch.nameToWrite!!,
                        user.referralsDiscount,
                        user.firstName)

                // The fromHtml overload that takes a flag exists from API 24. Older versions fall
                // back to the single-argument form.
                if (Build.VERSION.SDK_INT >= 24) {
                    findViewById<TextView>(R.id.textViewHeader).text =
                            Html.fromHtml(headerText, Html.FROM_HTML_MODE_LEGACY)
                    findViewById<TextView>(R.id.textContent).text =
                            Html.fromHtml(contentText, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    findViewById<TextView>(R.id.textViewHeader).text = Html.fromHtml(headerText)
                    findViewById<TextView>(R.id.textContent).text = Html.fromHtml(contentText)
                }
            } else {
                // In this branch the header is a plain string resource and is not parsed as HTML.
                findViewById<TextView>(R.id.textViewHeader).setText(R.string.guest_email_text_no_referral)

                val contentText = getString(R.string.guest_email_box_text_no_referral,
                        device.scratch.nameToWrite!!)

                if (Build.VERSION.SDK_INT >= 24) {
                    findViewById<TextView>(R.id.textContent).text =
                            Html.fromHtml(contentText, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    findViewById<TextView>(R.id.textContent).text = Html.fromHtml(contentText)
                }
            }

            // Set Events
            findViewById<ImageButton>(R.id.button_back).setOnClickListener {
                finish()
            }

            findViewById<Button>(R.id.send_button).setOnClickListener {
                pressedSend()
            }

            findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
                val intent = Intent(this, CalibrationCompleteActivity::class.java)
                successTransition = true
                startActivity(intent)
            }
        }
    }

    private fun isValidEmail(target: CharSequence?): Boolean {
        return if (target == null)
            false
        else
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    private fun pressedSend() {
        val device = device ?: return

        val emailAddress = findViewById<EditText>(R.id.edit_text_email_address).text.toString()

        if (!isValidEmail(emailAddress)) {
            this.showAlert(
                    getString(R.string.error),
                    getString(R.string.invalid_email_address)
            )
            return
        }

        // Get the keyboard to just disappear
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.edit_text_email_address).windowToken, 0)

        // Indeterminate dialog with an empty message. It is kept in a field so the request
        // callbacks and onPause can dismiss it.
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), "", true)

        val byteArrayOutputStream = ByteArrayOutputStream()
        // Encodes the bitmap as JPEG at quality 90 into memory, and those bytes are sent as the
        // "image" field.
        profileImage!!.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)

        // The success callback dismisses the dialog and moves on. The error callback joins any
        // server messages with ". ", so ["Email taken", "Try later"] becomes "Email taken. Try
        // later". With no list it shows the generic unable-to-send text.
        APIManager.request<Unit>("calibration_sequence/guest_discount", true, Unit::class.java, mapOf(
                "csid" to device.scratch.csid,
                "email" to emailAddress,
                "subscribe" to findViewById<CheckBox>(R.id.signup_checkbox).isChecked,
                "image" to byteArrayOutputStream.toByteArray()
        ), {
            progressDialog?.dismiss()

            val intent = Intent(this, CalibrationCompleteActivity::class.java)
            successTransition = true
            startActivity(intent)
        }, { error: APIException ->
            progressDialog?.dismiss()

            this.showAlert(
                    getString(R.string.error),
                    error.errorResponse?.errors?.joinToString(". ") ?: getString(R.string.unable_to_send)
            )
        })
    }

    override fun onPause() {
        super.onPause()
        // Closes a dialog that is still showing when the screen is paused, for example while the
        // request is in flight.
        progressDialog?.dismiss()
    }
}
