package com.cyvidor.android.referral

import android.widget.EditText
import android.widget.TextView
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.ScreenWalk
import com.cyvidor.android.ServerRule
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.api.types.APIUser
import com.cyvidor.android.screens.referral.ReferralActivity
import com.cyvidor.android.screens.referral.ReferralHomeActivity
import com.cyvidor.android.server.StandInServer
import com.cyvidor.android.signIn
import com.cyvidor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReferralTest {
    @get:Rule val api = ServerRule()
    /**
     * The server's record of the signed-in user. Its referralsShares counts the addresses the
     * server accepted.
     */
    private lateinit var user: StandInServer.User

    @Before fun logIn() {
        user = api.server.signIn { referralsUrl = api.server.url + "r/1" }
        // Converts the server's user JSON to APIUser, so the app starts with the same user data
        // the server holds.
        NuraPreferences.userData = APIManager.mapper.convertValue(user.json(), APIUser::class.java)
    }

    @Test fun invitingTwoAddressesRaisesTheShareCount() {
        val home = Robolectric.buildActivity(ReferralHomeActivity::class.java).setup()
        // Before any invitation, the screen reports no shares.
        assertEquals("No shares yet", home.get().findViewById<TextView>(R.id.textShares).text.toString())
        home.get().findViewById<TextView>(R.id.buttonRefer).performClick()
        // A zero timeout: the click must already have started the referral screen.
        val referral = ScreenWalk().next(ReferralActivity::class.java, timeoutMillis = 0)
        // Two addresses separated by a space; both count as shares.
        referral.findViewById<EditText>(R.id.edit_text_email_address).setText("bob@example.com carol@example.com")
        referral.findViewById<TextView>(R.id.send_button).performClick()
        // The screen finishes itself once the send succeeds.
        waitUntil { referral.isFinishing }
        assertEquals(2, user.referralsShares)
        // Pausing and resuming Home makes it show the new count, which is then read as 2.
        home.pause().resume()
        waitUntil { home.get().findViewById<TextView>(R.id.textShares).text.toString() == "2 shares" }
    }

    // Sends the field's text; the screen stays with an alert
    private fun send(addresses: String): ReferralActivity {
        val referral = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        referral.findViewById<EditText>(R.id.edit_text_email_address).setText(addresses)
        referral.findViewById<TextView>(R.id.send_button).performClick()
        // Both failing cases end in a dialog, so waiting for it covers the request's round trip.
        waitUntil { referral.dialog != null }
        // The screen stays open while it shows an alert.
        assertFalse(referral.isFinishing)
        return referral
    }

    /**
     * The message of the dialog the screen holds. It throws if no dialog is shown.
     */
    private val ReferralActivity.alert get() = dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test fun aListWithoutValidAddressesIsRefusedWithTheServersMessage() {
        // With no valid address the server refuses, its message is shown, and no share is counted.
        assertEquals("Please enter at least one email address", send("nonsense").alert)
        assertEquals(0, user.referralsShares)
    }

    @Test fun invalidAddressesStayInTheFieldWhileTheValidOnesAreSent() {
        // A semicolon also separates addresses: here one is valid and one is not.
        val referral = send("bob@example.com;nonsense")
        assertEquals(referral.getString(R.string.invalid_email_addresses), referral.alert)
        // Only the invalid address stays in the field. The valid one was still sent and counted.
        assertEquals("nonsense", referral.findViewById<EditText>(R.id.edit_text_email_address).text.toString())
        assertEquals(1, user.referralsShares)
    }

    @Test fun aTrailingSeparatorIsNoInvalidAddress() {
        val referral = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        referral.findViewById<EditText>(R.id.edit_text_email_address).setText("bob@example.com ")
        referral.findViewById<TextView>(R.id.send_button).performClick()
        // Waits for either outcome, so a wrongly shown alert ends the wait instead of timing out.
        waitUntil { referral.isFinishing || referral.dialog != null }
        // The empty entry after the space is ignored: one share is counted and the screen closes.
        assertTrue(referral.isFinishing)
        assertEquals(1, user.referralsShares)
    }
}
