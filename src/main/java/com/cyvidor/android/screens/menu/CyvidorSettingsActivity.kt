/*
 * Builds the top-level settings menu as a form of tappable rows in a recycler view and keeps two
 * of those rows in step with connectivity. onCreate assembles the rows, each click opening another
 * screen or showing an alert, then registers a custom view binder that draws them. The account and
 * device rows get ids from Tag, so the network and Bluetooth handlers can find them later and
 * toggle their overlay. onResume runs both handlers so the banner and overlays match the current
 * state whenever the screen returns.
 */
package com.cyvidor.android.screens.menu

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View

import com.cyvidor.android.Constants
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.api.endpoints.AuthenticationAPI
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.screens.LandingActivity
import com.cyvidor.android.screens.WebViewActivity
import com.cyvidor.android.screens.menu.fields.NuraCustomElement
import com.cyvidor.android.screens.menu.fields.NuraCustomViewBinder
import com.cyvidor.android.screens.menu.fields.nuraCustom
import com.cyvidor.android.screens.referral.ReferralHomeActivity
import com.thejuki.kformmaster.helper.FormBuildHelper
import com.thejuki.kformmaster.helper.form
import com.thejuki.kformmaster.helper.header
import kotlinx.android.synthetic.main.activity_cyvidor_settings.*

class CyvidorSettingsActivity : BaseSettingsActivity() {

    // Each ordinal serves as a form element id, so the account row is 0 and the device row is 1
    // when looked up through formBuilder.
    enum class Tag {
        Account,
        Device
    }

    // Stays null until onCreate builds the form; the state handlers use safe calls, so they do
    // nothing before then.
    var formBuilder: FormBuildHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cyvidor_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.let {
            it.setIcon(R.drawable.settings_nura_logo)
        }
        // The offline banner is visible only while networkConnected is false;
        // handleNetworkStateChanged repeats this rule for later changes.
        network_connection_indicator.visibility = if (networkConnected) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // The non-null assertion throws if no user data is stored, so this screen assumes a
        // signed-in user.
        val userData = NuraPreferences.userData!!

        formBuilder = form(this, recyclerView) {

            header { /* spacer */ }

            nuraCustom(Tag.Account.ordinal) {
                subtitle = getString(R.string.your_account_heading)
                title = "${userData.firstName} ${userData.lastName}\n${userData.email}"
                rightImageId = R.drawable.chevron_right_black
                // The overlay only marks the row as unavailable; the click still fires and shows
                // the offline alert instead of navigating.
                overlay = !networkConnected
                onClick = {
                    if (networkConnected) {
                        startActivity(Intent(this@CyvidorSettingsActivity, AccountSettingsActivity::class.java))
                    } else {
                        showAlert(getString(R.string.offline_mode), getString(R.string.offline_message_update_profile))
                    }
                }
            }

            header { /* spacer */ }

            nuraCustom(Tag.Device.ordinal) {
                title = getString(R.string.cyvidor_settings_heading)
                leftImageId = R.drawable.settings_cyvidor
                rightImageId = R.drawable.chevron_right_black
                overlay = device == null
                // The firmware indicator appears only when a device is present and reports upgrade
                // info; a null device gives null here.
                indicatorId = if (device?.firmwareUpgradeInfo != null) R.drawable.settings_firmware_indicator else null
                onClick = {
                    if (device != null) {
                        startActivity(Intent(this@CyvidorSettingsActivity, DeviceSettingsActivity::class.java))
                    } else {
                        // With no device but an A2DP connection, the user is told to leave the
                        // menu to connect; in every other state, that the headphones must be
                        // connected.
                        if (NuraBluetoothManager._state == NuraBluetoothManager.State.A2DP_CONNECTED) {
                            showAlert(getString(R.string.not_connected), getString(R.string.exit_menu_to_connect))
                        } else {
                            showAlert(getString(R.string.not_connected), getString(R.string.must_be_connected_to_nuraphones))
                        }
                    }
                }
            }

            nuraCustom {
                title = getString(R.string.help_and_support)
                leftImageId = R.drawable.settings_help
                rightImageId = R.drawable.external_arrow
                onClick = {
                    startActivity(WebViewActivity.getInstance(this@CyvidorSettingsActivity, Constants.helpAndSupportURL, getString(R.string.help_and_support)))
                }
            }

            val currentUser = NuraPreferences.userData
            // The referral row is shown when there is no stored user or the user's referral
            // discount is non-zero.
            if (currentUser == null || currentUser.referralsDiscount != 0) {
                nuraCustom {
                    title = getString(R.string.refer_a_friend)
                    // Shows the referral count capped at 6, e.g. 4 confirmed plus 3 pending gives
                    // min(6, 7) = 6 and displays "(6/6)".
                    error = "(${minOf(6, userData.confirmedReferrals + userData.pendingReferrals)}/6)"
                    leftImageId = R.drawable.settings_refer
                    rightImageId = R.drawable.chevron_right_black
                    onClick = {
                        if (Constants.journalist)
                            showJournalistAlert()
                        else
                            startActivity(Intent(this@CyvidorSettingsActivity, ReferralHomeActivity::class.java))
                    }
                }
            }

            nuraCustom {
                title = getString(R.string.about_nura_heading)
                leftImageId = R.drawable.settings_nura
                rightImageId = R.drawable.chevron_right_black
                onClick = {
                    startActivity(Intent(this@CyvidorSettingsActivity, AboutNuraSettings::class.java))
                }
            }

            header { /* spacer */ }

            nuraCustom {
                // This row sets no title, so the log out label comes from the error field alone.
                error = getString(R.string.log_out)
                onClick = {
                    AlertDialog.Builder(this@CyvidorSettingsActivity)
                        .setTitle(getString(R.string.log_out))
                        .setMessage(getString(R.string.confirm_log_out))
                        .setPositiveButton(getString(R.string.log_out), { _, _ -> logout() })
                        .setNegativeButton(getString(R.string._cancel), { _, _ -> })
                        .create().show()
                }
            }

            header { /* spacer */ }
        }
        // Registered after form() returns because the binder needs the finished formBuilder.
        formBuilder?.registerCustomViewBinder(NuraCustomViewBinder(this, formBuilder!!).viewBinder)
    }

    // Logs out, opens the landing screen, then finishAffinity closes this activity and those below
    // it in the task, so Back cannot return to the settings.
    fun logout() {
        AuthenticationAPI.logout(this)
        startActivity(Intent(this, LandingActivity::class.java))
        finishAffinity()
    }

    // The nullable cast turns a missing account row into a no-op rather than a crash; its overlay
    // shows while offline.
    override fun handleNetworkStateChanged(newState: Boolean) {
        network_connection_indicator.visibility = if (newState) {
            View.GONE
        } else {
            View.VISIBLE
        }
        (formBuilder?.getFormElement(CyvidorSettingsActivity.Tag.Account.ordinal) as NuraCustomElement?)?.showOverlay(!newState)
    }

    // newState is not used; the device overlay is derived from whether device is null at the time
    // of the call.
    override fun handleBluetoothStateChanged(newState: NuraBluetoothManager.State) {
        (formBuilder?.getFormElement(CyvidorSettingsActivity.Tag.Device.ordinal) as NuraCustomElement?)?.showOverlay(device == null)
    }

    override fun onResume() {
        super.onResume()
        handleBluetoothStateChanged(NuraBluetoothManager._state)
        handleNetworkStateChanged(networkConnected)
    }
}
