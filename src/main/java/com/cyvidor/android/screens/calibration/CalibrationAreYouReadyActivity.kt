/*
 * First screen of the calibration flow. It resets the insertion failure count, and offers back and
 * ready buttons. Both buttons mark the transition as successful. With shouldAbort false, pausing
 * or pressing back on this screen never aborts calibration.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import com.cyvidor.android.R

class CalibrationAreYouReadyActivity : CalibrationActivity() {
    override var shouldAbort=false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_are_you_ready)

        // Starts the insertion run from zero failures. This does nothing if device or scratch is
        // null.
        device?.scratch?.numInsertionFailures = 0

        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            successTransition=true
            finish()
        }
        findViewById<Button>(R.id.button_ready).setOnClickListener {
            // Checking and setting paused means repeated taps start the insertion run at most once
            // while paused stays set.
            if(paused) return@setOnClickListener
            paused = true
            successTransition=true
            val intent = Intent(this, CalibrationInsertionRunActivity::class.java)
            startActivity(intent)

        }
    }

}
