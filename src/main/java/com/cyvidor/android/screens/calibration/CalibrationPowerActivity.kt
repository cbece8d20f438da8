/*
 * Calibration step whose continue button leads to email entry for guest calibrations and to the
 * completion screen otherwise, while the back button returns to the previous screen.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton

import com.cyvidor.android.R
import com.cyvidor.android.ui.NuraChevronButton

class CalibrationPowerActivity : CalibrationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_power)

        // Without a device neither button gets a listener.
        val device = device ?: return

        findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            // Unlike the failure screens, this one is not finished on continue, so Back from the
            // next screen returns here.
            successTransition = true
            startActivity(
                if (device.scratch.guestCalibration) {
                    Intent(this, CalibrationEnterEmailActivity::class.java)
                } else {
                    Intent(this, CalibrationCompleteActivity::class.java)
                }
            )
        }

        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            // Going back also sets successTransition before finishing, the same as moving forward.
            successTransition = true
            finish()
        }
    }

    override var shouldAbort = false

    override var shouldStopMusic = false
}
