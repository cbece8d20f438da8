package com.cyvidor.android.screens

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.cyvidor.android.R
import com.cyvidor.android.ScreenWalk
import com.cyvidor.android.ServerRule
import com.cyvidor.android.screens.connectivity.OwnerQueryActivity
import com.cyvidor.android.server.StandInServer.User
import com.cyvidor.android.signIn
import com.cyvidor.android.utils.getLinkSpans
import com.cyvidor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @get:Rule val api = ServerRule()
    private val screens = ScreenWalk()
    /**
     * JUnit builds a fresh RegisterTest for each test, so the names the second test sets on this
     * user never reach the first.
     */
    private val user = User(1, "email", "eve@example.com", "eve@example.com").apply { inEU = true }

    // The user logged in on this phone, from the app's start to the screen that asks for what is missing
    private fun <T : Activity> boot(screen: Class<T>): T {
        api.server.signIn(user)
        Robolectric.buildActivity(BootActivity::class.java).setup()
        return screens.next(screen)
    }

    /**
     * performClick toggles each box and runs its click listener as a tap would. Calling this twice
     * on the same screen would untick the boxes again.
     */
    private fun Activity.tick() = listOf(R.id.hearing_checkbox, R.id.eu_checkbox, R.id.read_policy_checkbox).forEach { findViewById<CheckBox>(it).performClick() }

    // A tap on link i as LinkMovementMethod takes it: the first clickable span there gets the click
    private fun TextView.tap(i: Int) {
        // The pair's first value is used as a text offset. getSpans over the empty range at that
        // offset returns the spans covering it, and [0] throws if there are none.
        val at = getLinkSpans()[i].first
        (text as Spanned).getSpans(at, at, ClickableSpan::class.java)[0].onClick(this)
    }

    @Test fun aNewUserRegistersAProfileWithConsentsAndReachesTheOwnerQuery() {
        val screen = boot(RegisterProfileActivity::class.java)
        val policy = screen.findViewById<TextView>(R.id.read_policy_text)
        // Link 0 is expected to open the terms screen, and link 1 to ask for the policies by
        // email.
        policy.tap(0)
        screens.next(TermsActivity::class.java)
        policy.tap(1)
        // The toast is not there at once, so the test waits for it rather than reading it a single
        // time.
        waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.policies_emailed) }

        screen.findViewById<EditText>(R.id.edit_text_first_name).setText("Eve")
        screen.findViewById<EditText>(R.id.edit_text_last_name).setText("Ng")
        screen.findViewById<EditText>(R.id.edit_text_age).setText("30")
        // Position 2 should be saved as "female", per the assertion at the end of this test.
        screen.findViewById<Spinner>(R.id.spinner_gender).setSelection(2)
        screen.tick()
        // performClick runs the listener even on a disabled button, so this assertion is what
        // proves the form counts as complete.
        assertTrue(screen.findViewById<Button>(R.id.button_create_account).isEnabled)
        screen.findViewById<Button>(R.id.button_create_account).performClick()
        screens.expect(OwnerQueryActivity::class.java)
        assertEquals(listOf("Eve", "Ng", "female"), listOf(user.firstName, user.lastName, user.gender))
        // One consent entry is expected for each ticked box, keyed 1 to 3.
        assertEquals(setOf(1, 2, 3), user.consents.keys)
    }

    @Test fun aReturningEUUserGivesTheConsentsFirst() {
        user.firstName = "Eve"
        user.lastName = "Ng"
        val screen = boot(ReturningEUActivity::class.java)
        val button = screen.findViewById<Button>(R.id.button_continue)
        // The button starts disabled, and only the three ticks enable it.
        assertFalse(button.isEnabled)
        screen.tick()
        assertTrue(button.isEnabled)
        button.performClick()
        screens.expect(OwnerQueryActivity::class.java)
        assertTrue(user.providedConsents)
    }
}
