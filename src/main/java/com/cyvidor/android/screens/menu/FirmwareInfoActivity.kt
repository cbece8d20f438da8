/*
 * Shows firmware information for the connected device and lets the user start the update or open a
 * video screen. If no device is present, the layout still appears but no buttons are wired,
 * including close. Starting the update closes this screen, so going back skips it. Bluetooth state
 * changes close the screen, except while it is paused.
 */
package com.cyvidor.android.screens.menu

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.shared.NuraActivity
import com.cyvidor.android.ui.NuraChevronButton
import com.cyvidor.android.screens.connectivity.RemovePackagingActivity

class FirmwareInfoActivity : NuraActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_info)
        // Returning here leaves every listener below unset.
        val device : NuraBluetoothDevice = device ?: return
        findViewById<ImageView>(R.id.video_still).isClickable = true
        findViewById<ImageView>(R.id.video_still).setOnClickListener {
            startActivity(Intent(this, RemovePackagingActivity::class.java))
        }
        // With no upgrade info the start button is disabled; its click listener is still attached.
        if (device.firmwareUpgradeInfo == null) {
            findViewById<NuraChevronButton>(R.id.button_start).isEnabled = false
        }
        findViewById<NuraChevronButton>(R.id.button_start).setOnClickListener {
            startActivity(Intent(this, FirmwareUpdatingActivity::class.java))
            // Finishing here removes this screen from the back stack under the updating screen.
            finish()
        }
        findViewById<ImageButton>(R.id.button_close).setOnClickListener { finish() }
    }

    override fun handleBluetoothStateChanged(newState: NuraBluetoothManager.State) {
        // While paused, every state change is ignored, even ones that would otherwise close the
        // screen.
        if (paused) return
        // The listed states close the screen. Any state not listed keeps it open.
        when (newState) {
            NuraBluetoothManager.State.BLUETOOTH_ON,
            NuraBluetoothManager.State.A2DP_CONNECTED,
            NuraBluetoothManager.State.NONE,
            NuraBluetoothManager.State.RECONNECTING,
            NuraBluetoothManager.State.CONNECTING,
            NuraBluetoothManager.State.CHECKING_CONNECTION,
            NuraBluetoothManager.State.NO_BLUETOOTH,
            NuraBluetoothManager.State.BLUETOOTH_OFF
                -> finish()
            else
                -> Unit
        }
    }

}
