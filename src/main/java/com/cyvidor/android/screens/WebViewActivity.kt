/*
 * Displays a web page whose URL and toolbar title come from intent extras, with fixed fallbacks
 * when either is missing. The back and up paths set successTransition before leaving, so onPause
 * can tell those exits from any other. In the other case, abortCalibration queues device commands
 * and returns to HomeActivity with the task cleared. getInstance builds the launching intent using
 * the extra keys that onCreate reads.
 */
package com.cyvidor.android.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient

import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.encrypted.RouteDSP
import com.cyvidor.android.commands.encrypted.anc.RestoreANCState
import com.cyvidor.android.commands.encrypted.capsense.StartCapsense
import com.cyvidor.android.commands.encrypted.generic_mode.EnableDisableGenericMode
import com.cyvidor.android.shared.NuraActivity

class WebViewActivity : NuraActivity() {

    /**
     * This must be set true before finishing or going back, because onPause runs afterwards and
     * reads it.
     */
    var successTransition = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra("TITLE") ?: "Cyvidor"

        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        findViewById<WebView>(R.id.webview).webViewClient = WebViewClient()
        findViewById<WebView>(R.id.webview).loadUrl(intent.getStringExtra("URL") ?: "https://www.cyvidor.com")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                successTransition = true
                finish()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

    override fun onBackPressed() {
        successTransition = true
        super.onBackPressed()
    }

    /**
     * With no device, every command is skipped but the user still goes home; intended false adds
     * ARG_CALIBRATION_ABORTED to the home intent.
     */
    fun abortCalibration(intended: Boolean = false) {
        val device: NuraBluetoothDevice? = this.device
        if (device != null) {
            device.resetScratch()
            device.queue(EnableDisableGenericMode(false).requestParsed(device, {}, {}))
            // RestoreANCState is queued only when a profile is set and firmwareVersion exceeds
            // 535.
            if (device.currentProfileID != null) {
                if (device.firmwareVersion!! > 535) {
                    device.queue(RestoreANCState().requestParsed({}, {}))
                }
            }
            device.queue(StartCapsense().requestParsed({}, {}))
            device.queue(RouteDSP(RouteDSP.Mode.Playback).requestParsed({}, {}))
        }

        val intent = Intent(this, HomeActivity::class.java)
        if (!intended) {
            intent.putExtra(HomeActivity.ARG_CALIBRATION_ABORTED, true)
        }
        startActivity(intent)
        // finishAffinity closes this activity and those beneath it in the task, leaving only
        // HomeActivity.
        finishAffinity()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen other than via back/up aborts the calibration
        if (!successTransition) abortCalibration()
    }

    companion object {
        /**
         * These keys must match the "URL" and "TITLE" extras that onCreate reads.
         */
        fun getInstance(context: Context, url: String, title: String): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("TITLE", title)
            return intent
        }
    }
}
