/*
 * Error handler for Bluetooth requests that discards the BluetoothRequestError it receives.
 */
package com.cyvidor.android.screens.menu

import com.cyvidor.android.bluetooth.BluetoothRequestError

object FactoryResetIgnoreError : (BluetoothRequestError) -> Unit
{
    override fun invoke(unused: BluetoothRequestError)
    {
        // no-op
    }
}
