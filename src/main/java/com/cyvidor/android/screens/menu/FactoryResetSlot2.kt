/*
 * Resets profile slot 2 on the headset. It queues a button configuration with all six functions
 * set to None for the slot, then a profile delete. It calls next once the delete answers, either
 * way. As a plain () -> Unit step, it chains with other slots by being handed the following step.
 */
package com.cyvidor.android.screens.menu

import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.encrypted.buttons.SetButtonConfiguration
import com.cyvidor.android.commands.encrypted.profile.DeleteProfile
import com.cyvidor.android.types.ButtonConfiguration
import com.cyvidor.android.types.ButtonFunction

class FactoryResetSlot2  (private val device: NuraBluetoothDevice, private val next: () -> Unit) : () -> Unit
{
    override fun invoke()
    {
        // Slot 2 buttons are cleared first, and the result is ignored.
        SetButtonConfiguration(device, 2, ButtonConfiguration(ButtonFunction.None, ButtonFunction.None, ButtonFunction.None, ButtonFunction.None, ButtonFunction.None, ButtonFunction.None))
            .requestParsed({ /* no-op */ }, { /* no-op */ })
            .queue(device)
        // `next` runs on success and failure alike, so a failed delete never halts the following
        // step.
        DeleteProfile(2)
            .requestParsed(
                device,
                { next.invoke() },
                { next.invoke() }
            )
            .queue(device)
    }
}
