/*
 * Builds the discoverable-mode row, which gets an overlay on older firmware; a click either enters
 * discoverable mode through the activity or shows an alert saying newer hardware is needed.
 */
package com.cyvidor.android.screens.menu

import com.cyvidor.android.R
import com.cyvidor.android.screens.menu.fields.NuraCustomElementBuilder

internal class DeviceSettingsFormBuilderItem12(val outer: DeviceSettingsFormBuilder) : (NuraCustomElementBuilder) -> Unit {
    override fun invoke(element: NuraCustomElementBuilder) {

        element.title = outer.activity.getString(R.string.discoverable_mode)
        // Firmware 510 and older cannot use this feature
        element.overlay = (outer.device.firmwareVersion ?: 0) <= 510
        element.onClick = {
            if (!element.overlay)
                outer.activity.enterDiscoverableMode()
            else
                outer.activity.showAlert(
                        outer.activity.getString(R.string.error),
                        outer.activity.getString(R.string.g2_required))
        }

    }
}
