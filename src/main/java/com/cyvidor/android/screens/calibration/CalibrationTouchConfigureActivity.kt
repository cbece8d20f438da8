/*
 * Lets the user assign a ButtonFunction to each of four headset touch gestures (left or right,
 * single or double), either as a calibration step or, when started through getMenuIntent, as a
 * standalone settings page with a toolbar. onCreate connects each NuraTouchButton's dialog
 * callback to itemChosen. itemChosen builds a changed copy of the device's current
 * ButtonConfiguration and queues a SetButtonConfiguration command. A control's label changes only
 * when that command's response parses. Touch-button indications from the headset make the matching
 * control flash, so the user can see which gesture was detected.
 */
package com.cyvidor.android.screens.calibration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.cyvidor.android.R
import com.cyvidor.android.commands.encrypted.buttons.SetButtonConfiguration
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.screens.HomeActivity
import com.cyvidor.android.types.ButtonConfiguration
import com.cyvidor.android.types.ButtonFunction
import com.cyvidor.android.ui.NuraTouchButton
import kotlinx.android.synthetic.main.activity_calibration_touch_configure.*

class CalibrationTouchConfigureActivity : CalibrationActivity() {
    override var shouldStopMusic: Boolean = false
    override var shouldAbort: Boolean = false

    companion object {
        /**
         * getMenuIntent sets this extra to true; onCreate reads it with a default of false, so a
         * plain intent gives the calibration layout with continue and back buttons.
         */
        val ARG_MENU = "MENU"

        fun getMenuIntent(c: Context): Intent {
            val intent = Intent(c, CalibrationTouchConfigureActivity::class.java)
            intent.putExtra(ARG_MENU, true)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_touch_configure)

        if (intent.getBooleanExtra(ARG_MENU, false)) {
            button_continue.visibility = View.GONE
            button_back.visibility = View.GONE
            appbar_layout.visibility = View.VISIBLE
            toolbar.apply {
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.title = getString(R.string.configure_buttons)
            }
            // The !! operator throws if previousFlags is null when the screen is opened in menu
            // mode.
            flagsToSet = previousFlags!!
        }

        button_continue.setOnClickListener {
            successTransition = true
            Intent(this, CalibrationPowerActivity::class.java).apply {
                startActivity(this)
            }
        }

        button_back.setOnClickListener {
            successTransition = true
            finish()
        }
        // Without a device, the navigation buttons still work, but the four gesture controls get
        // no callbacks and keep their layout text.
        val device = device ?: return

        buttonLeftSingle.apply {
            setDialogCallback {
                itemChosen(true, true, it, buttonLeftSingle)
            }
        }
        buttonLeftDouble.apply {
            setDialogCallback {
                itemChosen(true, false, it, buttonLeftDouble)
            }
        }
        buttonRightSingle.apply {
            setDialogCallback {
                itemChosen(false, true, it, buttonRightSingle)
            }
        }
        buttonRightDouble.apply {
            setDialogCallback {
                itemChosen(false, false, it, buttonRightDouble)
            }
        }

        val config = device.currentButtonConfiguration
        if (config != null) {
            buttonLeftSingle.setFunctionText(getString(config.leftSingle.description))
            buttonRightSingle.setFunctionText(getString(config.rightSingle.description))
            // Double gestures are only offered when firmwareVersion is above 510; at 510 or below
            // both double controls are disabled. The !! operator throws if the version is null.
            if (device.firmwareVersion!! > 510) {
                // A null double function is shown with the button_none string.
                buttonLeftDouble.setFunctionText(getString(config.leftDouble?.description ?: R.string.button_none))
                buttonRightDouble.setFunctionText(getString(config.rightDouble?.description ?: R.string.button_none))
            } else {
                buttonLeftDouble.isEnabled = false
                buttonRightDouble.isEnabled = false
            }
        }
    }

    override fun handleIndicationReceived(indication: IndicationFromHeadset) {
        // Indications other than TouchButtonPressed are ignored.
        if (indication.identifier != IndicationFromHeadset.Identifier.TouchButtonPressed) {
            return
        }

        // 0x00 and 0x01 flash the left single and left double controls, 0x03 and 0x04 flash the
        // right ones, and 0x02, 0x05 or any unlisted value flash nothing.
        when (indication.value) {
            0x00 -> buttonLeftSingle.flash()
            0x01 -> buttonLeftDouble.flash()
            0x02 -> return
            0x03 -> buttonRightSingle.flash()
            0x04 -> buttonRightDouble.flash()
            0x05 -> return
        }
    }

    // left and single pick which gesture slot fn replaces, and button is the control whose label
    // is updated on success. The call returns silently if there is no device, profile ID or
    // current configuration.
    private fun itemChosen(left: Boolean, single: Boolean, fn: ButtonFunction, button: NuraTouchButton) {
        val device = device ?: return
        val profileID = device.currentProfileID ?: return
        val config = device.currentButtonConfiguration ?: return

        var newConfig: ButtonConfiguration? = null

        // At most one branch matches, and only if fn differs from the stored value. For example,
        // choosing the current leftSingle function leaves newConfig null, so no command is sent.
        when {
            left and single and (config.leftSingle != fn) -> newConfig = config.copy(leftSingle = fn)
            !left and single and (config.rightSingle != fn) -> newConfig = config.copy(rightSingle = fn)
            left and !single and (config.leftDouble != fn) -> newConfig = config.copy(leftDouble = fn)
            !left and !single and (config.rightDouble != fn) -> newConfig = config.copy(rightDouble = fn)
        }

        if (newConfig == null) return

        // The success and failure callbacks are attached before the command is queued. On failure
        // the label keeps its old text and an alert shows the error.
        SetButtonConfiguration(device, profileID, newConfig).apply {
            requestParsed(
                {
                    button.setFunctionText(getString(fn.description))
                },
                {
                    showAlert(getString(R.string.error), it.toString())
                }
            )
            queue(device)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Close returns to HomeActivity and finishes this screen; every item, including close,
            // is also passed to super.
            R.id.close -> {
                successTransition = true
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
