/*
 * Starts an app session with two requests. The first registers the Firebase instance token under
 * the stored uuid, and its result is ignored. The second reports device and app details, then
 * records the session ID and boot messages from the reply. Only this second request's outcome
 * reaches the caller.
 */
package com.cyvidor.android.api.endpoints

import android.os.Build
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.firebase.iid.FirebaseInstanceId
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.NuraRemoteConfig
import com.cyvidor.android.api.APIException
import com.cyvidor.android.api.APIManager

object AppSessionAPI {
    /**
     * Maps the short JSON names bm, nbm and asid; both messages are nullable, so a reply may leave
     * them out.
     */
    data class StartResponse(
            @JsonProperty("bm") val blockingMessage: String?,
            @JsonProperty("nbm") val nonBlockingMessage: String?,
            @JsonProperty("asid") val appSessionID: Int)

    fun start(appVersion: String, appBuild: Int, installer: String?, uuid: String, lang: String, success: () -> Unit, failure: (APIException) -> Unit) {
        /**
         * The value type is nullable because installer may be null and is still sent under its
         * key.
         */
        val kvps = mutableMapOf<String, Any?>()

        kvps["os"] = 1 // 1: android
        kvps["os_version"] = Build.VERSION.RELEASE
        kvps["os_api"] = Build.VERSION.SDK_INT
        kvps["device"] = "${Build.MANUFACTURER}/${Build.MODEL}"
        kvps["app_version"] = appVersion
        kvps["app_build"] = appBuild
        kvps["installer"] = installer
        kvps["uuid"] = uuid
        kvps["lang"] = lang

        /**
         * NuraPreferences.uuid is force-unwrapped, so start throws if no uuid is stored, whatever
         * uuid argument was passed; success and failure of this call are both discarded.
         */
        APIManager.request("update_token", requiresAuthentication = true, responseClass = Unit::class.java,
                arguments = mapOf("uuid" to NuraPreferences.uuid!!, "token" to FirebaseInstanceId.getInstance().token),
                success = {},
                failure = {})

        /**
         * Sent without authentication; on success the session ID and both messages are written to
         * shared state before the caller's success runs, so the callback can already read them.
         */
        APIManager.request("app/session", requiresAuthentication = false, responseClass = StartResponse::class.java, arguments = kvps,
                success = {
                    APIManager.appSessionID = it.appSessionID
                    NuraRemoteConfig.onBootBlockingMessage = it.blockingMessage
                    NuraRemoteConfig.onBootNonBlockingMessage = it.nonBlockingMessage
                    success()
                },
                failure = {
                    failure(it)
                }
        )
    }
}
