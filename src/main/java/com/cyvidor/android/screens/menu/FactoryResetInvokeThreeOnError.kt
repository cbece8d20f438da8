package com.cyvidor.android.screens.menu

import com.cyvidor.android.bluetooth.BluetoothRequestError

/**
 * Ignores the error and still runs `three`, so a failure continues onward.
 */
class FactoryResetInvokeThreeOnError(private val three: () -> Unit) : (BluetoothRequestError) -> Unit
{
    override fun invoke(unused: BluetoothRequestError)
    {
        three.invoke()
    }
}
