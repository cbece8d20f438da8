/*
 * Wraps three authenticated referral endpoints: one reads the counters and URL, one asks the
 * server to send a message to email addresses, and one reports share counts. All three decode the
 * reply as ReferralResponse and pass it to NuraPreferences.updateReferrals before calling the
 * caller's success lambda. As a result, the stored counters follow each successful call, while
 * failures are passed on unchanged.
 */
package com.cyvidor.android.api.endpoints

import com.fasterxml.jackson.annotation.JsonProperty
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.api.APIException
import com.cyvidor.android.api.APIManager

object ReferralAPI {
    data class ReferralResponse(@JsonProperty("referrals_pending") val pending: Int,
                                @JsonProperty("referrals_confirmed") val confirmed: Int,
                                @JsonProperty("referrals_shares") val shares: Int,
                                @JsonProperty("referrals_url") val url: String)

    /**
     * Fetch the referral counters and URL and store them
     */
    fun getInfo(success: (ReferralResponse) -> Unit, failure: (APIException) -> Unit) {
        /**
         * No arguments are sent; getInfo is the only call here that hands the decoded response to
         * the caller, the other two call success() with no value.
         */
        APIManager.request("referral/info", requiresAuthentication = true, responseClass = ReferralResponse::class.java, arguments = null, success = {
            NuraPreferences.updateReferrals(it)
            success(it)
        }, failure = {
            failure(it)
        })
    }

    /**
     * Ask the server to send the given message to a list of email addresses
     */
    fun share(emails: Array<String>, message: String, success: () -> Unit, failure: (APIException) -> Unit) {
        // All addresses go under the single emails key, so one request covers the whole list.
        APIManager.request("referral/share", requiresAuthentication = true, responseClass = ReferralResponse::class.java,
                arguments = mapOf("emails" to emails, "message" to message),
                success = {
                    NuraPreferences.updateReferrals(it)
                    success()
                },
                failure = {
                    failure(it)
                })
    }

    /**
     * Report referral share counts to the server
     */
    fun log(countFB: Int = 0,
            countMessenger: Int = 0,
            countManual: Int = 0,
            success: () -> Unit,
            failure: (APIException) -> Unit) {
        // Each count defaults to 0, so log(countMessenger = 2, ...) sends count_facebook 0,
        // count_facebook_messenger 2 and count_manual 0.
        val kvps = mapOf(
                "count_facebook" to countFB,
                "count_facebook_messenger" to countMessenger,
                "count_manual" to countManual)
        APIManager.request("referral/log", requiresAuthentication = true, responseClass = ReferralResponse::class.java,
                arguments = kvps,
                success = {
                    NuraPreferences.updateReferrals(it)
                    success()
                },
                failure = {
                    failure(it)
                })
    }
}
