/*
 * Parameterless action that does nothing when invoked.
 */
package com.cyvidor.android.screens.menu

object FactoryResetNoOpAction : () -> Unit
{
    override fun invoke()
    {
        // no-op
    }
}
