/*
 * Logs the user in and out against the backend through APIManager.request and, after each
 * successful login or token check, copies the returned user session id, user record and remote
 * config values into APIManager, NuraPreferences and NuraRemoteConfig. Every method except
 * loginViaEmail and logout sends APIManager.appSessionID with a `!!`, so that id must be set
 * before they are called. checkLoginStatus turns authentication failures into a logged-out result
 * instead of an error. logout asks the server to sign out, then clears local, Bluetooth, Facebook
 * and Google sign-in state whether or not that request succeeds.
 */
package com.cyvidor.android.api.endpoints

import android.content.Context

import com.facebook.login.LoginManager
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.NuraRemoteConfig
import com.cyvidor.android.api.APIAuthenticationInterceptor
import com.cyvidor.android.api.APIException
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.api.types.APIUser
import com.cyvidor.android.bluetooth.NuraBluetoothManager

object AuthenticationAPI
{
    // Jackson maps the short wire keys "lbm", "lnbm", "rm" and "rc" onto these readable names; the
    // two messages may be null, but the two flags are non-null Booleans.
    data class UserRemoteConfigPayload(
            @JsonProperty("lbm") val onLoginBlockingMessage: String?,
            @JsonProperty("lnbm") val onLoginNonBlockingMessage: String?,
            @JsonProperty("rm") val showReferAFriendInMenu: Boolean,
            @JsonProperty("rc") val showReferAFriendAfterCalibration: Boolean
    )

    // usid becomes APIManager.userSessionID, replacing whatever value was held before.
    data class CheckLoginStatusResponse(val user: APIUser, val config: UserRemoteConfigPayload, val usid: Int)
    // success(true) means the stored token was accepted and local state was refreshed;
    // success(false) means the user was found to be logged out and local data was wiped; failure
    // is reserved for every other error.
    fun checkLoginStatus(success: (Boolean) -> Unit, failure: (APIException) -> Unit)
    {
        APIManager.request(
                requestPath = "auth/validate_token",
                requiresAuthentication = true,
                responseClass = CheckLoginStatusResponse::class.java,
                arguments = mapOf("asid" to APIManager.appSessionID!!),
                success = {
                    APIManager.userSessionID = it.usid
                    NuraPreferences.userData = it.user
                    NuraRemoteConfig.onLoginBlockingMessage = it.config.onLoginBlockingMessage
                    NuraRemoteConfig.onLoginNonBlockingMessage = it.config.onLoginNonBlockingMessage
                    NuraRemoteConfig.showReferAFriendInMenu = it.config.showReferAFriendInMenu
                    NuraRemoteConfig.showReferAFriendAfterCalibration = it.config.showReferAFriendAfterCalibration
                    success(true)
                },
                failure = {
                    // If this has an authentication exception, it means something happened with this user's log in
                    // In that case, we will clear out all of the data - logging them out
                    if(it.networkException is APIAuthenticationInterceptor.NoAuthenticationToken ||
                       it.response?.code() == 401)
                    {
                        // Both the user record and the stored auth are cleared, and success(false)
                        // is used so callers can tell "not logged in" apart from network or server
                        // errors, which still go to failure.
                        NuraPreferences.userData = null
                        NuraPreferences.clearAuth()
                        success(false)
                    }
                    else
                    {
                        failure(it)
                    }
                }
        )
    }

    // This first step is sent without authentication and its response body is discarded as Unit;
    // loginViaEmailVerify then completes the login with the same email and a token.
    fun loginViaEmail(email: String, success: () -> Unit, failure: (APIException) -> Unit)
    {
        APIManager.request(
                requestPath = "auth/login_via_email",
                requiresAuthentication = false,
                responseClass = Unit::class.java,
                arguments = mapOf("email" to email),
                success = { _ -> success() },
                failure = failure
        )
    }

