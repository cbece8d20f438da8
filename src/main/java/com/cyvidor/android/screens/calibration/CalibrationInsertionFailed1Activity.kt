/*
 * Shown after an insertion test fails and offers three ways out: closing asks for confirmation
 * before aborting calibration, repeating returns to the insertion test run, and the comfort guide
 * opens the fit guide.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton

import com.cyvidor.android.R

class CalibrationInsertionFailed1Activity : CalibrationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_insertion_failed1)

        findViewById<ImageButton>(R.id.button_close).setOnClickListener {
            confirmAbortCalibration()
        }

        findViewById<Button>(R.id.button_repeat_test).setOnClickListener {
            // The flag is raised before the next screen starts; finish() then drops this screen
            // from the back stack, so Back skips the failure message.
            successTransition = true
            val intent = Intent(this, CalibrationInsertionRunActivity::class.java)
            startActivity(intent)
            finish()
        }

        findViewById<Button>(R.id.button_view_comfort_guide).setOnClickListener {
            successTransition = true
            val intent = Intent(this, CalibrationFitGuideActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
