package com.cyvidor.android.screens.menu

import com.cyvidor.android.R

/**
 * position must be a valid index into profilesNames, or invoke throws.
 */
class DeleteProfileSuccessAction(private val activity: DeviceSettingsActivity, private val profilesNames: List<String>, private val position: Int) : () -> Unit {
    override fun invoke() {
        activity.showAlert(activity.getString(R.string.success), activity.getString(R.string.deleting_profile_success, profilesNames[position]))
    }
}
