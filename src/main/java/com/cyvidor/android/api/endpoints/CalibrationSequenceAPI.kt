/*
 * Starts a calibration sequence on the server for the connected headset.
 */
package com.cyvidor.android.api.endpoints

import com.fasterxml.jackson.annotation.JsonProperty
import com.cyvidor.android.api.APIException
import com.cyvidor.android.api.APIManager

object CalibrationSequenceAPI {
    class StartResponse(@JsonProperty("csid") val calibrationSequenceID: Int)

    /**
     * Opens the calibration of a profile slot under a name; a guest's consents and age go with it.
     * The calibration's modules work on the sequence opened last. success gets the sequence ID.
     */
    fun start(profile: Int, name: String, consents: Map<Int, String>?, age: Int?, failure: (APIException) -> Unit, success: (Int) -> Unit) {
        /**
         * Consents go as a list of objects; for example, {3: "text"} becomes [{"id": 3, "copy":
         * "text"}]. Missing consents, a missing age or a missing Bluetooth session are sent as
         * JSON null.
         */
        APIManager.request("calibration_sequence/start", true, StartResponse::class.java, mapOf(
                "profile" to profile,
                "name" to name,
                "consents" to consents?.map { mapOf("id" to it.key, "copy" to it.value) },
                "age" to age,
                "bsid" to APIManager.bluetoothSessionID
        ), { success(it.calibrationSequenceID) }, failure)
    }
}
