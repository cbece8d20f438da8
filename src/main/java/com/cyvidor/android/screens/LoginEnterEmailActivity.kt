/*
 * Lets the user start an email login or registration, or sign in through Facebook or Google. A
 * typed address is trimmed and checked against the platform email pattern, and the continue button
 * is enabled only when it matches. A submitted address goes to the email login endpoint, and on
 * success the code-entry screen opens. Every remote call first makes sure an app session exists,
 * except the Google one. A single progress dialog is shown when any flow starts and is dismissed
 * on each failure or cancel path and in onDestroy. onActivityResult handles the Google result by
 * its request code and forwards every result to the Facebook callback manager.
 */
package com.cyvidor.android.screens

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.cyvidor.android.Constants
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.api.endpoints.AppSessionAPI
import com.cyvidor.android.api.endpoints.AuthenticationAPI
import java.io.Serializable

class LoginEnterEmailActivity : AuthenticationActivity() {

    /**
     * Set in onCreate from the launching intent, so it is non-null from then on. It picks the
     * heading and button text and is passed on to the code-entry screen.
     */
    private var isRegistration: Boolean? = null
    /**
     * Shared by the email, Facebook and Google flows; whichever flow is running owns the dismiss.
     */
    var progress: ProgressDialog? = null
    /**
     * Created before registerCallback uses it, and it only learns of Facebook results through the
     * forwarding in onActivityResult.
     */
    private lateinit var fbCallbackManager: CallbackManager
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_enter_email)

        // Google
        val googleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)

        // Facebook
        fbCallbackManager = CallbackManager.Factory.create()

        // A missing extra gives false, so the screen shows the login wording.
        isRegistration = intent.getBooleanExtra(IS_REGISTRATION_EXTRA, false)

        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.button_continue).setOnClickListener {
            next()
        }

        // Facebook button
        findViewById<Button>(R.id.fb_login_button_nura).setOnClickListener {
            progress = ProgressDialog.show(this, getString(R.string.loading), null, true)
            // Signing out of Google first means only the provider being used now holds a session.
            mGoogleSignInClient.signOut()
            LoginManager.getInstance()
                .logInWithReadPermissions(this, listOf("public_profile", "email"))
        }
        LoginManager.getInstance().registerCallback(
            fbCallbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {

                    // The user can finish Facebook login but refuse the email permission; then no
                    // backend call is made and only the alert is shown.
                    if (loginResult.recentlyDeniedPermissions.contains("email")) {
                        progress?.dismiss()
                        showAlert(
                            getString(R.string.error),
                            getString(R.string.facebook_email_required)
                        )
                    } else {
                        loginViaFacebook(loginResult.accessToken.token)
                    }
                }

                override fun onCancel() {
                    progress?.dismiss()
                }

                override fun onError(exception: FacebookException) {
                    // Logging out clears whatever Facebook state the failed attempt left behind,
                    // so the next tap starts clean.
                    LoginManager.getInstance().logOut()
                    progress?.dismiss()
                    showAlert(
                        getString(R.string.error),
                        getString(R.string.facebook_login_error)
                    )
                }
            })


        // Google button
        findViewById<Button>(R.id.google_login_button_nura).setOnClickListener {
            progress = ProgressDialog.show(this, "Loading...", null, true)
            // This mirrors the Facebook button, which signs out of Google, so the two provider
            // sessions never overlap.
            LoginManager.getInstance().logOut()
            val intent = mGoogleSignInClient.signInIntent
            // GOOGLE_SIGN_IN is how onActivityResult tells this result apart from the others.
            startActivityForResult(intent, GOOGLE_SIGN_IN)
        }

        if (isRegistration == true) {
            findViewById<TextView>(R.id.text_view_heading).text =
                getString(R.string.register_enter_email_heading)
            findViewById<Button>(R.id.button_continue).text = getString(R.string.submit)
        } else {
            findViewById<TextView>(R.id.text_view_heading).text =
                getString(R.string.log_in_enter_email_heading)
            findViewById<Button>(R.id.button_continue).text = getString(R.string.log_in)
        }

        findViewById<EditText>(R.id.edit_text_email_address).setOnEditorActionListener { _, actionId, event ->
            // Like the continue button, the key and the done action send only an accepted address.
            if (((event != null && (event.keyCode == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) &&
                    findViewById<Button>(R.id.button_continue).isEnabled) {
                next()
            }
            // Returning false leaves the event unconsumed, so the editor's default handling still
            // runs after next().
            false
        }

        findViewById<EditText>(R.id.edit_text_email_address).addTextChangedListener(
            HintListener(
                this,
                findViewById(R.id.edit_text_email_address)
            ) {
                val email = findViewById<EditText>(R.id.edit_text_email_address).text.trim()
                findViewById<Button>(R.id.button_continue).isEnabled =
                    email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
            })

        // In journalist builds the social sign-in buttons, their label and the divider are hidden,
        // leaving email only.
        if (Constants.journalist) {
            findViewById<View>(R.id.divider2).visibility = View.GONE
            findViewById<Button>(R.id.fb_login_button_nura).visibility = View.GONE
            findViewById<Button>(R.id.google_login_button_nura).visibility = View.GONE
            findViewById<TextView>(R.id.text_social_sign_in).visibility = View.GONE

        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar up arrow behaves the same as the back key.
        if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun sendLoginEmail(email: String) {
        // With no session yet, the session is started and this method runs again from its success
        // callback; a failed start dismisses the dialog and shows an alert instead of retrying.
        if (APIManager.appSessionID == null) {
            startAppSession { sendLoginEmail(email) }

            return
        }
        AuthenticationAPI.loginViaEmail(
            email,
            {
                progress?.dismiss()
                val intent = Intent(this, LoginEnterCodeActivity::class.java)
                // The cast picks the Serializable overload of putExtra, because a nullable Boolean
                // matches no primitive overload.
                intent.putExtra(LoginEnterCodeActivity.IS_REGISTRATION_EXTRA, isRegistration as Serializable?)
                intent.putExtra(LoginEnterCodeActivity.EMAIL_EXTRA, email)

                startActivity(intent)
            },
            {
                progress?.dismiss()

                // Server errors are joined with ". ", so ["Invalid email", "Try again"] shows as
                // "Invalid email. Try again"; without an error body the exception text is shown.
                showAlert(getString(R.string.error), it.errorResponse?.errors?.joinToString(". ") ?: it.toString())
            }
        )
    }

    private fun next() {
        val email = findViewById<EditText>(R.id.edit_text_email_address).text.trim().toString()
        progress = ProgressDialog.show(this, getString(R.string.loading), null, true)
        sendLoginEmail(email)
    }

    private fun loginViaGoogle(idToken:String) {
         // Unlike the Facebook path, this call is made without first checking for an app session.
         AuthenticationAPI.loginViaGoogle(
            idToken,
            {
                handleLoggedIn()
            },
            {
                progress?.dismiss()
                showAlert(getString(R.string.error), it.errorResponse?.errors?.joinToString(". ") ?: it.toString())
            }
        )
    }

    private fun loginViaFacebook(token:String) {
        if (APIManager.appSessionID == null) {
            startAppSession { loginViaFacebook(token) }

            return
        }
        AuthenticationAPI.loginViaFacebook(
            token,
            {
                handleLoggedIn()
            },
            {
                progress?.dismiss()
                // When the response has no error list, this path shows a fixed message rather than
                // the exception text.
                showAlert(getString(R.string.error), it.errorResponse?.errors?.joinToString(". ") ?: getString(R.string.unable_to_send))
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GOOGLE_SIGN_IN) {
            // getResult throws ApiException when sign-in fails or is cancelled, and the catch then
            // dismisses the dialog and shows the Google error.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                val idToken = account!!.idToken!!
                loginViaGoogle(idToken)

            } catch (e: ApiException) {
                progress?.dismiss()
                showAlert(getString(R.string.error), getString(R.string.google_login_error))
            }
        }
        // Every result, the Google one included, is passed on so the Facebook callback registered
        // in onCreate receives its login results.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A dialog still showing while the activity is destroyed would leak its window, so it is
        // dismissed here.
        progress?.dismiss()
    }

    /**
     * The success callback is the retry of the call that found no session, and the failure
     * callback ends the progress dialog. NuraPreferences.uuid must already be set, or the !!
     * throws.
     */
    private fun startAppSession(success: () -> Unit) {
        AppSessionAPI.start(
            "2.3.6",
            41,
            packageManager.getInstallerPackageName(packageName),
            NuraPreferences.uuid!!,
            resources.configuration.locale.toString(),
            success,
            {
                progress?.dismiss()
                showAlert(getString(R.string.error), it.errorResponse?.errors?.joinToString(". ") ?: it.toString())
            }
        )
    }

    companion object {
        /**
         * Callers put a Boolean under this key to choose between the registration and login
         * wording.
         */
        const val IS_REGISTRATION_EXTRA = "is_login"
        private const val GOOGLE_SIGN_IN = 50
    }
}
