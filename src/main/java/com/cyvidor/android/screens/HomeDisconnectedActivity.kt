/*
 * Screen shown while the device is not connected. It offers buttons for system Bluetooth settings,
 * connection help and a settings screen, plus a referral menu item. When launched with an error
 * message, it shows an alert first. The alert's closure turns on the inherited
 * jumpToConnectingScreen flag and calls handleA2DPConnected if A2DP is already connected. Without
 * a message, the flag is turned on at once.
 */
package com.cyvidor.android.screens

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton

import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.screens.menu.CyvidorSettingsActivity
import com.cyvidor.android.screens.referral.ReferralHomeActivity
import com.cyvidor.android.shared.NuraActivity
import com.cyvidor.android.ui.NuraChevronButton

class HomeDisconnectedActivity : NuraActivity() {
    companion object {
        val EXTRA_ERROR_MESSAGE = "error_message"
    }

    /**
     * Stays false while an error alert is pending. It becomes true either immediately, when there
     * is no error extra, or from the alert's closure.
     */
    override var jumpToConnectingScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_disconnected)

        val toolbar = findViewById<View>(R.id.include_home_disconnected).findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = null

        findViewById<NuraChevronButton>(R.id.button_open_bluetooth_settings).setOnClickListener {
            val intent = Intent()
            intent.action = Settings.ACTION_BLUETOOTH_SETTINGS
            // NEW_TASK with MULTIPLE_TASK opens the system Bluetooth settings in its own task
            // rather than on top of this screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            startActivity(intent)
        }

        findViewById<Button>(R.id.button_need_help).setOnClickListener {
            startActivity(Intent(this, NeedHelpConnectingActivity::class.java))
        }

        findViewById<ImageButton>(R.id.menuButton).setOnClickListener {
            startActivity(Intent(this, CyvidorSettingsActivity::class.java))
        }

        val errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE)
        if (errorMessage == null) {
            jumpToConnectingScreen = true
            return
        }

        // The closure re-checks the Bluetooth state and calls handleA2DPConnected directly when
        // the state is A2DP_CONNECTED.
        showAlert(getString(R.string.failed_to_connect), errorMessage, {
            jumpToConnectingScreen = true

            if (NuraBluetoothManager._state == NuraBluetoothManager.State.A2DP_CONNECTED) {
                handleA2DPConnected()
            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_home_disconnected, menu)

        // menu is nullable, so the referral item is configured only when a menu was actually
        // passed in.
        menu?.let {
            val item = it.findItem(R.id.action_referral)

            // This is plain let, not ?.let, so the block also runs when there is no user data.
            // Example: no user data gives a visible item; a discount of 0 hides it; any other
            // discount shows it.
            NuraPreferences.userData.let { userData ->
                item.isVisible = userData == null || userData.referralsDiscount != 0
            }
        }

        return true
    }

    /**
     * Only the referral item is handled here; every other item falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            R.id.action_referral -> {
                startActivity(Intent(this, ReferralHomeActivity::class.java))
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
