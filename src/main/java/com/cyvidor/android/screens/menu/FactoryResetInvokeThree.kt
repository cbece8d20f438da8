package com.cyvidor.android.screens.menu

/**
 * Forwards straight to `three`; it adds no behaviour of its own.
 */
class FactoryResetInvokeThree (private val three: () -> Unit) : () -> Unit
{
    override fun invoke()
    {
        three.invoke()
    }
}
