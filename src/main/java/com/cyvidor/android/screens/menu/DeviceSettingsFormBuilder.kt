/*
 * Builds the device settings screen as a list of form rows, each reading its current value from
 * the connected device and sending taps back to the owning activity. Rows fall into groups
 * separated by empty headers: device name, device info and updates, EU limiter switches, fit and
 * hearing tests, and reset. Whether a row is greyed out is computed from network state and device
 * data only once, while the form is built. The click handlers check the same conditions again when
 * tapped, so a greyed-out row shows an explanatory alert instead of opening a screen.
 */
package com.cyvidor.android.screens.menu

import android.content.Intent
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.screens.menu.fields.nuraCustom
import com.thejuki.kformmaster.helper.FormBuildHelper
import com.thejuki.kformmaster.helper.header
import com.thejuki.kformmaster.helper.switch

/**
 * Implements the function type (FormBuildHelper) -> Unit, so an instance can be passed wherever a
 * form-building lambda is expected; invoke is the entry point.
 */
class DeviceSettingsFormBuilder(internal val activity: DeviceSettingsActivity, internal val device: NuraBluetoothDevice) : (FormBuildHelper) -> Unit {
    // Builds the device settings form
    override fun invoke(form: FormBuildHelper) {
        form.header { }
        // No onClick is set here, so this row does nothing when tapped.
        form.nuraCustom { title = activity.getString(R.string.change_device_name) }

        form.header { }
        form.nuraCustom {
            title = activity.getString(R.string.serial_number)
            value = "${device.serialNumber}"
        }
        form.nuraCustom {
            title = activity.getString(R.string.software_version)
            value = device.firmwareVersionString
        }
        form.nuraCustom {
            title = activity.getString(R.string.software_upgrade)
            rightImageId = R.drawable.chevron_right_black
            // The indicator appears only when the device has pending upgrade info; when that info
            // is null, no indicator is drawn.
            indicatorId = if (device.firmwareUpgradeInfo != null) R.drawable.settings_firmware_indicator else null
            // The overlay only greys the row out; the tap still reaches onClick, which shows the
            // offline alert instead.
            overlay = !activity.networkConnected
            onClick = {
                if (activity.networkConnected) {
                    val intent = Intent(activity, FirmwareUpdateActivity::class.java)
                    activity.startActivity(intent)
                } else {
                    activity.showAlert(activity.getString(R.string.offline_mode),activity.getString(R.string.offline_message_upgrade))
                }
            }
        }
        form.nuraCustom {
            title = activity.getString(R.string.change_voice_language)
            rightImageId = R.drawable.chevron_right_black
            value = activity.getString(device.getCurrentLanguage().nameNative)
            // The overlay condition matches the onClick checks below, and the offline check runs
            // first. A device that is offline and also has no languages therefore gets the offline
            // alert, not the upgrade-required one.
            overlay = !activity.networkConnected || device.getAvailableLanguages().isEmpty()
            onClick = {
                if (!activity.networkConnected) {
                    activity.showAlert(activity.getString(R.string.offline_mode),activity.getString(R.string.offline_message_language))
                } else if (device.getAvailableLanguages().isEmpty()) {
                    activity.showAlert(activity.getString(R.string.upgrade_required),activity.getString(R.string.g2_required))
                } else {
                    val intent = Intent(activity, LanguageUpdateActivity::class.java)
                    activity.startActivity(intent)
                }
            }
        }

        form.header {  }

        form.switch<Boolean> {
            title = activity.getString(R.string.eu_limiter)
            value = device.euAttenuationEnabled
            onValue = true
            offValue = false
            enabled = true
            // Each toggle passes the new value, asserted non-null, together with the switch
            // element itself to the activity.
            valueObservers.add { newItem, element ->
                activity.changeEU(newItem!!, element)
            }
        }
        form.switch<Boolean> {
            title = activity.getString(R.string.simulate_eu)
            onValue = true
            offValue = false
            enabled = true
            // No value is set, so this switch starts at its default. Unchecking calls
            // changeEU(true, true) and checking calls changeEU(false, true).
            addUnCheckListener {
                activity.changeEU(true, true)
            }
            addCheckListener {
                activity.changeEU(false, true)
            }
        }
        form.header { }
        form.nuraCustom {
            title = activity.getString(R.string.fit_quality_title)
            onClick = {
                activity.stopEar()
                activity.startFitActivity(0)
            }
        }
        form.nuraCustom {
            title = activity.getString(R.string.full_fit)
            showMoreTriangle = true
            onClick = {
                activity.stopEar()
                activity.startFitActivity(1)
            }
        }
        form.nuraCustom {
            title = activity.getString(R.string.hearing_test)
            showMoreTriangle = true
            onClick = {
                activity.stopEar()
                activity.startTest()
            }
        }
        form.nuraCustom {
            title = activity.getString(R.string.reset_device_title)
            // grey text
            titleColor = 0xFF646464.toInt()
            // Greyed out when offline; the tap then shows the offline alert instead of the reset
            // confirmation.
            overlay = !activity.networkConnected
            onClick = {
                if (activity.networkConnected) {
                    activity.showAlert(activity.getString(R.string.reset_alert_title),activity.getString(R.string.reset_alert_message),true)
                } else {
                    activity.showAlert(activity.getString(R.string.offline_mode),activity.getString(R.string.offline_message_reset))
                }
            }
        }
        form.header { }
    }

}
