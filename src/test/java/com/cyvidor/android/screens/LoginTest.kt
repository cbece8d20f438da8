package com.cyvidor.android.screens

import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.ScreenWalk
import com.cyvidor.android.ServerRule
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.server.account
import com.cyvidor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val api = ServerRule()
    private val screens = ScreenWalk()

    // From the app's start to the e-mail screen, the address typed in
    private fun enterEmail(email: String): LoginEnterEmailActivity {
        // With no sign-in, Boot goes to Landing, whose login button opens the e-mail screen.
        Robolectric.buildActivity(BootActivity::class.java).setup()
        screens.next(LandingActivity::class.java).findViewById<Button>(R.id.button_login).performClick()
        return screens.next(LoginEnterEmailActivity::class.java).apply {
            findViewById<EditText>(R.id.edit_text_email_address).setText(email)
        }
    }

    private fun enterCode(email: String): LoginEnterCodeActivity {
        enterEmail(email).findViewById<Button>(R.id.button_continue).performClick()
        return screens.next(LoginEnterCodeActivity::class.java)
    }

    @Test fun aNewUserLogsInWithTheCodeFromTheServerAndIsAskedForAProfile() {
        val screen = enterCode("new@example.com")
        // Typing the server's code is enough. No button is pressed, yet the register-profile
        // screen follows and the code screen finishes.
        screen.findViewById<EditText>(R.id.edit_text_login_code).setText(api.server.account.loginCodes["new@example.com"])
        screens.expect(RegisterProfileActivity::class.java)
        assertTrue(screen.isFinishing)
        assertEquals("new@example.com", NuraPreferences.userData!!.email)
        // The stored token is one the server issued.
        assertTrue(NuraPreferences.authToken in api.server.tokens)
    }

    @Test fun anInvalidEmailCannotBeSent() {
        // This address leaves continue disabled, so it cannot be sent.
        assertFalse(enterEmail("new@example").findViewById<Button>(R.id.button_continue).isEnabled)
    }

    @Test fun aWrongCodeShowsTheServersError() {
        val screen = enterCode("new@example.com")
        // Raises each digit by one, wrapping 9 to 0, so every position differs: 4096 becomes 5107.
        // This assumes the code is all digits.
        val wrong = api.server.account.loginCodes["new@example.com"]!!.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        screen.findViewById<EditText>(R.id.edit_text_login_code).setText(wrong)
        // The dialog carries the server's error message.
        waitUntil { screen.dialog != null }
        assertEquals("That code is not valid", screen.dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test fun aFailedSessionStartClosesTheProgress() {
        val screen = enterEmail("new@example.com")
        // Clearing the app session forces a session start before the request. Port 1 on localhost
        // refuses it, so the start fails.
        APIManager.appSessionID = null
        APIManager.baseURL = "http://localhost:1/"
        screen.findViewById<Button>(R.id.button_continue).performClick()
        waitUntil { screen.dialog != null }
        // The failure dialog is shown and the progress indicator is closed.
        assertFalse(screen.progress!!.isShowing)
    }

    // A hardware Enter key: no request for an invalid address, one for a valid one
    @Test fun theEnterKeySendsAValidEmailOnce() {
        val field = enterEmail("new@example").findViewById<EditText>(R.id.edit_text_email_address)
        // The counts cover all dialogs shown so far: none after the invalid address, one after the
        // valid one.
        for ((email, dialogs) in listOf("new@example" to 0, "new@example.com" to 1)) {
            field.setText(email)
            field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        }
    }
}
