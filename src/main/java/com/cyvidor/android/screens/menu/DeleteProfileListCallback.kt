/*
 * Handles a row picked in a profile-deletion list dialog. If the picked profile is the device's
 * current profile, it shows an error alert; otherwise it queues a DeleteProfile command. The
 * success action gets the activity, the name list and the row position, and the failure action
 * gets the activity.
 */
package com.cyvidor.android.screens.menu

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.encrypted.profile.DeleteProfile

/**
 * Entries are looked up by the dialog's row position, so the order must match the shown items.
 */
class DeleteProfileListCallback(private val activity: DeviceSettingsActivity,
                                private val device: NuraBluetoothDevice,
                                private val profileNumbers: List<Int>,
                                private val profilesNames: List<String>) : MaterialDialog.ListCallback {
    override fun onSelection(dialog: MaterialDialog, itemView: View?, position: Int, text: CharSequence) {

        // Both lists are read at the same position, so profileNumbers and profilesNames must be
        // parallel and cover every shown row, or the lookup throws.
        if(profileNumbers[position] == device.currentProfileID){
            activity.showAlert(activity.getString(R.string.error), activity.getString(R.string.cannot_delete_current_profile))
        }else {
            DeleteProfile(profileNumbers[position])
                    .requestParsed(device,
                            DeleteProfileSuccessAction(activity, profilesNames, position),
                            DeleteProfileFailureAction(activity))
                    .queue(device)
        }
    }
}
