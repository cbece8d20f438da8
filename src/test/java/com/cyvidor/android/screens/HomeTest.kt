package com.cyvidor.android.screens

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.cyvidor.android.R
import com.cyvidor.android.ScreenWalk
import com.cyvidor.android.ServerRule
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.screens.popup.ProfilePopupView
import com.cyvidor.android.disconnectAndDetach
import com.cyvidor.android.signIn
import com.cyvidor.android.waitUntil
import com.cyvidor.stubs.headset.HeadsetStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val headset = HeadsetStandIn()
    private val screens = ScreenWalk()

    @get:Rule
    val rule = ServerRule()

    @Before
    fun logIn() {
        rule.server.signIn { firstName = "Ann"; lastName = "Lee"; providedConsents = true; hasConnectedCyvidor = true }
    }

    @After
    fun detach() = headset.disconnectAndDetach()

    /** From the app's start, with the headset paired and A2DP-connected. */
    private fun home(): HomeActivity {
        // The headset must be attached before Boot, which connects through Connecting to Home.
        headset.attach(app)
        Robolectric.buildActivity(BootActivity::class.java).setup()
        screens.next(ConnectingActivity::class.java)
        return screens.next(HomeActivity::class.java)
    }

    private fun profileRows(home: HomeActivity): RecyclerView {
        home.findViewById<Button>(R.id.button_profile).performClick()
        // The popup is a fragment tagged popup, and its view exists only after the transaction
        // runs, hence the wait.
        waitUntil { (home.fragmentManager.findFragmentByTag("popup") as? ProfilePopupView)?.view != null }
        return home.fragmentManager.findFragmentByTag("popup").view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Measuring with unspecified specs and laying out at 1000 by 1000 makes the list
            // create its rows, so they can be read and clicked.
            measure(0, 0)
            layout(0, 0, 1000, 1000)
        }
    }

    @Test
    fun bootConnectsAndHomeShowsTheHeadsetsProfilesAndBattery() {
        val home = home()
        // The profile button shows the name of the headset's current profile.
        assertEquals("Alice", home.findViewById<Button>(R.id.button_profile).text)
        // The tap target is the battery indicator's parent view, not the indicator itself.
        val battery = home.findViewById<View>(R.id.view_battery_indicator).parent as View
        battery.performClick()
        // The battery popup shares the popup tag, and its title shows the headset's 80 percent.
        waitUntil { home.fragmentManager.findFragmentByTag("popup")?.view?.findViewById<TextView>(R.id.text_title)?.text == "Battery 80%" }
        val closed = home.fragmentManager.findFragmentByTag("popup")
        closed.view!!.findViewById<View>(R.id.dismiss_button).performClick()
        // Once the X has closed it, one tap shows it again
        waitUntil { !closed.isAdded }
        battery.performClick()
        // The identity check proves a new popup was shown, not the closed one read again.
        waitUntil { home.fragmentManager.findFragmentByTag("popup").let { it !== closed && it?.view?.findViewById<TextView>(R.id.text_title)?.text == "Battery 80%" } }
        val rows = profileRows(home)
        // The list rows hold the headset's two profile names, in order.
        assertEquals(listOf("Alice", "Bob"), (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.textName).text })
    }

    @Test
    fun homeControlsChangeTheHeadset() {
        // Bob's immersion is one step up from the weakest, and his social mode is on
        headset.profiles[1].kickit = byteArrayOf(0, 1, 1)
        // Social mode is on in the second profile, but the switch alone does not apply it.
        headset.profiles[1].passthrough = true
        val home = home()
        // Taps the second row. The device's current profile id becomes 1 once the headset answers.
        profileRows(home).getChildAt(1).performClick()
        waitUntil { home.device!!.currentProfileID == 1 }
        assertEquals(Pair(1, "Bob"), Pair(headset.currentProfile, home.findViewById<Button>(R.id.button_profile).text))
        val seekBar = home.findViewById<SeekBar>(R.id.seekBar)
        // One step up shows as a sixth of the bar, rounded; with a max of 60, that would be
        // progress 10.
        waitUntil { seekBar.progress == Math.round(seekBar.max / 6f) }
        // The switch kept Alice's social mode (off) in effect; the tap turns it on
        val social = home.findViewById<ToggleButton>(R.id.toggleSocialButton)
        social.performClick()
        // The tap has settled once temporaryANC is cleared. After that, both the profile's stored
        // passthrough and the toggle read on.
        waitUntil { headset.temporaryANC == null }
        assertEquals(Pair(true, true), Pair(headset.profiles[1].passthrough, social.isChecked))
        // As the seek bar's listener does for a user's move
        seekBar.progress = seekBar.max
        // At max, the profile's values become 4, 3, 4 on the headset.
        home.sliderValueChanged()
        waitUntil { headset.profiles[1].kickit.contentEquals(byteArrayOf(4, 3, 4)) }
        // A tap on the slider's right side asks for the neutral sound: generic mode
        val slider = home.findViewById<View>(R.id.slider)
        // A down and an up at 90 percent of the width, 10 ms apart, make one tap on the right
        // side.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.width * 0.9f, 1f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, slider.width * 0.9f, 1f, 0))
        waitUntil { headset.genericMode }
        // In generic mode, the seek bar is disabled.
        assertEquals(false, seekBar.isEnabled)
    }

    @Test
    fun anIndicationUpdatesTheHomeScreen() {
        val home = home()
        // An ANCParametersChanged indication with value 3 turns the social toggle on without any
        // tap.
        headset.indicate(IndicationFromHeadset.Identifier.ANCParametersChanged, 3)
        waitUntil { home.findViewById<ToggleButton>(R.id.toggleSocialButton).isChecked }
    }

    @Test
    fun withoutAnA2DPHeadsetConnectingRoutesToHomeDisconnectedWithItsMessage() {
        headset.attach(app)
        NuraBluetoothManager.start(app)
        // Attaching, starting the manager and detaching leaves no A2DP device. The wait confirms
        // the manager has seen the detach before Connecting starts.
        headset.detach(app)
        waitUntil { NuraBluetoothManager.connectedA2DPDevice == null }
        Robolectric.buildActivity(ConnectingActivity::class.java).setup()
        val screen = screens.next(HomeDisconnectedActivity::class.java)
        // The disconnected Home shows its must-connect message in a dialog straight away.
        assertEquals(app.getString(R.string.must_connect_to_bluetooth), screen.dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
