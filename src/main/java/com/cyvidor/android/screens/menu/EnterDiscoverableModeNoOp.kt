/*
 * Dialog button callback that does nothing, for buttons whose click needs no action.
 */
package com.cyvidor.android.screens.menu

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

object EnterDiscoverableModeNoOp : MaterialDialog.SingleButtonCallback
{
    override fun onClick(dialog: MaterialDialog, which: DialogAction)
    {
        // no-op
    }
}
