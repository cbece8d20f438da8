/*
 * Walks the set-up screens with ScreenWalk, clicking buttons and checking which activity each
 * click starts and with what extras. The owner path runs from the welcome query through the video
 * screens to the Bluetooth prompt, its help page and, once a headset is attached,
 * ConnectingActivity. The non-owner path follows a link to the website. The guest path checks that
 * VideoActivity's mode extra is carried from screen to screen and decides where SealActivity sends
 * the user. Expectations use timeoutMillis = 0, so each screen must already have been started by
 * the click itself.
 */
package com.cyvidor.android.connectivity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import com.cyvidor.android.Constants
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.ScreenWalk
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.api.types.APIUser
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.screens.ConnectingActivity
import com.cyvidor.android.screens.NeedHelpConnectingActivity
import com.cyvidor.android.screens.WebViewActivity
import com.cyvidor.android.screens.calibration.CalibrationAreYouReadyActivity
import com.cyvidor.android.screens.calibration.CalibrationChooseSlotActivity
import com.cyvidor.android.screens.calibration.CalibrationInsertionFailed1Activity
import com.cyvidor.android.screens.connectivity.*
import com.cyvidor.android.server.StandInServer
import com.cyvidor.stubs.headset.HeadsetStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetUpFlowTest {
    private val screens = ScreenWalk()

    /** Clicks the view and opens the screen it starts at once, which must be a T. */
    private inline fun <reified T : Activity> next(id: Int, check: (Intent) -> Unit = {}): T {
        screens.click(id)
        // expect returns the intent the click started and check runs on it. start then opens the
        // screen from that same intent, so the next click acts on the new screen.
        return screens.start(T::class.java, screens.expect(T::class.java, timeoutMillis = 0).also(check))
    }

    /**
     * The -1 default marks a missing extra, so a screen started without a mode fails the equality
     * checks.
     */
    private fun modeOf(i: Intent) = i.getIntExtra(VideoActivity.EXTRA_MODE, -1)

    @Test fun anOwnerIsLedThroughTheSetUpVideosToConnecting() {
        val app = RuntimeEnvironment.getApplication()
        NuraBluetoothManager.start(app) // as the app's start does
        // The server's user JSON is converted to APIUser and stored as the signed-in user, so the
        // heading can greet the first name.
        NuraPreferences.userData = APIManager.mapper.convertValue(
            StandInServer.User(1, "email", "ann@example.com", "ann@example.com").apply { firstName = "Ann" }.json(), APIUser::class.java)
        val query = screens.start(OwnerQueryActivity::class.java)
        assertEquals("Welcome, Ann", query.findViewById<TextView>(R.id.text_view_heading).text.toString())

        next<GetComfortableActivity>(R.id.button_continue)
        next<RemovePackagingActivity>(R.id.button_continue)
        // Owners travel with mode 0, and it must still be 0 when the screen is started.
        next<RemoveCablesActivity>(R.id.button_continue) { assertEquals(0, modeOf(it)) }
        next<OrientationActivity>(R.id.button_continue)
        next<PutOnNuraphonesActivity>(R.id.button_continue)
        next<BandAdjustmentActivity>(R.id.button_continue)
        next<SealActivity>(R.id.button_continue) { assertEquals(0, modeOf(it)) }
        val connect = next<ConnectViaBluetoothActivity>(R.id.button_continue)

        connect.findViewById<View>(R.id.button_open_bluetooth_settings).performClick()
        val settings = shadowOf(connect).nextStartedActivity
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.action)
        // Bluetooth settings open in a new, separate task rather than on top of the set-up
        // screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK, settings.flags)

        val help = next<NeedHelpConnectingActivity>(R.id.button_need_help)
        val text = help.findViewById<TextView>(R.id.text_view_content).text as Spanned
        // single() fails unless the help text holds exactly one URLSpan.
        assertEquals(Constants.unableToConnectURL, text.getSpans(0, text.length, URLSpan::class.java).single().url)

        // Once the headphones are paired in the system settings, the prompt hands on to connecting
        val headset = HeadsetStandIn()
        headset.attach(app)
        try {
            // Attaching the headset is enough: ConnectingActivity is started and the Bluetooth
            // prompt finishes without any further click.
            screens.expect(ConnectingActivity::class.java, timeoutMillis = 0)
            assertEquals(true, connect.isFinishing)
        } finally {
            headset.detach(app)
            // Detaching runs even if an assertion fails. Idling the main looper then runs whatever
            // the detach posted before the next test starts.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun theDontOwnLinkLeadsANonOwnerToTheWebsite() {
        // Built directly rather than through ScreenWalk, because this test starts at the comfort
        // screen without a signed-in user.
        val comfortable = Robolectric.buildActivity(GetComfortableActivity::class.java).setup().get()
        val link = comfortable.findViewById<TextView>(R.id.textViewDontOwn)
        val text = link.text as Spanned
        // If the phrase were missing, indexOf would return -1, getSpans would find nothing, and
        // first() would throw.
        val at = text.indexOf("Find out more")
        // LinkMovementMethod hands a tap to the first clickable span under it
        text.getSpans(at, at, ClickableSpan::class.java).first().onClick(link)
        val nonOwner = screens.next(NonOwnerActivity::class.java, timeoutMillis = 0)
        next<WebViewActivity>(R.id.button_visit_website) {
            // The website URL and the page title travel as the "URL" and "TITLE" extras.
            assertEquals(Constants.websiteURL, it.getStringExtra("URL"))
            assertEquals(nonOwner.getString(R.string.about_your_nuraphones), it.getStringExtra("TITLE"))
        }
    }

    @Test fun guestsSkipTheOwnerStepsAndSealRoutesByMode() {
        // Starts a video screen with the given mode id as its extra.
        fun start(c: Class<out VideoActivity>, mode: Int) = screens.start(c, Intent().putExtra(VideoActivity.EXTRA_MODE, mode))
        start(RemovePackagingActivity::class.java, VideoActivity.Mode.Guest.id)
        // Guests jump from removing packaging straight to orientation, and later from band
        // adjustment to the seal, with mode 3 carried each time.
        next<OrientationActivity>(R.id.button_continue) { assertEquals(3, modeOf(it)) }
        next<BandAdjustmentActivity>(R.id.button_continue) { assertEquals(3, modeOf(it)) }
        next<SealActivity>(R.id.button_continue) { assertEquals(3, modeOf(it)) }
        // With a guest's mode, the seal screen leads into calibration rather than to connecting.
        next<CalibrationAreYouReadyActivity>(R.id.button_continue)

        // journalist is a global flag, so the finally block resets it even when the assertion
        // fails and other tests never see it on.
        Constants.journalist = true
        try {
            shadowOf(start(SealActivity::class.java, 3).apply { findViewById<View>(R.id.button_continue).performClick() })
                .nextStartedActivity.let { assertEquals(CalibrationChooseSlotActivity::class.java.name, it.component!!.className) }
        } finally {
            Constants.journalist = false
        }
        // In mode 1 the seal screen goes back to the first insertion-failed screen. SINGLE_TOP
        // with CLEAR_TOP reuses that screen and drops whatever sits above it.
        shadowOf(start(SealActivity::class.java, 1).apply { findViewById<View>(R.id.button_continue).performClick() })
            .nextStartedActivity.let {
                assertEquals(CalibrationInsertionFailed1Activity::class.java.name, it.component!!.className)
                assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP, it.flags)
            }

        // An id outside the four modes is not taken for Normal: the screen fails to open
        assertThrows(NullPointerException::class.java) { start(SealActivity::class.java, 4) }
    }
}
