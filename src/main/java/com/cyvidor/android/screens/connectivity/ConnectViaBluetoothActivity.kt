/*
 * Explains how to connect over Bluetooth and offers two buttons, one for the system Bluetooth
 * settings and one for a help screen. jumpToConnectingScreen is set to true for the NuraActivity
 * base to act on.
 */
package com.cyvidor.android.screens.connectivity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings.ACTION_BLUETOOTH_SETTINGS
import android.widget.Button
import android.widget.ImageButton
import com.cyvidor.android.R
import com.cyvidor.android.screens.NeedHelpConnectingActivity
import com.cyvidor.android.shared.NuraActivity
import com.cyvidor.android.ui.NuraChevronButton

class ConnectViaBluetoothActivity : NuraActivity() {
    override val jumpToConnectingScreen = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_via_bluetooth)
        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            finish()
        }
        findViewById<NuraChevronButton>(R.id.button_open_bluetooth_settings).setOnClickListener {
            val intent = Intent()
            intent.action = ACTION_BLUETOOTH_SETTINGS
            // NEW_TASK together with MULTIPLE_TASK opens the settings screen in its own task
            // instead of on top of this app's back stack.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            startActivity(intent)
        }
        findViewById<Button>(R.id.button_need_help).setOnClickListener {
            val intent = Intent(this, NeedHelpConnectingActivity::class.java)
            startActivity(intent)
        }
    }
}
