// Stands in for the web API's analytics endpoint: it keeps every settings snapshot the app submits, per headset.
package com.cyvidor.android.server

import com.cyvidor.android.server.StandInServer.HttpError

class AnalyticsState {
    // Serial to the submissions received for that headset, oldest first
    val submissions = mutableMapOf<String, MutableList<Map<String, Any?>>>()
}

val StandInServer.analytics get() = state("analytics") { AnalyticsState() }

fun StandInServer.analyticsRoutes() {
    // The body names no headset: it is the one of the user's latest Bluetooth session
    route("analytics/submit", auth = true) { call ->
        val serial = bluetooth.serials[call.user!!.id] ?: throw HttpError(422, "No headphones are connected")
        analytics.submissions.getOrPut(serial) { mutableListOf() } += call.body
        log("analytics for $serial: ${call.body.size} values")
        null
    }
}
