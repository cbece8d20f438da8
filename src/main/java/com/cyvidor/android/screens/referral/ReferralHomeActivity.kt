/*
 * Shows the user's referral progress. It uses counts cached in the stored user data, then
 * refreshes them from the referral API. On each resume, onResume loads shares, pending and
 * confirmed referrals into fields and calls updateUI and playVideo right away. If the API later
 * returns different counts, it calls both again. updateUI picks one of four screen states from the
 * same fields that playVideo uses to choose an animation, so the two always stay in step.
 */
package com.cyvidor.android.screens.referral

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.api.endpoints.ReferralAPI
import com.cyvidor.android.screens.popup.PendingReferralPopup
import com.cyvidor.android.shared.NuraActivity
import com.cyvidor.android.ui.NuraChevronButton
import com.sprylab.android.widget.TextureVideoView
import com.yqritc.scalablevideoview.ScalableType
import com.yqritc.scalablevideoview.setScalableType

class ReferralHomeActivity : NuraActivity() {

    /**
     * Order matters because playVideo indexes this list directly. Index 0 is for no activity, 1 is
     * for shares with no referrals, and 2 onward follow referrals plus pending. With eight entries
     * the highest index is 7.
     */
    private val videos = listOf(
            R.raw.refer_a_friend_00,
            R.raw.refer_a_friend_0,
            R.raw.refer_a_friend_1,
            R.raw.refer_a_friend_2,
            R.raw.refer_a_friend_3,
            R.raw.refer_a_friend_4,
            R.raw.refer_a_friend_5,
            R.raw.refer_a_friend_6
    )

    /**
     * Only set from cached user data in onResume. The API callback leaves it unchanged, so the
     * no-shares message keeps the cached discount.
     */
    private var referralDiscount = 0
    private var referrals = 0
    private var pendingReferrals = 0
    private var shares = 0

