// Stands in for the web API's refer-a-friend endpoints: each user's shares, pending and confirmed referrals and link.
package com.cyvidor.android.server

import com.cyvidor.android.server.StandInServer.HttpError
import com.cyvidor.android.server.StandInServer.User

// The counters in the shape ReferralAPI.ReferralResponse decodes
private fun User.referrals() = mapOf("referrals_pending" to referralsPending, "referrals_confirmed" to referralsConfirmed,
        "referrals_shares" to referralsShares, "referrals_url" to referralsUrl)

fun StandInServer.referralRoutes() {
    route("referral/info", auth = true) { it.user!!.referrals() }
    // Each address e-mailed the user's link counts as a share
    route("referral/share", auth = true) { call ->
        val user = call.user!!
        @Suppress("UNCHECKED_CAST")
        val emails = (call.body["emails"] as List<String>?).orEmpty()
        if (emails.isEmpty()) throw HttpError(422, "Please enter at least one email address")
        emails.find { !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) }?.let { throw HttpError(422, "$it is not a valid email address") }
        emails.forEach { log("referral e-mail to $it from ${user.email}: ${call.string("message")} ${user.referralsUrl}") }
        user.referralsShares += emails.size
        user.referrals()
    }
    // Shares made in other apps (Facebook, Messenger, a copied link), counted as the app reports them
    route("referral/log", auth = true) { call ->
        val user = call.user!!
        user.referralsShares += listOf("count_facebook", "count_facebook_messenger", "count_manual").sumOf { call.int(it) ?: 0 }
        user.referrals()
    }
}
