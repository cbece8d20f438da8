package com.cyvidor.android.screens

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.ServerRule
import com.cyvidor.android.next
import com.cyvidor.android.server.account
import com.cyvidor.android.start
import com.cyvidor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val api = ServerRule()

    // From the app's start to the e-mail screen, the address typed in
    private fun enterEmail(email: String): LoginEnterEmailActivity {
        Robolectric.buildActivity(BootActivity::class.java).setup()
        next(LandingActivity::class.java).start<LandingActivity>().findViewById<Button>(R.id.button_login).performClick()
        return next(LoginEnterEmailActivity::class.java).start<LoginEnterEmailActivity>().apply {
            findViewById<EditText>(R.id.edit_text_email_address).setText(email)
        }
    }

    private fun enterCode(email: String): LoginEnterCodeActivity {
        enterEmail(email).findViewById<Button>(R.id.button_continue).performClick()
        return next(LoginEnterCodeActivity::class.java).start()
    }

    @Test fun aNewUserLogsInWithTheCodeFromTheServerAndIsAskedForAProfile() {
        val screen = enterCode("new@example.com")
        screen.findViewById<EditText>(R.id.edit_text_login_code).setText(api.server.account.loginCodes["new@example.com"])
        next(RegisterProfileActivity::class.java)
        assertTrue(screen.isFinishing)
        assertEquals("new@example.com", NuraPreferences.userData!!.email)
        assertTrue(NuraPreferences.authToken in api.server.tokens)
    }

    @Test fun anInvalidEmailCannotBeSent() {
        assertFalse(enterEmail("new@example").findViewById<Button>(R.id.button_continue).isEnabled)
    }

    @Test fun aWrongCodeShowsTheServersError() {
        val screen = enterCode("new@example.com")
        val wrong = api.server.account.loginCodes["new@example.com"]!!.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        screen.findViewById<EditText>(R.id.edit_text_login_code).setText(wrong)
        waitUntil { screen.dialog != null }
        assertEquals("That code is not valid", screen.dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
