package com.cyvidor.android.module

import com.cyvidor.android.bluetooth.NuraBluetoothDevice

/**
 * The pulsed OAE, run by the server. Its "emission" triggers carry the emissions measured so far
 * and both progresses (fractions); "off_head" means the headset was taken off, which ends the test.
 */
object PulsedOAEModule {
    class EmissionData(val normalisedValuesLeft: ByteArray, val normalisedValuesRight: ByteArray)

    fun run(
        device: NuraBluetoothDevice,
        onProgress: (EmissionData, Double, Double) -> Unit,
        onFinish: (EmissionData?, Boolean) -> Unit,
        onFailure: (Exception) -> Unit,
        shouldQuit: () -> Boolean
    ) {
        var emissionData: EmissionData? = null
        var abortedOffHead = false
        AutomatedModule.entry("run_pulsed_oae", null, errorCallback = onFailure, shouldQuit = shouldQuit, onAppTrigger = { key, data ->
            @Suppress("UNCHECKED_CAST")
            val values = data as Map<String, Any>?
            val bytes = { side: String -> (values!![side] as List<Int>).map(Int::toByte).toByteArray() }
            when (key) {
                "emission" -> EmissionData(bytes("left"), bytes("right")).let {
                    emissionData = it
                    onProgress(it, (values!!["visualisation_progress"] as Number).toDouble(), (values["progress"] as Number).toDouble())
                }
                "off_head" -> abortedOffHead = true
            }
        }, exitWork = { onFinish(emissionData, abortedOffHead) }, device = device)
    }
}
