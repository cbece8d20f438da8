package com.cyvidor.android.screens.menu

import android.app.ProgressDialog
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.encrypted.buttons.SetButtonConfiguration
import com.cyvidor.android.commands.encrypted.profile.DeleteProfile
import com.cyvidor.android.types.ButtonConfiguration
import com.cyvidor.android.types.ButtonFunction

internal class DeviceSettingsFactoryResetCallback(val activity: DeviceSettingsActivity, val device: NuraBluetoothDevice) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        // Indeterminate progress with no message; it stays up until the device reset step
        // dismisses it.
        val progress = ProgressDialog.show(activity, activity.getString(R.string.performing_factory_reset), null, true)

        // Clear all button assignments, then delete each profile and reset the headset
        SetButtonConfiguration(device, 0, ButtonConfiguration(
                ButtonFunction.None,
                ButtonFunction.None,
                ButtonFunction.None,
                ButtonFunction.None,
                ButtonFunction.None,
                ButtonFunction.None)).requestParsed({ }, { }).queue(device)

        // Success and failure both go on to slot 1, so the reset goes on even if the profile
        // deletion fails.
        val clearSlot1 = FactoryResetSlot1(device, FactoryResetSlot2(device) { FactoryResetDevice(activity, device, progress)() })
        DeleteProfile(0).requestParsed(device, FactoryResetRunNext(clearSlot1), FactoryResetRunNextOnError(clearSlot1)).queue(device)
    }
}
