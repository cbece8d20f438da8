/*
 * Builds the factory-reset row; its label goes in the error text, and a click hands off to the
 * activity with no firmware check.
 */
package com.cyvidor.android.screens.menu

import com.cyvidor.android.R
import com.cyvidor.android.screens.menu.fields.NuraCustomElementBuilder

internal class DeviceSettingsFormBuilderItem14(val outer: DeviceSettingsFormBuilder) : (NuraCustomElementBuilder) -> Unit {
    override fun invoke(element: NuraCustomElementBuilder) {

        element.error = outer.activity.getString(R.string.factory_reset)
        element.onClick = {
            outer.activity.factoryReset()
        }

    }
}
