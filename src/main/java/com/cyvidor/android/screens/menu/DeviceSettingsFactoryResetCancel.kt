/*
 * Dialog button callback with an empty click handler, so pressing that button sends nothing to the
 * device.
 */
package com.cyvidor.android.screens.menu

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal object DeviceSettingsFactoryResetCancel : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        // Do nothing
    }
}
