/*
 * Lets a Bluetooth request's error path share the continuation its success path takes, whatever
 * the error is.
 */
package com.cyvidor.android.screens.menu

import com.cyvidor.android.bluetooth.BluetoothRequestError

/**
 * Ignores the error and still runs `next`, so a failure continues onward.
 */
class FactoryResetRunNextOnError(private val next: () -> Unit) : (BluetoothRequestError) -> Unit
{
    override fun invoke(unused: BluetoothRequestError)
    {
        next.invoke()
    }
}