    // The three login endpoints share this response shape, and registration is passed straight to
    // the caller's success callback.
    data class LoginViaEmailVerifyResponse(val user: APIUser, val config: UserRemoteConfigPayload, val registration: Boolean, val usid: Int)
    // On success it performs the same state updates as checkLoginStatus before reporting
    // it.registration.
    fun loginViaEmailVerify(email: String, token: String, success: (Boolean) -> Unit, failure: (APIException) -> Unit)
    {
        APIManager.request(
            requestPath = "auth/login_via_email_verify",
            requiresAuthentication = false,
            responseClass = LoginViaEmailVerifyResponse::class.java,
            arguments = mapOf("email" to email, "token" to token, "asid" to APIManager.appSessionID!!),
            success = {
                APIManager.userSessionID = it.usid
                NuraPreferences.userData = it.user
                NuraRemoteConfig.onLoginBlockingMessage = it.config.onLoginBlockingMessage
                NuraRemoteConfig.onLoginNonBlockingMessage = it.config.onLoginNonBlockingMessage
                NuraRemoteConfig.showReferAFriendInMenu = it.config.showReferAFriendInMenu
                NuraRemoteConfig.showReferAFriendAfterCalibration = it.config.showReferAFriendAfterCalibration
                success(it.registration)
            },
            failure = failure
        )
    }

    // This reuses LoginViaEmailVerifyResponse, so the Facebook endpoint must return the same user,
    // config, registration and usid fields.
    fun loginViaFacebook(token: String, success: (Boolean) -> Unit, failure: (APIException) -> Unit)
    {
        APIManager.request(
            requestPath = "auth/login_via_facebook",
            requiresAuthentication = false,
            responseClass = LoginViaEmailVerifyResponse::class.java,
            arguments = mapOf("token" to token, "asid" to APIManager.appSessionID!!),
            success = {
                APIManager.userSessionID = it.usid
                NuraPreferences.userData = it.user
                NuraRemoteConfig.onLoginBlockingMessage = it.config.onLoginBlockingMessage
                NuraRemoteConfig.onLoginNonBlockingMessage = it.config.onLoginNonBlockingMessage
                NuraRemoteConfig.showReferAFriendInMenu = it.config.showReferAFriendInMenu
                NuraRemoteConfig.showReferAFriendAfterCalibration = it.config.showReferAFriendAfterCalibration
                success(it.registration)
            },
            failure = failure
        )
    }

    // The state handling matches loginViaFacebook; only the path differs, and it sends the Google
    // token instead.
    fun loginViaGoogle(token: String, success: (Boolean) -> Unit, failure: (APIException) -> Unit)
    {
        APIManager.request(
                requestPath = "auth/login_via_google",
                requiresAuthentication = false,
                responseClass = LoginViaEmailVerifyResponse::class.java,
                arguments = mapOf("token" to token, "asid" to APIManager.appSessionID!!),
                success = {
                    APIManager.userSessionID = it.usid
                    NuraPreferences.userData = it.user
                    NuraRemoteConfig.onLoginBlockingMessage = it.config.onLoginBlockingMessage
                    NuraRemoteConfig.onLoginNonBlockingMessage = it.config.onLoginNonBlockingMessage
                    NuraRemoteConfig.showReferAFriendInMenu = it.config.showReferAFriendInMenu
                    NuraRemoteConfig.showReferAFriendAfterCalibration = it.config.showReferAFriendAfterCalibration
                    success(it.registration)
                },
                failure = failure
        )
    }

    // clear is a local function that captures context, so the Google client can be built inside
    // either request callback.
    fun logout(context: Context)
    {
        fun clear()
        {
            APIManager.bluetoothSessionID = null
            APIManager.userSessionID = null
            NuraPreferences.userData = null
            NuraPreferences.clearAuth()
            // The Bluetooth connection is dropped together with the session ids, so no device
            // session outlives the logged-out user.
            NuraBluetoothManager.disconnect()
            LoginManager.getInstance().logOut()
            // A client built with DEFAULT_SIGN_IN plus requestEmail is needed here only so that
            // signOut can be called on it.
            val googleSignInOptions: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build()
            GoogleSignIn.getClient(context, googleSignInOptions).signOut()
        }
        // The arguments are positional: the path, requiresAuthentication = true, a Unit response
        // and no arguments. clear runs only inside the callbacks, so the stored auth is still
        // present when this request is issued, and local logout still happens if the request
        // fails.
        APIManager.request("auth/sign_out", true, Unit::class.java, null,
                success = {clear()},
                failure = {clear()})
    }
}
