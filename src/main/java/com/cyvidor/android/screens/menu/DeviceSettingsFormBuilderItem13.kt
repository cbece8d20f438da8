/*
 * Builds the clear-paired row with the same firmware gate as discoverable mode: version 510 or
 * lower, or unknown, shows an alert instead of clearing.
 */
package com.cyvidor.android.screens.menu

import com.cyvidor.android.R
import com.cyvidor.android.screens.menu.fields.NuraCustomElementBuilder

internal class DeviceSettingsFormBuilderItem13(val outer: DeviceSettingsFormBuilder) : (NuraCustomElementBuilder) -> Unit {
    override fun invoke(element: NuraCustomElementBuilder) {

        element.error = outer.activity.getString(R.string.clear_paired)
        element.overlay = (outer.device.firmwareVersion ?: 0) <= 510
        // The overlay is read on each click, not when the row is built, so a later change to it
        // takes effect.
        element.onClick = {


            if (!element.overlay) {
                outer.activity.clearPDL()
            } else {
                outer.activity.showAlert(
                        outer.activity.getString(R.string.error),
                        outer.activity.getString(R.string.g2_required))
            }
        }

    }
}
