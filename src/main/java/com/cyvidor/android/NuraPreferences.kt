/*
 * Wraps one private SharedPreferences file, reading and writing each value on every access rather
 * than caching it. The user is kept as JSON through APIManager's shared mapper, and storing null
 * removes a key.
 */
package com.cyvidor.android

import android.content.Context
import android.content.SharedPreferences
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.api.endpoints.ReferralAPI
import com.cyvidor.android.api.types.APIUser
import java.util.UUID

/**
 * What the app keeps between runs, in SharedPreferences. init must run first (the application
 * does it); it gives the installation its uuid the first time.
 */
object NuraPreferences {
    private lateinit var preferences: SharedPreferences

    /**
     * Must run before any property is used, since every accessor reads preferences. The uuid is
     * made only when none is stored, so it stays the same across runs.
     */
    fun init(context: Context) {
        preferences = context.getSharedPreferences("nura", Context.MODE_PRIVATE)
        if (uuid == null) uuid = UUID.randomUUID().toString()
    }

    // The logged-in user, stored as the server's JSON
    var userData: APIUser?
        get() = preferences.getString("user", null)?.let { APIManager.mapper.readValue(it, APIUser::class.java) }
        set(value) = preferences.edit().putString("user", value?.let { APIManager.mapper.writeValueAsString(it) }).apply()

    var uuid: String?
        get() = preferences.getString("uuid", null)
        set(value) = preferences.edit().putString("uuid", value).apply()

    var demoMode: Boolean
        get() = preferences.getBoolean("demo_mode", false)
        set(value) = preferences.edit().putBoolean("demo_mode", value).apply()

    // The token the server gave at login; APIAuthenticationInterceptor sends it and keeps new ones
    var authToken: String?
        get() = preferences.getString("auth_token", null)
        set(value) = preferences.edit().putString("auth_token", value).apply()

    /**
     * Only the token is dropped; the stored user stays.
     */
    fun clearAuth() {
        authToken = null
    }

    fun updateReferrals(response: ReferralAPI.ReferralResponse) {
        // Does nothing when no user is stored. Otherwise the four referral fields are replaced and
        // the rest of the stored user is kept.
        userData = userData?.copy(pendingReferrals = response.pending, confirmedReferrals = response.confirmed,
                shares = response.shares, referralUrl = response.url)
    }
}
