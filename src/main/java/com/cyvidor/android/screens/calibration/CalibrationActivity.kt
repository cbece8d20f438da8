/*
 * Base screen for calibration steps. It keeps the window in immersive fullscreen, stops music on
 * resume when shouldStopMusic is true, and aborts calibration when the user leaves unexpectedly.
 * Subclasses control this with shouldStopMusic and shouldAbort, and set successTransition before a
 * deliberate move to the next screen. abortCalibration queues teardown commands on the device,
 * then restarts HomeActivity. The aborting flag makes abortCalibration run at most once per
 * instance.
 */
package com.cyvidor.android.screens.calibration

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.support.v7.app.AlertDialog
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.AbortTesting
import com.cyvidor.android.commands.encrypted.anc.RestoreANCState
import com.cyvidor.android.commands.encrypted.capsense.StartCapsense
import com.cyvidor.android.commands.encrypted.generic_mode.EnableDisableGenericMode
import com.cyvidor.android.managers.NuraAudioManager
import com.cyvidor.android.screens.HomeActivity
import com.cyvidor.android.shared.NuraActivity

abstract class CalibrationActivity :NuraActivity(){
    open var shouldStopMusic=true
    open var shouldAbort=true
    open var quit: Boolean = false
    var aborting = false

    /**
     * Set true before a deliberate navigation, so that onPause does not treat leaving the screen
     * as an abort.
     */
    var successTransition=false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.run{
            // Stores the window's visibility flags before the immersive flags replace them.
            previousFlags = decorView.systemUiVisibility
            decorView.systemUiVisibility = flagsToSet
        }


    }

    override fun onResume() {
        super.onResume()
        setToImmersiveMode()
        // Reapplies the flags whenever system UI visibility changes, for example when the bars are
        // swiped back in.
        window.decorView.setOnSystemUiVisibilityChangeListener { setToImmersiveMode() }
        if(shouldStopMusic) {
            NuraAudioManager.stop()
            NuraAudioManager.stopOtherMusic(applicationContext)
        }
    }

    private fun setToImmersiveMode(){
        window.decorView.systemUiVisibility=flagsToSet
    }

    // Immersive sticky fullscreen with hidden navigation and stable layout
    var flagsToSet = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION


    var previousFlags : Int? = null

    fun confirmAbortCalibration() {
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(getString(R.string.confirm_abort_calibration))
                .setPositiveButton(getString(R.string.abort)) { _, _ -> abortCalibration(true) }
                .setNegativeButton(getString(R.string._cancel)) { _, _ -> }
                .create().show()
    }

    fun abortCalibration(intended: Boolean = false) {
        // onPause and the dialog's abort button can both reach this method, so any later call
        // returns here without doing anything.
        if (aborting) {
            return
        }
        aborting = true
        quit = true
        // Copies the property into a local so that the null check smart-casts it for the calls
        // below.
        var device=device
        if(device!=null) {
            device.resetScratch()
            device.queue(AbortTesting().requestParsed(onFulfilled = {}, onRejected = {}))
            device.queue(EnableDisableGenericMode(false).requestParsed(device, {}, {}))
            if(device.currentProfileID!=null) {
                // This throws if firmwareVersion is null. A version of 535 skips RestoreANCState,
                // and 536 queues it.
                if (device.firmwareVersion!! > 535) {
                    device.queue(RestoreANCState().requestParsed({}, {}))
                }
            }
            device.queue(StartCapsense().requestParsed( {},{}))
        }
        val intent = Intent(this, HomeActivity::class.java)
        // Only non-intended aborts, such as the one from onPause, tell HomeActivity that
        // calibration was aborted.
        if (!intended) {
            intent.putExtra(HomeActivity.ARG_CALIBRATION_ABORTED, true)
        }
        startActivity(intent)
        // Closes this activity and the activities below it in the same task, so back cannot return
        // to calibration.
        finishAffinity()
    }


    override fun onPause() {
        super.onPause()

        // Leaving the screen any other way than a marked transition aborts calibration, unless the
        // subclass turned shouldAbort off.
        if (!successTransition && shouldAbort) {
            abortCalibration(false)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplies immersive mode 300 ms after each focus change.
        Handler(Looper.getMainLooper()).postDelayed({ setToImmersiveMode() }, 300)
    }

    override fun handleBluetoothStateChanged(newState: NuraBluetoothManager.State) {
        // Any state other than CONNECTED closes the screen.
        if (newState != NuraBluetoothManager.State.CONNECTED) {
            finish()
        }
    }
    override fun onBackPressed() {
        if(!shouldAbort){

            successTransition = true
            super.onBackPressed()
        }
        else {
            confirmAbortCalibration()
        }
    }

    override fun finish() {
        // Called both before and after super.finish, so the closing animation is suppressed.
        overridePendingTransition(0, 0)
        super.finish()
        overridePendingTransition(0, 0)

    }
}
