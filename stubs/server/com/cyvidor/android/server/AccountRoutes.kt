// Stands in for the web API's app session, login and user endpoints.
package com.cyvidor.android.server

import com.cyvidor.android.server.StandInServer.HttpError
import com.cyvidor.android.server.StandInServer.User
import java.util.Random

// EU members, whose users see the EU consents
private val euCountries = "AT BE BG CY CZ DE DK EE ES FI FR GB GR HR HU IE IT LT LU LV MT NL PL PT RO SE SI SK".split(" ")

class AccountState {
    val appSessions = mutableMapOf<Int, Map<String, Any?>>()
    val loginCodes = mutableMapOf<String, String>()
    val pushTokens = mutableMapOf<String, String?>()
    var lastUserSession = 0
}

val StandInServer.account get() = state("account") { AccountState() }

fun StandInServer.accountRoutes() {
    route("app/session", auth = false) {
        val asid = account.appSessions.size + 1
        account.appSessions[asid] = it.body
        mapOf("bm" to bootBlockingMessage, "nbm" to bootNonBlockingMessage, "asid" to asid)
    }
    route("update_token", auth = true) {
        account.pushTokens[it.string("uuid")!!] = it.string("token")
        null
    }
    route("auth/login_via_email", auth = false) {
        val email = it.string("email")?.trim()
        if (email == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw HttpError(422, "Please enter a valid email address")
        val code = String.format("%06d", Random().nextInt(1000000))
        account.loginCodes[email.toLowerCase()] = code
        log("login code for $email: $code")
        null
    }
    route("auth/login_via_email_verify", auth = false) { call ->
        val email = call.string("email")!!.trim()
        if (account.loginCodes[email.toLowerCase()] != call.string("token")?.trim()) throw HttpError(422, "That code is not valid")
        account.loginCodes.remove(email.toLowerCase())
        login(call, users.find { it.email.equals(email, ignoreCase = true) }, "email", email, email)
    }
    for (provider in listOf("facebook", "google")) {
        // A non-empty token names a user of that provider
        route("auth/login_via_$provider", auth = false) { call ->
            val uid = call.string("token")?.takeIf { it.isNotBlank() } ?: throw HttpError(401, "The $provider login failed")
            login(call, users.find { it.provider == provider && it.uid == uid }, provider, uid, "$uid@$provider.invalid")
        }
    }
    route("auth/validate_token", auth = true) {
        mapOf("user" to it.user!!.json(), "config" to loginConfig(), "usid" to ++account.lastUserSession)
    }
    route("auth/sign_out", auth = true) {
        tokens.remove(it.token)
        null
    }
    route("user/update", auth = true) { call ->
        val user = call.user!!
        val firstName = call.string("first_name")?.trim()
        val lastName = call.string("last_name")?.trim()
        if (firstName.isNullOrEmpty() || lastName.isNullOrEmpty()) throw HttpError(422, "Please enter your name")
        user.firstName = firstName
        user.lastName = lastName
        call.long("date_of_birth")?.let { user.dob = it }
        call.string("gender")?.let { user.gender = it }
        call.bool("marketing_consent_provided")?.let { user.marketingConsent = it }
        @Suppress("UNCHECKED_CAST")
        (call.body["consents"] as List<Map<String, Any?>>?)?.let { consents ->
            user.consents = consents.associate { (it["id"] as Number).toInt() to it["copy"] as String }
        }
        // Outside the EU there is nothing to consent to beyond the update itself
        user.providedConsents = user.consents.isNotEmpty() || !user.inEU
        mapOf("user" to user.json())
    }
    route("email_policies", auth = true) {
        log("policies e-mailed to ${it.user!!.email}")
        null
    }
}

private fun StandInServer.loginConfig() = mapOf("lbm" to loginBlockingMessage, "lnbm" to loginNonBlockingMessage,
        "rm" to showReferAFriendInMenu, "rc" to showReferAFriendAfterCalibration)

// Logs the user in, making the account first when there is none (registration)
private fun StandInServer.login(call: StandInServer.Call, found: User?, provider: String, uid: String, email: String): Map<String, Any?> {
    val session = account.appSessions[call.int("asid")] ?: throw HttpError(400, "Unknown app session")
    val user = found ?: User(users.size + 1L, provider, uid, email).also { user ->
        // The country comes from the phone's locale, e.g. "en_GB"
        user.countryCode = (session["lang"] as String?)?.substringAfter('_', "")?.take(2)?.takeIf { it.length == 2 }
        user.inEU = user.countryCode in euCountries
        user.referralsUrl = "${url}r/${user.id}"
        users += user
    }
    call.newToken = newToken(user)
    return mapOf("user" to user.json(), "config" to loginConfig(), "registration" to (found == null), "usid" to ++account.lastUserSession)
}
