package com.cyvidor.android.module

import com.fasterxml.jackson.annotation.JsonProperty
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.encrypted.profile.GetVisualisationData
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted

/**
 * Runs a module with the server: the server sends one step at a time and the app answers each with
 * its result when it asks for the next.
 */
object AutomatedModule {

    /**
     * step is "progress" (value, a fraction), "app_trigger" (key, data), "manual_wait" (key),
     * "command" (a headset command: name, command, payload), "upload_complete", "exit" or "error"
     * (message).
     */
    class Step(
        @JsonProperty("run") val run: Int,
        @JsonProperty("step") val step: String,
        @JsonProperty("value") val value: Float?,
        @JsonProperty("key") val key: String?,
        @JsonProperty("data") val data: Any?,
        @JsonProperty("name") val name: String?,
        @JsonProperty("command") val command: Int?,
        @JsonProperty("payload") val payload: ByteArray?,
        @JsonProperty("message") val message: String?)

    /**
     * Every callback runs on the main thread. shouldQuit is asked as each step arrives; once it
     * says yes the run stops without another callback. A manual wait goes on when its callback calls
     * continueSuccess or continueError; without one it goes on at once.
     */
    fun entry(
        name: String,
        data: Map<String, Any?>?,
        entryWork: (Float) -> Unit = {},
        errorCallback: (Exception) -> Unit,
        shouldQuit: () -> Boolean = { false },
        onAppTrigger: (String, Any?) -> Unit = { _, _ -> },
        manualWaitCallback: ((String, (Exception) -> Unit, () -> Unit) -> Unit)? = null,
        exitWork: () -> Unit = {},
        onUploadComplete: (() -> Unit)? = null,
        device: NuraBluetoothDevice? = NuraBluetoothManager.selectedDevice
    ) {
        lateinit var next: (Int, Map<String, Any?>) -> Unit
        val handle = handle@{ step: Step ->
            val proceed = { next(step.run, emptyMap()) }
            val failed = { error: Any -> next(step.run, mapOf("error" to error.toString())) }
            if (shouldQuit()) {
                // The server hears of it, so its side of the run stops too
                APIManager.request("module/next", true, Unit::class.java, mapOf("run" to step.run, "quit" to true), {}, {})
                return@handle
            }
            when (step.step) {
                "progress" -> { entryWork(step.value!!); proceed() }
                "app_trigger" -> { onAppTrigger(step.key!!, step.data); proceed() }
                "manual_wait" -> (manualWaitCallback ?: { _, _, success -> success() })(step.key!!, failed, proceed)
                "command" -> {
                    val command = GAIASubCommandID.fromRaw(step.command!!) ?: return@handle failed("Unknown command ${step.command}")
                    if (device == null) return@handle failed(BluetoothRequestError.ConnectionLost)
                    if (command == GAIASubCommandID.GetVisualisationData) {
                        // Read through its own class, so the app's copy follows what the module wrote
                        GetVisualisationData(step.payload!![0].toInt()).requestParsed(device, { proceed() }, failed).queue(device)
                    } else {
                        EntryAppEncrypted(step.name!!, command, step.payload, true).request({
                            next(step.run, mapOf("status" to it.status, "payload" to it.payloadExcludingStatus))
                        }, failed).queue(device)
                    }
                }
                "upload_complete" -> { onUploadComplete?.invoke(); proceed() }
                "exit" -> exitWork()
                else -> errorCallback(Exception(step.message ?: "Unexpected module step ${step.step}"))
            }
        }
        next = { run, result ->
            APIManager.request("module/next", true, Step::class.java, result + ("run" to run), handle, errorCallback)
        }
        APIManager.request("module/start", true, Step::class.java, mapOf("name" to name, "data" to data,
            "bsid" to APIManager.bluetoothSessionID, "usid" to APIManager.userSessionID), handle, errorCallback)
    }
}
