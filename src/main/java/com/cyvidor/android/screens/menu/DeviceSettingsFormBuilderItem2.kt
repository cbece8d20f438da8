/*
 * Builds the touch-button configuration row with a left icon and a right chevron; a click opens
 * the touch configuration screen only when the device has a current profile, and otherwise shows
 * an alert that no profiles are saved.
 */
package com.cyvidor.android.screens.menu

import com.cyvidor.android.R
import com.cyvidor.android.screens.calibration.CalibrationTouchConfigureActivity
import com.cyvidor.android.screens.menu.fields.NuraCustomElementBuilder

internal class DeviceSettingsFormBuilderItem2(val outer: DeviceSettingsFormBuilder) : (NuraCustomElementBuilder) -> Unit {
    override fun invoke(imageTextMenuItem: NuraCustomElementBuilder) {

        imageTextMenuItem.title = outer.activity.getString(R.string.configure_touch_buttons)
        imageTextMenuItem.leftImageId = R.drawable.settings_buttons
        imageTextMenuItem.rightImageId = R.drawable.chevron_right_black

        imageTextMenuItem.onClick = {
            if (outer.device.currentProfileID == null) {
                outer.activity.showAlert(
                        outer.activity.getString(R.string.no_profiles_title),
                        outer.activity.getString(R.string.no_profiles_saved))
            }

            else {
                val intent = CalibrationTouchConfigureActivity.getMenuIntent(outer.activity)
                outer.activity.startActivity(intent)
            }

        }
    }
}
