/*
 * Ends the calibration flow. The finish button opens the home screen with FLAG_ACTIVITY_CLEAR_TOP,
 * so screens stacked above an existing home instance in the task are cleared. The back button only
 * closes this screen, and shouldStopMusic and shouldAbort are both overridden to false.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import com.cyvidor.android.R
import com.cyvidor.android.screens.HomeActivity

class CalibrationCompleteActivity : CalibrationActivity() {
    override var shouldStopMusic = false
    override var shouldAbort = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_complete)

        // header
        findViewById<Button>(R.id.button_finish).setOnClickListener {
            successTransition = true
            val i = Intent(this, HomeActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
        }

        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            successTransition = true
            finish()
        }
    }
}
