/*
 * Lets the user choose whether calibration is for the owner or for someone else, then opens
 * CalibrationChooseSlotActivity. On create it stops in-app playback and other music and sends
 * StopCapsense to the device. The buttons are wired only when a device is present, and only the
 * other-person path sets device.scratch.guestCalibration. Each resume calls resetScratch on the
 * device, so the scratch state is reset whenever the user returns here.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.commands.encrypted.capsense.StopCapsense
import com.cyvidor.android.managers.NuraAudioManager

class CalibrationUserTypeActivity : CalibrationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_calibration_user_type)

        NuraAudioManager.stop()

        NuraAudioManager.stopOtherMusic(applicationContext)

        // With no device, no listeners are attached and the owner button keeps its layout text.
        device?.let { device ->
            StopCapsense().requestParsed({}, {}).queue(device)

            // If no user data or first name is stored, the label falls back to the unknown string.
            val firstName = NuraPreferences.userData?.firstName ?: getString(R.string.unknown)
            findViewById<Button>(R.id.button_owner).text = getString(R.string.owner, firstName)
            findViewById<ImageButton>(R.id.button_close).setOnClickListener {
                successTransition = true
                // Passing zero transitions around finish() suppresses the closing animation.
                overridePendingTransition(0, 0)
                finish()
                overridePendingTransition(0, 0)
            }
            findViewById<Button>(R.id.button_owner).setOnClickListener {
                // The paused flag lets only the first tap start the next screen, so a quick double
                // tap does not open two.
                if (paused) {
                    return@setOnClickListener
                }
                paused = true
                successTransition = true
                val i = Intent(this, CalibrationChooseSlotActivity::class.java)
                if (!isFinishing) {
                    startActivity(i)
                }
            }

            findViewById<Button>(R.id.button_other).setOnClickListener {
                if (paused) {
                    return@setOnClickListener
                }
                paused = true
                successTransition = true
                // Setting this flag is the only step that differs from the owner path.
                device.scratch.guestCalibration = true
                val i = Intent(this, CalibrationChooseSlotActivity::class.java)
                startActivity(i)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        device?.resetScratch()
    }
}