    /**
     * Kept so onPause can dismiss a popup that is still open when the screen leaves the
     * foreground.
     */
    private var popup: PendingReferralPopup? = null

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral_home)

        findViewById<NuraChevronButton>(R.id.buttonRefer).setOnClickListener {
            val intent = Intent(this, ReferralActivity::class.java)
            startActivity(intent)
        }

        findViewById<ImageButton>(R.id.dismiss_button).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.pending_info).isClickable = true
        // Builds a new popup on every tap and sets pendingReferrals before show. The popup
        // therefore displays the count held at the moment of the tap.
        findViewById<TextView>(R.id.pending_info).setOnClickListener {
            popup = PendingReferralPopup()
            popup?.pendingReferrals = pendingReferrals
            popup?.show(fragmentManager, "popup")
        }
    }

    override fun onResume() {
        super.onResume()
        // The non-null assertion throws if no user data has been stored, so this screen assumes it
        // opens only after that data exists.
        val userData = NuraPreferences.userData!!
        shares = userData.shares
        pendingReferrals = userData.pendingReferrals
        referrals = userData.confirmedReferrals
        referralDiscount = userData.referralsDiscount
        // Drawing happens first from the cached values (the updateUI and playVideo calls below),
        // so the screen is never blank while the request runs. The success callback redraws and
        // restarts the video only when shares, pending or confirmed differ, which avoids replaying
        // the animation for unchanged data.
        ReferralAPI.getInfo({
            if (shares != it.shares || pendingReferrals != it.pending || referrals != it.confirmed) {
                shares = it.shares
                pendingReferrals = it.pending
                referrals = it.confirmed
                updateUI()
                playVideo()
            }
        }, {
            // Joins the server's error messages with ". " when they are present, and otherwise
            // falls back to a generic string.
            showAlert(
                    getString(R.string.error),
                    it.errorResponse?.errors?.joinToString(". ") ?: getString(R.string.failed_to_share)
            )
        })
        updateUI()
        playVideo()
    }

    override fun onPause() {
        super.onPause()
        popup?.dismiss()
    }
    // endregion

    private fun updateUI() {
        // Resets every view a branch may change back to its default: four views hidden and a white
        // "refer again" button. Values from an earlier call, such as a visible pending row, then
        // cannot carry over.
        findViewById<TextView>(R.id.textShares).visibility = View.GONE
        findViewById<LinearLayout>(R.id.confirmed_layout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.pending_layout).visibility = View.GONE
        findViewById<TextView>(R.id.textContact).visibility = View.GONE
        findViewById<NuraChevronButton>(R.id.buttonRefer).setBackgroundResource(R.drawable.selector_white_button_background)
        findViewById<NuraChevronButton>(R.id.buttonRefer).setTextColor(Color.BLACK)
        findViewById<NuraChevronButton>(R.id.buttonRefer).setText(R.string.refer_again)

        // The first state is a fully new user, which gets a red call-to-action button instead of
        // the default white one. For example, shares=3 with referrals=0 and pending=0 skips this
        // branch and falls to the "shares only" branch.
        if (shares == 0 && referrals == 0 && pendingReferrals == 0) {
            findViewById<TextView>(R.id.textTitle).setText(R.string.refer_a_friend)
            findViewById<TextView>(R.id.textShares).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textShares).setText(R.string.number_of_shares_zero)
            findViewById<TextView>(R.id.textContent).text = Html.fromHtml(getString(R.string.referral_message_no_shares, referralDiscount))
            findViewById<NuraChevronButton>(R.id.buttonRefer).setBackgroundResource(R.drawable.selector_button_background_red)
            findViewById<NuraChevronButton>(R.id.buttonRefer).setTextColor(Color.WHITE)
            findViewById<NuraChevronButton>(R.id.buttonRefer).setText(R.string.refer_a_friend)
        } else if (referrals + pendingReferrals == 0) {
            findViewById<TextView>(R.id.textTitle).setText(R.string.thanks_for_sharing)
            findViewById<TextView>(R.id.textContent).setText(R.string.referral_message)
            findViewById<TextView>(R.id.textShares).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textShares).text = Html.fromHtml(resources.getQuantityString(R.plurals.number_of_shares, shares, shares))
        } else if (referrals >= 6) {
            findViewById<TextView>(R.id.textTitle).setText(R.string.congratulations)
            findViewById<TextView>(R.id.textContent).setText(R.string.referral_message)
            findViewById<LinearLayout>(R.id.confirmed_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.confirmed_number).text = Math.min(999, referrals).toString()
            findViewById<TextView>(R.id.confirmed_text).text = resources.getQuantityText(R.plurals.number_of_referrals, referrals)
            findViewById<TextView>(R.id.textContact).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textTitle).setText(R.string.thanks_for_sharing)
            findViewById<TextView>(R.id.textContent).setText(R.string.referral_message)
            if (referrals > 0) {
                findViewById<LinearLayout>(R.id.confirmed_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.confirmed_number).text = Math.min(999, referrals).toString()
                findViewById<TextView>(R.id.confirmed_text).text =
                        resources.getQuantityText(R.plurals.number_of_referrals, referrals)
            }
            if (pendingReferrals > 0) {
                findViewById<LinearLayout>(R.id.pending_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.pending_number).text = Math.min(999, pendingReferrals).toString()
                findViewById<TextView>(R.id.pending_text).text =
                    resources.getQuantityText(R.plurals.number_of_pending_referrals, pendingReferrals)
            }
        }
    }

    private fun playVideo() {
        // Pick the animation matching the current referral progress, capped at the last one
        var videoIndex = referrals + pendingReferrals
        // A referral total t maps to index t+1, capped at the last entry. For example, 2 confirmed
        // plus 1 pending gives 3, so index 4 (refer_a_friend_3), and a total of 10 gives min(11,
        // 7) = 7. Index 1 is reached only when there are shares but no referrals.
        videoIndex = if (videoIndex > 0) {
            Math.min(videoIndex + 1, videos.size - 1)
        } else if (shares > 0) {
            1
        } else {
            0
        }

        val uri = "android.resource://$packageName/${videos[videoIndex]}"
        findViewById<TextureVideoView>(R.id.shareAnimation).setVideoURI(Uri.parse(uri))
        // The animation plays once and then holds, since looping is turned off and the completion
        // listener does nothing. It does not request audio focus, so audio already playing is not
        // interrupted.
        findViewById<TextureVideoView>(R.id.shareAnimation).setOnPreparedListener { mp -> mp.isLooping = false }
        findViewById<TextureVideoView>(R.id.shareAnimation).setOnCompletionListener { }
        findViewById<TextureVideoView>(R.id.shareAnimation).setShouldRequestAudioFocus(false)
        findViewById<TextureVideoView>(R.id.shareAnimation).setScalableType(ScalableType.FIT_CENTER)
        findViewById<TextureVideoView>(R.id.shareAnimation).start()
    }
}
