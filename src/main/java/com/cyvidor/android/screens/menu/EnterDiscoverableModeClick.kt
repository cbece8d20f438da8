/*
 * Dialog button callback that queues an EnterDiscoverable command with argument 120 on the
 * activity's device. It ignores success and shows an error alert on failure.
 */
package com.cyvidor.android.screens.menu

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyvidor.android.R
import com.cyvidor.android.commands.encrypted.bluetooth_discoverable.EnterDiscoverable

class EnterDiscoverableModeClick(private val activity: DeviceSettingsActivity) : MaterialDialog.SingleButtonCallback
{
    override fun onClick(dialog: MaterialDialog, which: DialogAction)
    {
        // The activity's device must be non-null when the button is pressed, since the !! at the
        // end of this call throws otherwise.
        EnterDiscoverable(120).requestParsed(
            { /* no-op */ },
            {
                activity.showAlert(
                    activity.getString(R.string.error),
                    activity.getString(R.string.discoverable_mode_failure)
                )
            }
        ).queue(activity.device!!)
    }
}
