/*
 * Exercises the settings menu against a signed-in account and a HeadsetStandIn connected through
 * NuraBluetoothManager. signInAndConnect runs before each test: it signs in, starts an app session
 * and login check, attaches the headset, and waits until both the connection and the stored user
 * data are ready. Helpers find form rows by title text, tap value widgets, read alerts from
 * NuraActivity.dialog and pick items from the latest MaterialDialog, so each test reads as a
 * user's taps. The last tests bind menu rows directly, checking that a recycled row keeps nothing
 * from the element it showed before.
 */
package com.cyvidor.android.menu

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.ScreenWalk
import com.cyvidor.android.ServerRule
import com.cyvidor.android.api.endpoints.AppSessionAPI
import com.cyvidor.android.api.endpoints.AuthenticationAPI
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.disconnectAndDetach
import com.cyvidor.android.screens.HomeDisconnectedActivity
import com.cyvidor.android.screens.LandingActivity
import com.cyvidor.android.screens.menu.AccountSettingsActivity
import com.cyvidor.android.screens.menu.CyvidorSettingsActivity
import com.cyvidor.android.screens.menu.CyvidorSettingsActivity.Tag
import com.cyvidor.android.screens.menu.DeviceSettingsActivity
import com.cyvidor.android.screens.menu.fields.NuraCustomElement
import com.cyvidor.android.screens.menu.fields.NuraCustomViewBinder
import com.cyvidor.android.server.StandInServer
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Tall enough that every form row is laid out
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    // ANC is on by default; the EU limit is on too before the app connects
    private val headset = HeadsetStandIn().apply { analog = 3; digital = 4 }
    /**
     * The server's record of the signed-in user; the account test reads the saved edits back from
     * it.
     */
    private lateinit var user: StandInServer.User
    private val screens = ScreenWalk()
    @get:Rule val api = ServerRule()

    @Before fun signInAndConnect() {
        user = api.server.signIn { firstName = "Ann"; lastName = "Lee" }
        // The login check is started after the session, from its success callback. Its errors are
        // rethrown.
        AppSessionAPI.start("2.3.6", 41, null, NuraPreferences.uuid!!, "en_US", { AuthenticationAPI.checkLoginStatus({ }, { throw it }) }, { throw it })
        headset.attach(app)
        NuraBluetoothManager.start(app)
        var connected = false
        // A failed connect throws from inside the callback, turning the failure into an
        // AssertionError.
        NuraBluetoothManager.connect(app, NuraBluetoothManager.connectedA2DPDevice!!, true, { connected = true }, {}, { throw AssertionError(it) })
        // Both must be ready because the connection and the user data arrive through separate
        // asynchronous paths.
        waitUntil { connected && NuraPreferences.userData != null }
    }

    @After fun disconnect() = headset.disconnectAndDetach()

    // The menu as Home's menu button opens it
    private fun menu() = Robolectric.buildActivity(CyvidorSettingsActivity::class.java, Intent(app, CyvidorSettingsActivity::class.java)).setup().get()

    /**
     * The form element is looked up by the Tag's ordinal and its row is clicked as a user would.
     */
    private fun tap(menu: CyvidorSettingsActivity, tag: Tag) = menu.formBuilder!!.getFormElement<NuraCustomElement>(tag.ordinal).itemView!!.performClick()

    // The form row showing the text (any case)
    private fun row(screen: Activity, text: Int) = screen.findViewById<RecyclerView>(R.id.recyclerView).let { list ->
        (0 until list.childCount).map(list::getChildAt).first { row ->
            ArrayList<View>().also { row.findViewsWithText(it, screen.getString(text), View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
        }
    }

    /**
     * Clicks the value widget of the row with that title. Tests use it both to flip switches and
     * to open pickers.
     */
    private fun tapValue(screen: Activity, text: Int) = row(screen, text).findViewById<View>(R.id.formElementValue).performClick()

    /**
     * Waits for the dialog to show, returns its message and dismisses it. The next call then waits
     * for a fresh dialog rather than reading this one again.
     */
    private fun alert(screen: NuraActivity): String {
        waitUntil { screen.dialog?.isShowing == true }
        return screen.dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString().also { screen.dialog!!.dismiss() }
    }

    /**
     * Throws ClassCastException if the most recent dialog isn't a MaterialDialog.
     */
    private fun material() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * The dialog's list is measured and laid out at 500 by 1000 so that view holders exist.
     * Otherwise findViewHolderForAdapterPosition returns null and the !! throws.
     */
    private fun pick(position: Int) = material().recyclerView.run {
        measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 500, 1000)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun deviceSettings(): DeviceSettingsActivity {
        val menu = menu()
        tap(menu, Tag.Device)
        // Tapping the Device row must start DeviceSettingsActivity straight away, since the
        // timeout is 0.
        return screens.next(DeviceSettingsActivity::class.java, timeoutMillis = 0)
    }

    private fun switchOn(screen: Activity, title: Int) = row(screen, title).findViewById<CompoundButton>(R.id.formElementValue).isChecked

    @Test fun eachDeviceSettingsActionChangesTheHeadset() {
        val screen = deviceSettings()
        // The switches show the headset's ANC on and EU limit on; one tap turns each off
        assertTrue(switchOn(screen, R.string.title_anc) && switchOn(screen, R.string.title_eu))
        // Each tap sends a write to the headset. The wait polls the headset's state until ANC is
        // off and both attenuation values are 0.
        tapValue(screen, R.string.title_anc)
        tapValue(screen, R.string.title_eu)
        waitUntil { !headset.profiles[0].anc && headset.analog == 0 && headset.digital == 0 }
        tapValue(screen, R.string.delete_profile)
        // Position 1 is the second profile, which isn't current, so the deletion goes ahead.
        pick(1)
        waitUntil { headset.profiles[1].name == null }
        tapValue(screen, R.string.discoverable_mode)
        // Confirms the dialog's positive action; discoverable mode and clearing the pairing list
        // each ask for confirmation.
        material().getActionButton(DialogAction.POSITIVE).performClick()
        tapValue(screen, R.string.clear_paired)
        material().getActionButton(DialogAction.POSITIVE).performClick()
        waitUntil { headset.discoverableSeconds == 120 && headset.pairedDevicesCleared }
        tapValue(screen, R.string.factory_reset)
        material().getActionButton(DialogAction.POSITIVE).performClick()
        waitUntil { headset.resets == 1 }
        // Lets 5000 ms of app time pass so the reset's disconnect reaches the app, which then
        // shows HomeDisconnectedActivity.
        screens.idle(5000)
        screens.expect(HomeDisconnectedActivity::class.java)
        assertEquals(listOf(null, null, null), headset.profiles.map { it.name })
        // The first two button bytes of profiles 0 and 2 are cleared along with every profile
        // name.
        assertEquals(listOf<Byte>(0, 0, 0, 0), headset.profiles[0].buttons.take(2) + headset.profiles[2].buttons.take(2))
        assertTrue(screen.isFinishing)
    }

    @Test fun aFailedAncOrEuWriteSetsTheSwitchBack() {
        val screen = deviceSettings()
        for (title in listOf(R.string.title_anc, R.string.title_eu)) {
            // Corrupts the next reply so the write fails. The app must show the failure alert and
            // set the switch back to its previous on state.
            headset.tamperNextReply = true
            tapValue(screen, title)
            assertEquals(app.getString(R.string.failed_changing_settings), alert(screen))
            assertTrue(switchOn(screen, title))
        }
    }

    @Test fun deletingTheCurrentProfileIsRefusedAndAnotherLeavesTheList() {
        val screen = deviceSettings()
        tapValue(screen, R.string.delete_profile)
        // The current profile is listed with the R.string.current suffix; empty slots aren't
        // listed.
        assertEquals(listOf("Alice ${app.getString(R.string.current)}", "Bob"), material().items!!.map { it.toString() })
        pick(0)
        // Picking the current profile is refused with an alert and nothing is sent to the headset.
        assertEquals(app.getString(R.string.cannot_delete_current_profile), alert(screen))
        tapValue(screen, R.string.delete_profile)
        pick(1)
        // The success message is formatted with the deleted profile's name.
        assertEquals(app.getString(R.string.deleting_profile_success, "Bob"), alert(screen))
        tapValue(screen, R.string.delete_profile)
        // Only the current profile remains, and the headset still holds its name in slot 0.
        assertEquals(listOf("Alice ${app.getString(R.string.current)}"), material().items!!.map { it.toString() })
        assertEquals("Alice", headset.profiles[0].name)
    }

    @Test fun editTheAccountAndSaveThenLogOutToLanding() {
        val menu = menu()
        tap(menu, Tag.Account)
        val account = screens.next(AccountSettingsActivity::class.java, timeoutMillis = 0)
        // The first name is typed straight into the row's field; it is saved only when Save is
        // pressed.
        row(account, R.string.first_name).findViewById<EditText>(R.id.formElementValue).setText("Anna")
        // In the gender picker that opens, list position 1 is saved as "female".
        tapValue(account, R.string.gender)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Toggles the consent switch from off to on; the check below expects true on the server.
        tapValue(account, R.string.keep_me_informed)
        account.findViewById<View>(R.id.saveButton).performClick()
        assertEquals(app.getString(R.string.profile_changes_saved), alert(account))
        // The last name is unchanged from sign-in, which shows that saving sends only the edited
        // fields.
        assertEquals(listOf("Anna", "Lee", "female", true), listOf(user.firstName, user.lastName, user.gender, user.marketingConsent))
        // List position 3 is saved as "unspecified", and the row shows the prefer-not-to-say text.
        tapValue(account, R.string.gender)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 3)
        account.findViewById<View>(R.id.saveButton).performClick()
        assertEquals(app.getString(R.string.profile_changes_saved), alert(account))
        assertEquals(Pair("unspecified", app.getString(R.string.gender_prefer_not)),
            Pair(user.gender, row(account, R.string.gender).findViewById<TextView>(R.id.formElementValue).text.toString()))
        // Log out is a row in the menu itself and asks for confirmation first.
        row(menu, R.string.log_out).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the confirm click posted to the main looper before the started screen is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LandingActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        waitUntil { NuraPreferences.authToken == null }
        // The menu finishes and the server holds no tokens, so logging out also revoked the token
        // on the server.
        assertEquals(Pair(true, 0), Pair(menu.isFinishing, api.server.tokens.size))
    }

    @Test fun offlineTheAccountRowShowsTheOfflineAlert() {
        val menu = menu()
        // Clearing the active network and broadcasting the change is what the menu listens to for
        // going offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil { !menu.networkConnected }
        tap(menu, Tag.Account)
        assertEquals(app.getString(R.string.offline_message_update_profile), alert(menu))
        // Offline, the account row only shows the alert and starts no screen.
        assertNull(shadowOf(menu).nextStartedActivity)
    }

    /**
     * Set only by full()'s click handler; aRecycledRowShowsOnlyTheNewElement checks that it stays
     * false.
     */
    private var tapped = false
    /**
     * An element with every optional part set, so binding over it shows what a later bind must
     * undo.
     */
    private fun full() = NuraCustomElement().apply {
        title = "Full"; subtitle = "Sub"; value = "1"; leftImageId = R.drawable.settings_nura; overlay = true; onClick = { tapped = true }
    }

    private fun plain() = NuraCustomElement().apply { title = "Plain" }

    // One row of the menu's list bound to each element in turn, as when it is recycled
    private fun recycled(vararg elements: NuraCustomElement): View {
        val menu = menu()
        val binder = NuraCustomViewBinder(menu, menu.formBuilder!!).viewBinder
        // One holder is created and reused, so binding it more than once reproduces a recycled
        // row.
        val holder = binder.createViewHolder(menu.findViewById(R.id.recyclerView))
        elements.forEach { binder.bindView(it, holder, listOf()) }
        return holder.itemView
    }

    /**
     * Only VISIBLE counts, so GONE and INVISIBLE both read as not shown.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test fun aRowBoundAgainKeepsItsTitleMargin() {
        val margin = { row: View -> (row.findViewById<View>(R.id.formElementTitle).layoutParams as ViewGroup.MarginLayoutParams).marginStart }
        // Binding the same element twice must give the same start margin as binding it once. The
        // test fails if a second bind adds to the margin again.
        assertEquals(margin(recycled(full())), margin(recycled(full(), full())))
    }

    // Overlay, images, value, click handler, subtitle and its height all go with the old element
    @Test fun aRecycledRowShowsOnlyTheNewElement() {
        val row = recycled(full(), plain())
        assertFalse(row.shown(R.id.disableOverlay) || row.shown(R.id.imageLeft) || row.shown(R.id.formElementValue) || row.shown(R.id.formElementSubtitle))
        row.performClick()
        assertFalse(tapped)
        // The row's height must return to WRAP_CONTENT once the subtitle is gone.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.layoutParams.height)
    }
}
