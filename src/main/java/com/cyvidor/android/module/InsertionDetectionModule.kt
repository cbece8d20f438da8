/*
 * Runs the "run_insertion_detection" flow through AutomatedModule.entry, answering its
 * "poll_insertion" manual-wait trigger by handing the peripheral, shouldExitCallback and the
 * flow's continue callbacks to GetInsertionDataAbstracted.pollUntilComplete.
 */
package com.cyvidor.android.module

import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.encrypted.insertion_data.GetInsertionDataAbstracted
import com.cyvidor.android.commands.encrypted.insertion_data.pollUntilComplete
import timber.log.Timber

object InsertionDetectionModule {

    /**
     * Any other trigger is only logged, and neither continue callback is called for it;
     * successCallback is called only from the exit work.
     */
    fun run(
        peripheral: NuraBluetoothDevice,
        shouldExitCallback: (GetInsertionDataAbstracted.Data) -> Boolean,
        successCallback: () -> Unit,
        errorCallback: (Exception) -> Unit
    ) = AutomatedModule.entry(
        "run_insertion_detection",
        null,
        entryWork = {},
        errorCallback = errorCallback,
        exitWork = {
            successCallback()
        },
        manualWaitCallback = { trigger, continueError, continueSuccess ->
            when (trigger) {
                "poll_insertion" -> GetInsertionDataAbstracted.pollUntilComplete(peripheral, shouldExitCallback, continueSuccess, continueError)
                else -> Timber.e("Unexpected manual wait trigger: $trigger")
            }
        }
    )
}
