package com.cyvidor.android.screens

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.widget.Button
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.ScreenWalk
import com.cyvidor.android.ServerRule
import com.cyvidor.android.waitUntil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SocialLoginTest {
    @get:Rule val api = ServerRule()
    private val screens = ScreenWalk()

    @Test fun aGoogleSignInLogsInAndLogoutClearsTheUser() {
        Robolectric.buildActivity(BootActivity::class.java).setup()
        screens.next(LandingActivity::class.java).findViewById<Button>(R.id.button_register).performClick()
        val login = screens.next(LoginEnterEmailActivity::class.java)
        login.findViewById<Button>(R.id.google_login_button_nura).performClick()

        // What Google's sign-in activity hands back: the account (in the JSON form the SDK stores it) with its id token
        val account = GoogleSignInAccount.zaa("""{"id":"g1","tokenId":"g-token-1","email":"gail@example.com","obfuscatedIdentifier":"g1","expirationTime":"${System.currentTimeMillis() / 1000 + 3600}","grantedScopes":["email"]}""")
        // The app started the sign-in activity for a result. Handing the same intent back with
        // RESULT_OK is what reaches the app's result handler.
        val signIn = shadowOf(login).nextStartedActivity
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        val register = screens.next(RegisterProfileActivity::class.java)
        // single() also fails if more than one user was created.
        assertEquals("g-token-1", api.server.users.single().uid)

        register.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screens.expect(LandingActivity::class.java)
        // Logout is not finished when the confirm click returns. The test therefore polls until
        // the stored user data is cleared, and only then checks the token and the server.
        waitUntil { NuraPreferences.userData == null }
        assertNull(NuraPreferences.authToken)
        assertTrue(api.server.tokens.isEmpty())
    }
}
