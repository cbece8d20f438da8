package com.cyvidor.android.screens.calibration

import android.content.Context
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.ScreenWalk
import com.cyvidor.android.ServerRule
import com.cyvidor.android.api.endpoints.AppSessionAPI
import com.cyvidor.android.api.endpoints.AuthenticationAPI
import com.cyvidor.android.api.endpoints.CalibrationSequenceAPI
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.disconnectAndDetach
import com.cyvidor.android.managers.NuraAudioManager
import com.cyvidor.android.screens.HomeActivity
import com.cyvidor.android.screens.connectivity.RemovePackagingActivity
import com.cyvidor.android.screens.connectivity.VideoActivity
import com.cyvidor.android.server.modules
import com.cyvidor.android.shared.NuraActivity
import com.cyvidor.android.signIn
import com.cyvidor.android.waitUntil
import com.cyvidor.stubs.headset.HeadsetStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CalibrationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val headset = HeadsetStandIn()
    // As a user walks: the screen left is paused and stopped (destroyed when it finished), and the
    // screens' timers run on the looper's clock
    private val screens = ScreenWalk({ pause().stop(); if (get().isFinishing) destroy() }, tick = 50)
    /**
     * This is non-null only after connect() has waited for selectedDevice, so reading it earlier
     * throws.
     */
    private val device get() = NuraBluetoothManager.selectedDevice!!

    @get:Rule
    val api = ServerRule()

    @Before
    fun connect() {
        // The reveal's music
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        api.server.signIn { firstName = "Ann"; inEU = true }
        headset.attach(context)
        NuraBluetoothManager.start(context)
        // The last callback turns any connection error it receives into a test failure.
        NuraBluetoothManager.connect(context, NuraBluetoothManager.connectedA2DPDevice!!, true, {}, {}, { throw AssertionError(it) })
        var loggedIn = false
        // Login is checked only inside the session's success callback, so the check runs after the
        // session has started. Either failure is rethrown.
        AppSessionAPI.start("2.3.6", 41, null, NuraPreferences.uuid!!, "en_US", {
            AuthenticationAPI.checkLoginStatus({ loggedIn = it }, { throw it })
        }, { throw it })
        // Both values arrive through callbacks, so the test polls until both are set.
        waitUntil { loggedIn && NuraBluetoothManager.selectedDevice != null }
    }

    @After
    fun disconnect() {
        headset.disconnectAndDetach()
        // The next test class starts with no player or session made for this one's context
        NuraAudioManager.mediaPlayer = null
        NuraAudioManager.mediaSession = null
    }

    private fun startSequence() {
        // Opens a sequence for index 2, the third slot that the walking tests pick with
        // button_slot3 and that finishAt reads as profiles[2], and keeps its id in the device's
        // scratch state. The processing test skips this step and gets the server's "no
        // calibration" error instead.
        CalibrationSequenceAPI.start(2, "Carol", null, null, { throw it }) { device.scratch.csid = it }
        waitUntil { device.scratch.csid != null }
    }

    /** From "are you ready" to the power screen, on the headset as it comes. */
    private fun ScreenWalk.personalise() {
        click(R.id.button_ready)
        next(CalibrationInsertionRunActivity::class.java)
        next(CalibrationSweepRunActivity::class.java)
        next(CalibrationRunOAEActivity::class.java)
        next(CalibrationProcessingActivity::class.java)
        next(CalibrationRevealActivity::class.java)
        // After the reveal's fades, the slider's personalised side
        idle(12_000)
        val slider = activity.findViewById<View>(R.id.slider)
        val time = SystemClock.uptimeMillis()
        // These two events make a tap: down and up at (1, 1), 10 ms apart, with no move in
        // between, near the slider's top-left corner.
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle(3_500)
        click(R.id.button_continue)
        next(CalibrationImmersionActivity::class.java)
        click(R.id.button_continue)
        next(CalibrationSocialModeActivity::class.java)
        click(R.id.button_continue)
        next(CalibrationTouchIntroActivity::class.java)
        click(R.id.button_setup)
        next(CalibrationTouchConfigureActivity::class.java)
        click(R.id.button_continue)
        next(CalibrationPowerActivity::class.java)
        click(R.id.button_continue)
    }

    private fun ScreenWalk.finishAt(name: String) {
        next(CalibrationCompleteActivity::class.java)
        click(R.id.button_finish)
        // Home shows the new profile, selected and personalised
        assertEquals(name, next(HomeActivity::class.java).findViewById<Button>(R.id.button_profile).text)
        // single() also asserts that the walk produced exactly one sequence.
        val sequence = api.server.modules.sequences.single()
        assertEquals(name, headset.profiles[2].name)
        assertEquals(sequence.colour.toFloat(), headset.profiles[2].colour)
        assertEquals(2, headset.currentProfile)
        assertFalse(headset.genericMode)
        assertEquals(2, device.currentProfileID)
        assertEquals(name, device.profileData[2]!!.name)
    }

    @Test
    fun anOwnerPersonalisesAProfileInAnEmptySlot(): Unit = with(screens) {
        start(CalibrationUserTypeActivity::class.java)
        click(R.id.button_owner)
        next(CalibrationChooseSlotActivity::class.java)
        click(R.id.button_slot3)
        next(CalibrationChooseNameActivity::class.java).findViewById<EditText>(R.id.edit_text_name).setText("Carol")
        click(R.id.button_continue)
        next(CalibrationAreYouReadyActivity::class.java)
        personalise()
        finishAt("Carol")
    }

    @Test
    fun aGuestGivesAgeAndConsentsAndHasTheProfileSentByEmail(): Unit = with(screens) {
        start(CalibrationUserTypeActivity::class.java)
        click(R.id.button_other)
        next(CalibrationChooseSlotActivity::class.java)
        click(R.id.button_slot3)
        next(CalibrationChooseNameActivity::class.java).findViewById<EditText>(R.id.edit_text_name).setText("Dan")
        // Guests also give an age. The server's sequence must later hold 30, and the last test
        // shows that the enter key does nothing without an age.
        activity.findViewById<EditText>(R.id.edit_text_age).setText("30")
        click(R.id.button_continue)
        next(CalibrationEUActivity::class.java)
        listOf(R.id.hearing_checkbox, R.id.eu_checkbox, R.id.read_policy_checkbox).forEach { click(it) }
        click(R.id.button_continue)
        // The guest's set-up videos end at the seal screen, which opens "are you ready"
        assertEquals(VideoActivity.Mode.Guest.id, expect(RemovePackagingActivity::class.java).getIntExtra(VideoActivity.EXTRA_MODE, 0))
        // The test opens this screen itself instead of playing the set-up videos.
        start(CalibrationAreYouReadyActivity::class.java)
        personalise()
        next(CalibrationEnterEmailActivity::class.java).findViewById<EditText>(R.id.edit_text_email_address).setText("dan@example.com")
        click(R.id.send_button)
        finishAt("Dan")
        val sequence = api.server.modules.sequences.single()
        assertEquals(30, sequence.age)
        assertEquals("dan@example.com", sequence.guestEmail)
    }

    @Test
    fun insertionFailingOnTheRetryShowsTheFitGuideThenTheSecondFailureScreen(): Unit = with(screens) {
        headset.onHead = false
        // One failure behind, as the first failure screen stands
        device.scratch.numInsertionFailures = 1
        start(CalibrationInsertionFailed1Activity::class.java)
        click(R.id.button_repeat_test)
        next(CalibrationInsertionRunActivity::class.java)
        // The second argument is next's timeout, here 20,000 ms, which gives the failing insertion
        // run time to give up and move on.
        next(CalibrationFitGuideActivity::class.java, 20_000)
        click(R.id.button_continue)
        next(CalibrationInsertionRunActivity::class.java)
        // The retry fails again. The second failure screen follows, and it lets the user go on to
        // the sweep.
        next(CalibrationInsertionFailed2Activity::class.java, 20_000)
        click(R.id.button_continue)
        expect(CalibrationSweepRunActivity::class.java)
    }

    @Test
    fun aFailedSweepOffersARetry(): Unit = with(screens) {
        startSequence()
        headset.onHead = false
        start(CalibrationSweepRunActivity::class.java)
        next(CalibrationSweepFailedActivity::class.java)
        assertTrue(activity.findViewById<TextView>(R.id.text_view_message).text.startsWith(activity.getString(R.string.sweep_failed_both)))
        // Putting the headset back before the retry lets the repeated sweep pass on to the OAE
        // screen.
        headset.onHead = true
        click(R.id.button_repeat_test)
        next(CalibrationSweepRunActivity::class.java)
        expect(CalibrationRunOAEActivity::class.java)
    }

    @Test
    fun quittingDuringTheOAEStopsTheRun(): Unit = with(screens) {
        startSequence()
        device.scratch.colourValue = 0.5f
        start(CalibrationRunOAEActivity::class.java)
        // Each poll advances the looper 50 ms so the screen can make progress. The wait ends once
        // the server holds a run.
        waitUntil { idle(50); api.server.modules.runs.isNotEmpty() }
        click(R.id.button_close)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Quitting from the dialog returns to Home without the aborted flag.
        assertFalse(expect(HomeActivity::class.java).hasExtra(HomeActivity.ARG_CALIBRATION_ABORTED))
        waitUntil { idle(50); api.server.modules.runs.single().outcome != null }
        assertEquals("The app quit", api.server.modules.runs.single().outcome)
    }

    @Test
    fun anErrorFromAModuleShowsTheAlert(): Unit = with(screens) {
        // No calibration was started, so the server has none to work on
        start(CalibrationProcessingActivity::class.java)
        // The server's error reaches the screen later, so the looper is advanced until the alert
        // exists.
        waitUntil { idle(50); (activity as NuraActivity).dialog != null }
        val dialog = (activity as NuraActivity).dialog!!
        // The expected message is the exception's toString: the class name, then its message.
        assertEquals("java.lang.Exception: There is no calibration to work on", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // idle(0) runs what the neutral button posted, which finishes the screen.
        idle(0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aGuestsEnterKeyWithoutAnAgeGoesNowhere(): Unit = with(screens) {
        // Marking the calibration as a guest's is what makes the age field required here.
        device.scratch.guestCalibration = true
        start(CalibrationChooseNameActivity::class.java).findViewById<EditText>(R.id.edit_text_name).setText("Dan")
        activity.findViewById<EditText>(R.id.edit_text_age).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // No activity was started, so pressing enter on the age field did not submit the form.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
    }
}
