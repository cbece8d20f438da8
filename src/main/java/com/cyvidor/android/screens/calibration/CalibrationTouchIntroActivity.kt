/*
 * Starts the touch calibration step and offers three routes. Continue skips straight to
 * CalibrationPowerActivity. Setup opens CalibrationTouchConfigureActivity without the menu extra,
 * so it shows its own continue and back buttons. Back finishes this screen. Each handler sets
 * successTransition before it navigates away.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import com.cyvidor.android.R
import kotlinx.android.synthetic.main.activity_calibration_touch_intro.*

class CalibrationTouchIntroActivity : CalibrationActivity() {
    override var shouldStopMusic: Boolean = false
    override var shouldAbort: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_touch_intro)

        button_continue.setOnClickListener {
            successTransition = true
            Intent(this, CalibrationPowerActivity::class.java).apply {
                startActivity(this)
            }
        }

        button_setup.setOnClickListener {
            successTransition = true
            Intent(this, CalibrationTouchConfigureActivity::class.java).apply {
                startActivity(this)
            }
        }

        button_back.setOnClickListener {
            successTransition = true
            finish()
        }
    }
}
