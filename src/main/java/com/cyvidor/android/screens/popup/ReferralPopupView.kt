/*
 * Supplies the shared popup base with the referral layout, title, message, banner and button text.
 * Its delegate opens ReferralHomeActivity from the hosting activity and then dismisses this popup.
 */
package com.cyvidor.android.screens.popup

import android.content.Intent

import com.cyvidor.android.R
import com.cyvidor.android.screens.referral.ReferralHomeActivity
import com.cyvidor.android.ui.NuraPopupView

class ReferralPopupView : NuraPopupView() {
    override val layoutId = R.layout.content_popup_referral
    override var title = R.string.exclusive_owner_reward
    override var content = R.string.referral_message_no_shares
    override var image = R.drawable.banner_referral
    override var button = R.string.refer_a_friend
    override var delegate: () -> Unit = {
        startActivity(Intent(activity, ReferralHomeActivity::class.java))
        dismiss()
    }

}
