/*
 * Collects legal consents from EU guests, who arrive here from the name screen, then starts the
 * packaging step in guest mode. The continue button follows the legal view's updated callback and
 * is enabled only while allTicked is true. Pressing it copies the consents into the device scratch
 * state and passes the guest mode id to the next screen under EXTRA_MODE.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import com.cyvidor.android.R
import com.cyvidor.android.screens.connectivity.RemovePackagingActivity
import com.cyvidor.android.screens.connectivity.VideoActivity
import com.cyvidor.android.ui.NuraChevronButton
import com.cyvidor.android.ui.NuraLegalView

class CalibrationEUActivity : CalibrationActivity() {
    override var shouldAbort = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calibration_eu)

        // header
        findViewById<ImageButton>(R.id.button_back).setOnClickListener {
            successTransition = true
            finish()
        }

        // content
        val device = device ?: return

        findViewById<NuraLegalView>(R.id.legal_view).listener = (object: NuraLegalView.Listener {
            // The in-app and email links are ignored; only updated() affects this screen.
            override fun inAppClicked() {
                // do nothing
            }

            override fun emailClicked() {
                // do nothing
            }

            override fun updated() {
                findViewById<NuraChevronButton>(R.id.button_continue).isEnabled = findViewById<NuraLegalView>(R.id.legal_view).allTicked
            }
        })

        findViewById<NuraChevronButton>(R.id.button_continue).setOnClickListener {
            // paused keeps a second tap from copying consents and opening the next screen again,
            // and nothing in this screen clears it.
            if (paused)
                return@setOnClickListener

            paused = true

            device.scratch.guestConsents = findViewById<NuraLegalView>(R.id.legal_view).getConsents()

            successTransition = true
            val i = Intent(this, RemovePackagingActivity::class.java)
            i.putExtra(VideoActivity.EXTRA_MODE, VideoActivity.Mode.Guest.id)
            startActivity(i)
        }
    }
}
