/*
 * Sets up the ANC switch: a title, a starting state taken from the device's current ANC state, and
 * an observer that sends each toggle to the activity.
 */
package com.cyvidor.android.screens.menu

import com.cyvidor.android.R
import com.thejuki.kformmaster.helper.SwitchBuilder

internal class DeviceSettingsFormBuilderItem10(val outer: DeviceSettingsFormBuilder) : (SwitchBuilder<Boolean>) -> Unit {
    override fun invoke(switchItem: SwitchBuilder<Boolean>) {

        switchItem.title = outer.activity.getString(R.string.anc)
        val ancState = outer.device.currentANCState
        // Stays null when no ANC state is known yet.
        switchItem.value = ancState?.ancEnabled
        switchItem.onValue = true
        switchItem.offValue = false
        switchItem.valueObservers.add { newValue, element -> outer.activity.changeANCState(newValue!!, element) }

    }
}
