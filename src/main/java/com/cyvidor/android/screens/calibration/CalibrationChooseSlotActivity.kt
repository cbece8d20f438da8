/*
 * Offers three profile slots, each labelled with its number and either the stored profile name or
 * an empty-slot string. Tapping a slot stores that slot's index in the device scratch state as the
 * profile to write, then opens the name screen.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import com.cyvidor.android.R

class CalibrationChooseSlotActivity : CalibrationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_choose_slot)

        // With no device, onCreate returns before any button, including back, gets a listener.
        val device = device ?: return

        // header
        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            successTransition = true
            finish()
        }

        // content
        findViewById<Button>(R.id.button_slot1).text = getString(R.string.slot, 1, device.profileData[0]?.name ?: getString(R.string.empty))
        findViewById<Button>(R.id.button_slot2).text = getString(R.string.slot, 2, device.profileData[1]?.name ?: getString(R.string.empty))
        findViewById<Button>(R.id.button_slot3).text = getString(R.string.slot, 3, device.profileData[2]?.name ?: getString(R.string.empty))

        // Labels count from 1, while profileData indices and the slot passed to pressedSlot count
        // from 0, so the first button shows 1 and writes slot 0.
        findViewById<Button>(R.id.button_slot1).setOnClickListener {
            pressedSlot(0)
        }
        findViewById<Button>(R.id.button_slot2).setOnClickListener {
            pressedSlot(1)
        }
        findViewById<Button>(R.id.button_slot3).setOnClickListener {
            pressedSlot(2)
        }
    }

    private fun pressedSlot(slot: Int) {
        val device = device ?: return

        device.scratch.profileToWrite = slot

        val i = Intent(this, CalibrationChooseNameActivity::class.java)
        successTransition = true
        startActivity(i)
    }
}
