/*
 * Reports a failed profile deletion by showing an error alert on the activity; the error value
 * itself goes unused.
 */
package com.cyvidor.android.screens.menu

import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.BluetoothRequestError

class DeleteProfileFailureAction(private val activity: DeviceSettingsActivity) : (BluetoothRequestError) -> Unit {
    override fun invoke(error: BluetoothRequestError) {
        activity.showAlert(activity.getString(R.string.error), activity.getString(R.string.deleting_profile_failure))
    }
}
