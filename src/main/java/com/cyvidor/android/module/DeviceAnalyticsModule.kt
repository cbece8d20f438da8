/*
 * Starts the "fetch_analytics" flow through AutomatedModule.entry, with no entry work, manual-wait
 * triggers ignored, and successCallback called on exit.
 */
package com.cyvidor.android.module

object DeviceAnalyticsModule {

    fun run(
            successCallback: () -> Unit,
            errorCallback: (Exception) -> Unit
    ) = AutomatedModule.entry(
            "fetch_analytics", null, entryWork = {}, errorCallback = errorCallback, manualWaitCallback = { _, _, _ -> }, exitWork = { successCallback() }
    )
}
