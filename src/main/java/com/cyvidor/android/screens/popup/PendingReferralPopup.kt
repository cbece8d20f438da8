/*
 * Popup showing how many referrals are pending; its delegate opens the referral screen and
 * dismisses the popup, and each assignment of the count refreshes the number shown.
 */
package com.cyvidor.android.screens.popup

import android.content.Intent
import android.widget.TextView
import com.cyvidor.android.R
import com.cyvidor.android.screens.referral.ReferralActivity
import com.cyvidor.android.ui.NuraPopupView

class PendingReferralPopup : NuraPopupView() {
    override var title: Int = R.string.pending_referrals
    override var content: Int = R.string.pending_referrals_message
    override var image: Int = R.drawable.banner_referral
    override var button: Int = R.string.refer_again
    override val layoutId: Int = R.layout.content_popup_pending
    var pendingReferrals: Int = 1
        set(pendingReferrals) {
            // Every assignment calls update, even when the count is unchanged.
            field = pendingReferrals
            update()
        }

    override var delegate: (() -> Unit) = {
        startActivity(Intent(activity, ReferralActivity::class.java))
        dismiss()
    }

    override fun update() {
        val view = view ?: return
        // The ?. skips the assignment when the layout has no number_pending view.
        view.findViewById<TextView>(R.id.number_pending)?.text = pendingReferrals.toString()
    }
}
