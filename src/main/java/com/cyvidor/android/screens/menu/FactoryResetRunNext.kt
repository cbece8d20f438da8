/*
 * Wraps a continuation in its own callback type, so the steps of a reset can be chained and passed
 * around.
 */
package com.cyvidor.android.screens.menu

/**
 * Forwards straight to `next`; it adds no behaviour of its own.
 */
class FactoryResetRunNext (private val next: () -> Unit) : () -> Unit
{
    override fun invoke()
    {
        next.invoke()
    }
}
