/*
 * Shows the connected device's firmware state and sends the user on from there. If
 * `firmwareUpgradeInfo` is present, the screen shows the upgrade description and its button opens
 * `FirmwareUpdatingActivity`. Otherwise it shows the current firmware version and its button opens
 * `FirmwareInfoActivity`. `onCreate` sets up the toolbar and button before checking `device`.
 * `updateInformation` and `pressedContinue` both test the same `firmwareUpgradeInfo` null check,
 * so the text shown and the screen reached always match.
 */
package com.cyvidor.android.screens.menu

import android.os.Bundle
import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import com.cyvidor.android.R
import com.cyvidor.android.screens.HomeDisconnectedActivity
import com.cyvidor.android.types.FirmwareUpgradeInfo
import com.cyvidor.android.ui.NuraChevronButton

class FirmwareUpdateActivity : BaseSettingsActivity() {

    var upgradeInfo: FirmwareUpgradeInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_firmware_update)

        val myToolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.software_upgrade)

        findViewById<NuraChevronButton>(R.id.button_start).setOnClickListener {
            pressedContinue()
        }

        // With no device there is nothing to show, so this goes to the disconnected home screen.
        // `finishAffinity` also closes the activities below this one in the task, so Back cannot
        // return to settings.
        if (device == null) {
            val intent = Intent(this, HomeDisconnectedActivity::class.java)
            startActivity(intent)
            finishAffinity()
            return
        }

        updateInformation()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar Up arrow behaves exactly like the Back button.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun updateInformation() {
        device?.let { device ->
            device.firmwareUpgradeInfo?.let { upgradeInfo ->
                findViewById<ImageView>(R.id.image_firmware).setImageDrawable(getDrawable(R.drawable.settings_firmware_indicator))
                findViewById<TextView>(R.id.text_view_heading).setText(R.string.upgrade_title)
                findViewById<TextView>(R.id.text_view_description).apply {
                    text = getString(R.string.upgrade_description, upgradeInfo.description)
                }

                findViewById<NuraChevronButton>(R.id.button_start).setText(R.string.upgrade_button)
            } ?: run {
                findViewById<ImageView>(R.id.image_firmware).setImageDrawable(getDrawable(R.drawable.firmware_success))
                findViewById<TextView>(R.id.text_view_heading).setText(R.string.up_to_date_title)
                findViewById<TextView>(R.id.text_view_description).apply {
                    // The string resource is rendered as HTML. `firmwareVersion` must be non-null
                    // here, or `!!` throws.
                    text = Html.fromHtml(getString(R.string.up_to_date_description, device.firmwareVersion!!))
                }
                findViewById<NuraChevronButton>(R.id.button_start).setText(R.string.whats_new)
            }
        }
    }

    private fun pressedContinue() {
        device?.let { device ->
            val intent = device.firmwareUpgradeInfo?.let {
                Intent(this@FirmwareUpdateActivity, FirmwareUpdatingActivity::class.java)
            } ?: run {
                Intent(this@FirmwareUpdateActivity, FirmwareInfoActivity::class.java)
            }
            // Both destinations open with a fade-in/fade-out transition instead of the default
            // animation.
            startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle())
        }
    }
}
