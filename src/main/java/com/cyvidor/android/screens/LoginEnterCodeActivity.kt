/*
 * Screen where the user types the login code that was emailed to them. onCreate reads the email
 * address from the intent extras and wires the buttons and the code field. verifyCode sends the
 * email and the whitespace-stripped code to AuthenticationAPI.loginViaEmailVerify when Continue is
 * tapped, when Enter or Done is pressed, or when six characters have been typed. resendEmail asks
 * for a new email, but only once 60 seconds have passed since lastSentEmail.
 */
package com.cyvidor.android.screens

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import com.cyvidor.android.R
import com.cyvidor.android.api.endpoints.AuthenticationAPI
import kotlinx.android.synthetic.main.activity_login_enter_code.*
import java.util.Calendar
import java.util.GregorianCalendar

class LoginEnterCodeActivity : AuthenticationActivity() {

    companion object {
        val IS_REGISTRATION_EXTRA = "is_login"
        val EMAIL_EXTRA = "email"
    }

    private var email : String? = null
    private var isRegistration : Boolean? = null
    /**
     * Time of the last email send this screen knows of. It is reset in onCreate and after each
     * successful resend, so the first resend is blocked until 60 seconds after the screen opened.
     */
    private var lastSentEmail : Calendar = GregorianCalendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_enter_code)

        isRegistration = intent.getBooleanExtra(IS_REGISTRATION_EXTRA, false)
        email = intent.getStringExtra(EMAIL_EXTRA)
        lastSentEmail = GregorianCalendar.getInstance()


        button_back.setOnClickListener { finish() }

        button_continue.setOnClickListener { verifyCode() }

        button_resend_email.setOnClickListener { resendEmail() }

        text_view_message.text = Html.fromHtml(getString(R.string.login_enter_code_message, email))

        // Returning false leaves the event unconsumed, so the default editor action still runs
        // after verifyCode.
        edit_text_login_code.setOnEditorActionListener { view, actionId, keyEvent ->
            if (((keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                verifyCode()
            }
            false
        }

        // Submit automatically once six code characters (ignoring whitespace) have been entered
        edit_text_login_code.addTextChangedListener(HintListener(this, edit_text_login_code) {
            val codeNumbers = edit_text_login_code.text.toString().replace("\\s".toRegex(), "")
            if (codeNumbers.length == 6)
                verifyCode()
        })
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // The toolbar Up arrow behaves the same as the system back button.
        if(item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    private fun resendEmail() {
        val rightNow = GregorianCalendar.getInstance()
        // Integer division truncates, so 59.9 seconds counts as 59. For example, 45 seconds after
        // the last send the alert asks the user to wait 15 more seconds.
        val secondsPast = (rightNow.timeInMillis - lastSentEmail.timeInMillis) / 1000
        val interval = 60
        if (secondsPast < interval){
            showAlert(getString(R.string.error), getString(R.string.resend_email_wait, interval - secondsPast))
            return
        }

        var progress = ProgressDialog.show(this, "Loading...", null, true)
        // The email extra must have been supplied, since !! throws if email is null.
        AuthenticationAPI.loginViaEmail(email!!,{
            progress.dismiss()
            // Only a successful send restarts the cooldown, so after a failure the user can retry
            // at once.
            lastSentEmail = GregorianCalendar.getInstance()
            showAlert(getString(R.string.success), getString(R.string.resent_email))
        }, {
            progress.dismiss()
            // Server error messages are joined with ". ", with the generic unable_to_send text
            // used when there are none.
            showAlert(getString(R.string.error), it.errorResponse?.errors?.joinToString(". ") ?: getString(R.string.unable_to_send))
        })
    }

    private fun verifyCode() {
        val email = this.email!!
        // Whitespace is stripped the same way as in the auto-submit listener, so a code typed as
        // "123 456" is sent as "123456".
        val codeNumbers = edit_text_login_code.text.toString().replace("\\s".toRegex(), "")
        var progress = ProgressDialog.show(this, "Loading...", null, true)
        AuthenticationAPI.loginViaEmailVerify(email, codeNumbers, {
            progress.dismiss()
            handleLoggedIn()
        }, {
            progress.dismiss()
            showAlert(getString(R.string.error), it.errorResponse?.errors?.joinToString(". ") ?: getString(R.string.unable_to_send))
        })
    }
}
