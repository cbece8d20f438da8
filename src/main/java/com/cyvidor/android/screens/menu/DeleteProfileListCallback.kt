package com.cyvidor.android.screens.menu

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.encrypted.profile.DeleteProfile

/**
 * Entries are looked up by the dialog's row position, so the order must match the shown items.
 * Each entry must be a Number or the cast throws.
 */
class DeleteProfileListCallback(private val activity: DeviceSettingsActivity,
                                private val device: NuraBluetoothDevice,
                                private val profileNumbers: List<*>,
                                private val profilesNames: List<*>) : MaterialDialog.ListCallback {
    override fun onSelection(dialog: MaterialDialog, itemView: View?, position: Int, text: CharSequence) {

        // The active profile is never deleted. An alert is shown and no command is sent.
        if((profileNumbers[position] as Number).toInt() == device.currentProfileID){
            activity.showAlert(activity.getString(R.string.error), activity.getString(R.string.cannot_delete_current_profile))
        }else {
            DeleteProfile((profileNumbers[position] as Number).toInt())
                    .requestParsed(device,
                            DeleteProfileSuccessAction(activity, profilesNames.map { it.toString() }, position),
                            DeleteProfileFailureAction(activity))
                    .queue(device)
        }
    }
}
