/*
 * Opens a headset's server session. It posts the serial and firmware version with the auth token,
 * then stores the returned session ID and connect messages before the caller sees the keys.
 */
package com.cyvidor.android.api.endpoints

import com.fasterxml.jackson.annotation.JsonProperty
import com.cyvidor.android.NuraRemoteConfig
import com.cyvidor.android.api.APIException
import com.cyvidor.android.api.APIManager
import java.util.Date

object BluetoothSessionAPI {
    /**
     * The server's description of newer firmware. The device turns it into FirmwareUpgradeInfo and
     * drops language codes it doesn't know.
     */
    data class FirmwareUpgrade(
            @JsonProperty("name") val name: String,
            @JsonProperty("description") val description: String,
            @JsonProperty("info_url") val infoURL: String,
            @JsonProperty("created_at") val createdAt: Date,
            @JsonProperty("firmware_version") val targetFirmwareVersion: Int,
            @JsonProperty("persistent_store_version") val targetPersistentStoreVersion: Int,
            @JsonProperty("filesystem_version") val targetFilesystemVersion: Int,
            @JsonProperty("languages") val languages: List<String>)

    /**
     * key is the session key (Base64) and wrappedKey the same key wrapped with the headset's
     * device key, which only the headset and the server know. upgrade is set when newer firmware
     * is available for the headset.
     */
    data class StartResponse(
            @JsonProperty("bsid") val bluetoothSessionID: Int,
            @JsonProperty("key") val key: String,
            @JsonProperty("wrapped_key") val wrappedKey: String,
            @JsonProperty("bm") val blockingMessage: String?,
            @JsonProperty("nbm") val nonBlockingMessage: String?,
            @JsonProperty("upgrade") val upgrade: FirmwareUpgrade?)

    /**
     * The session ID and connect messages are stored before success() runs.
     */
    fun start(serial: String, firmwareVersion: Int, success: (StartResponse) -> Unit, failure: (APIException) -> Unit) {
        /**
         * Needs a stored token; without one the call fails with NoAuthenticationToken before
         * reaching the server. A null message in the reply clears the one kept from an earlier
         * connection. On failure nothing is stored.
         */
        APIManager.request("bluetooth/session", true, StartResponse::class.java,
                mapOf("serial" to serial, "firmware_version" to firmwareVersion),
                success = {
                    APIManager.bluetoothSessionID = it.bluetoothSessionID
                    NuraRemoteConfig.onConnectBlockingMessage = it.blockingMessage
                    NuraRemoteConfig.onConnectNonBlockingMessage = it.nonBlockingMessage
                    success(it)
                },
                failure = failure)
    }
}
