/*
 * Builds the delete-profile row, labelled through the error text; a click calls the activity's
 * deleteProfile with no firmware or profile check.
 */
package com.cyvidor.android.screens.menu

import com.cyvidor.android.R
import com.cyvidor.android.screens.menu.fields.NuraCustomElementBuilder

internal class DeviceSettingsFormBuilderItem15(val outer: DeviceSettingsFormBuilder) : (NuraCustomElementBuilder) -> Unit {
    override fun invoke(element: NuraCustomElementBuilder) {

        element.error = outer.activity.getString(R.string.delete_profile)
        element.onClick = {
            outer.activity.deleteProfile()
        }

    }
}
