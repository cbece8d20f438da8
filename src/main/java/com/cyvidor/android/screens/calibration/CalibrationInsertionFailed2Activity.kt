/*
 * Second failure screen of the insertion test, where the user may abort after confirming, run the
 * test again, or continue past it to the sweep run. Both forward buttons set successTransition,
 * start the next screen and then finish this one, so it is not left on the back stack.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton

import com.cyvidor.android.R
import com.cyvidor.android.ui.NuraChevronButton

class CalibrationInsertionFailed2Activity : CalibrationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_insertion_failed2)

        findViewById<ImageButton>(R.id.button_close).setOnClickListener {
            confirmAbortCalibration()
        }

        findViewById<Button>(R.id.button_run_test_again).setOnClickListener {
            successTransition = true
            val intent = Intent(this, CalibrationInsertionRunActivity::class.java)
            startActivity(intent)
            finish()
        }

        // Continuing skips further insertion attempts and moves on to the sweep run.
        findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            successTransition = true
            val intent = Intent(this, CalibrationSweepRunActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
