/*
 * Holds a user as returned by the server, with Jackson mapping the snake_case JSON fields. Derived
 * getters turn the raw date and gender into typed values.
 */
package com.cyvidor.android.api.types

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.cyvidor.android.api.endpoints.UserAPI
import java.util.Calendar
import java.util.GregorianCalendar

data class APIUser(
    val id: Long,
    val provider: String,
    val uid: String,
    val email: String,
    @JsonProperty("first_name") val firstName: String?,
    @JsonProperty("last_name") val lastName: String?,
    @JsonProperty("country_code") val countryCode: String?,
    @JsonProperty("dob") val dobRaw: Long?,
    @JsonProperty("gender") val genderRaw: String?,
    @JsonProperty("has_connected_cyvidor") val hasConnectedCyvidor: Boolean,
    @JsonProperty("profile_complete") val profileComplete: Boolean,
    @JsonProperty("in_eu") val inEU: Boolean,
    @JsonProperty("provided_consents") val providedConsents: Boolean,
    @JsonProperty("minimum_age") val minAge: Int,
    @JsonProperty("pre_tick_marketing") val pretickMarketing: Boolean,
    @JsonProperty("marketing_consent_provided") val marketingConsent: Boolean,
    @JsonProperty("referrals_discount") val referralsDiscount: Int,
    @JsonProperty("referrals_pending") val pendingReferrals: Int,
    @JsonProperty("referrals_confirmed") val confirmedReferrals: Int,
    @JsonProperty("referrals_shares") val shares: Int,
    @JsonProperty("referrals_url") val referralUrl: String?
) {
    /**
     * Converts dobRaw from epoch seconds to a Calendar in the default time zone. Null and 0 both
     * mean no date. For example, 86400 gives one day after the epoch.
     */
    val dob: Calendar?
        @JsonIgnore get() {
            return dobRaw?.takeIf { it != 0L }?.let {
                GregorianCalendar.getInstance().apply {
                    timeInMillis = it * 1000
                }
            }
        }

    /**
     * Looks up the server key through Gender.getFromKey, so "unspecified" gives PreferNotToSay and
     * an unrecognised key gives null. JsonIgnore keeps both derived getters out of serialization.
     */
    val gender: UserAPI.Gender?
        @JsonIgnore get() = genderRaw?.let { UserAPI.Gender.getFromKey(it) }
}
