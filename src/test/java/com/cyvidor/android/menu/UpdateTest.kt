package com.cyvidor.android.menu

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyvidor.android.R
import com.cyvidor.android.ScreenWalk
import com.cyvidor.android.ServerRule
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.encrypted.ReadBattery
import com.cyvidor.android.disconnectAndDetach
import com.cyvidor.android.screens.BootActivity
import com.cyvidor.android.screens.ConnectingActivity
import com.cyvidor.android.screens.HomeActivity
import com.cyvidor.android.screens.menu.FirmwareInfoActivity
import com.cyvidor.android.screens.menu.FirmwareUpdateActivity
import com.cyvidor.android.screens.menu.FirmwareUpdatingActivity
import com.cyvidor.android.screens.menu.LanguageUpdateActivity
import com.cyvidor.android.screens.menu.LanguageUpdatingActivity
import com.cyvidor.android.server.bluetooth
import com.cyvidor.android.shared.NuraActivity
import com.cyvidor.android.signIn
import com.cyvidor.android.utils.Languages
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * The Robolectric application, used to attach the headset, start screens and read the expected
     * strings.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val headset = HeadsetStandIn()
    // The screen walked from is paused and stopped, never destroyed
    private val screens = ScreenWalk({ pause().stop() })

    @get:Rule
    val rule = ServerRule()

    /**
     * Runs before each test, so every run starts signed in, with consents given and the
     * prior-connection flag set.
     */
    @Before
    fun logIn() {
        rule.server.signIn { firstName = "Ann"; lastName = "Lee"; providedConsents = true; hasConnectedCyvidor = true }
    }

    @After
    fun detach() = headset.disconnectAndDetach()

    /** The message of the alert the screen shows, then closes it. */
    private fun alert(screen: NuraActivity): String {
        // Waits for the dialog instead of reading it at once, because the screen shows it only
        // after its run ends.
        waitUntil { screen.dialog?.isShowing == true }
        // Reads the platform message view first, then presses the neutral button so the screen can
        // move on.
        return screen.dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
                .also { screen.dialog!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick() }
    }

    /** From the app's start to Home, which offers the server's newer software. */
    private fun home(latestFirmware: Int? = 600): HomeActivity {
        // A null argument leaves the server with no latest firmware, as the language tests use it.
        // Otherwise the map describes the given version, 600 by default, with English and French.
        rule.server.bluetooth.latestFirmware = latestFirmware?.let {
            mapOf("name" to "6.0", "description" to "Quieter", "info_url" to "", "created_at" to 0,
                    "firmware_version" to it, "persistent_store_version" to 1, "filesystem_version" to 1, "languages" to listOf("en", "fr"))
        }
        // The headset must be attached before BootActivity starts, since the walk expects
        // Connecting and then Home.
        headset.attach(app)
        Robolectric.buildActivity(BootActivity::class.java).setup()
        screens.next(ConnectingActivity::class.java)
        return screens.next(HomeActivity::class.java)
    }

    /** Home offers the update on a screen of its own; the settings' software row opens another. */
    private fun updating(fromSettings: Boolean = false): FirmwareUpdatingActivity {
        val home = home()
        // After Home, the app opens FirmwareInfoActivity by itself. Both paths start from this
        // offer.
        val offer = screens.next(FirmwareInfoActivity::class.java)
        if (fromSettings) {
            // The settings path first closes the offer. It then starts FirmwareUpdateActivity from
            // Home and starts the update from that screen's button.
            offer.findViewById<View>(R.id.button_close).performClick()
            home.startActivity(Intent(home, FirmwareUpdateActivity::class.java))
            screens.next(FirmwareUpdateActivity::class.java).findViewById<View>(R.id.button_start).performClick()
        } else {
            offer.findViewById<View>(R.id.button_start).performClick()
        }
        // Either path lands on the same updating screen, whose alert the tests then read.
        return screens.next(FirmwareUpdatingActivity::class.java)
    }

    @Test
    fun theUpdateEndsOnTheNewVersionBackOnHome() {
        // Uses the settings path. After the success alert the app boots again and returns to Home,
        // and only then is the version checked.
        assertEquals(app.getString(R.string.upgrade_successful), alert(updating(true)))
        screens.next(BootActivity::class.java)
        screens.next(HomeActivity::class.java)
        // 600 is the version the server offered in home, now installed on the headset.
        assertEquals(600, headset.firmwareVersion)
    }

    @Test
    fun theChosenLanguageIsTheHeadsetsAfterTheRun() {
        // No firmware on the server, so this run is about the language only.
        val home = home(null)
        // As the device settings' language row does
        home.startActivity(Intent(home, LanguageUpdateActivity::class.java))
        screens.next(LanguageUpdateActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView).run {
            // An exact 500 by 1000 size and a layout give the list real bounds. It then binds view
            // holders, so position 1 can be found and clicked.
            measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 500, 1000)
            findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The confirmation dialog's positive button starts the change, and the updating screen
        // follows with a success alert.
        assertEquals(app.getString(R.string.change_lang_successful), alert(screens.next(LanguageUpdatingActivity::class.java)))
        screens.next(BootActivity::class.java)
        screens.next(HomeActivity::class.java)
        // Position 1's language is on the headset after the reboot back to Home.
        assertEquals("fr", headset.language)
    }

    @Test
    fun aLowBatteryStopsTheUpdate() {
        // 20 is low enough that the run stops with the battery alert.
        headset.battery = 20
        assertEquals(app.getString(R.string.battery_too_low), alert(updating()))
        screens.next(HomeActivity::class.java)
        // Still 537, not the offered 600: nothing was installed, and Home returns without a
        // reboot.
        assertEquals(537, headset.firmwareVersion)
    }

    @Test
    fun aModuleErrorShowsTheFailure() {
        home()
        // The firmware is cleared after Home has made its offer. The offer's start button then
        // finds nothing on the server, and the run ends in the failure alert.
        rule.server.bluetooth.latestFirmware = null
        screens.next(FirmwareInfoActivity::class.java).findViewById<View>(R.id.button_start).performClick()
        assertEquals(app.getString(R.string.upgrade_failure), alert(screens.next(FirmwareUpdatingActivity::class.java)))
        screens.next(HomeActivity::class.java)
    }

    @Test
    fun noReconnectWithinTheTimeoutShowsTheAlert() {
        // The headset does not come back after the install, so the screen waits on its reconnect
        // timer.
        headset.staysAwayAfterInstall = true
        val updating = updating()
        // The activity's timer runs on real time: 90 s made short
        FirmwareUpdatingActivity::class.java.getDeclaredField("RECONNECT_TIMEOUT").apply { isAccessible = true }.setLong(updating, 200)
        assertEquals(app.getString(R.string.please_reconnect_message), alert(updating))
        // The timer runs on real time, so it is cancelled to keep it from firing after the test.
        updating.reconnectTimer!!.cancel()
    }

    /** The change to French, as the language screen starts it. */
    private fun changingLanguage() = screens.start(LanguageUpdatingActivity::class.java,
            LanguageUpdatingActivity.newInstance(app, Languages.getByCode("fr")!!))

    @Test
    fun closingTheScreenAfterALanguageChangeKeepsTheHeadsetConnected() {
        // No firmware on the server. The language change is started directly instead of through
        // the settings row.
        home(null)
        assertEquals(app.getString(R.string.change_lang_successful), alert(changingLanguage()))
        // Destroys the updating screen after its alert. The battery read that follows shows the
        // headset link still answers commands.
        screens.controller!!.pause().stop().destroy()
        val device = NuraBluetoothManager.selectedDevice!!
        var read: Boolean? = null
        // The first callback sets true on a parsed reply and the second sets false on failure;
        // either one ends the wait.
        ReadBattery().requestParsed(device, { read = true }, { read = false }).queue(device)
        waitUntil { read != null }
        assertEquals(true, read)
    }

    @Test
    fun withoutASessionAfterAnUpdateOnlyBootReconnects() {
        val updating = updating()
        // The session is cleared only after the headset dropped following the upload, so the test
        // covers the reconnect and not the upload.
        waitUntil { updating.disconnectedAfterUpload }
        APIManager.userSessionID = null
        // Without a session the app goes to Boot, and the Bluetooth manager is left
        // A2DP_CONNECTED, with the reconnect left to Boot.
        screens.expect(BootActivity::class.java)
        assertEquals(NuraBluetoothManager.State.A2DP_CONNECTED, NuraBluetoothManager._state)
        updating.reconnectTimer!!.cancel()
    }

    @Test
    fun withoutASessionAfterALanguageChangeOnlyBootReconnects() {
        home(null)
        val updating = changingLanguage()
        // The same check as the firmware case, for a language change started straight from its
        // screen.
        waitUntil { updating.disconnectedAfterUpload }
        APIManager.userSessionID = null
        screens.expect(BootActivity::class.java)
        assertEquals(NuraBluetoothManager.State.A2DP_CONNECTED, NuraBluetoothManager._state)
        updating.reconnectTimer!!.cancel()
    }
}
