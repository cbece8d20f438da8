/*
 * Shows the terms and privacy pages in two WebViews inside a ViewFlipper, with two toggle buttons
 * switching between them. A loading dialog stays up until both pages finish loading. The two
 * WebView clients share the oneDone flag: the first finish sets it and the second dismisses the
 * dialog, in either order. Both pages share one JavaScript bridge named "Android". Its send_email
 * call asks the server to email the policies to the stored user's address.
 */
package com.cyvidor.android.screens

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import android.widget.ToggleButton
import android.widget.ViewFlipper
import com.cyvidor.android.Constants
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.api.APIManager

class TermsActivity: AppCompatActivity(){

    /**
     * Example: privacy finishes first and sets this to true, then terms finishes and dismisses the
     * dialog.
     */
    var oneDone = false
    /**
     * Nullable because it is created only at the end of onCreate; it is dismissed by the second
     * page finish or in onDestroy.
     */
    var progressDialog : ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_terms)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        // One bridge instance serves both WebViews.
        val webAppInterface = WebAppInterface(this)

        findViewById<WebView>(R.id.terms_view).webViewClient = object: WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if(oneDone){
                    progressDialog?.dismiss()
                }else{
                    oneDone = true
                }
            }
        }

        findViewById<WebView>(R.id.terms_view).loadUrl(Constants.embeddedTermsURL)
        findViewById<WebView>(R.id.terms_view).settings.javaScriptEnabled = true
        // Exposes the bridge to page JavaScript as the global object "Android", so scripts can
        // call Android.send_email().
        findViewById<WebView>(R.id.terms_view).addJavascriptInterface(webAppInterface, "Android")

        findViewById<WebView>(R.id.privacy_view).webViewClient = object: WebViewClient(){
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if(oneDone){
                    progressDialog?.dismiss()
                }else{
                    oneDone = true
                }
            }
        }

        findViewById<WebView>(R.id.privacy_view).loadUrl(Constants.embeddedPrivacyURL)
        findViewById<WebView>(R.id.privacy_view).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.privacy_view).addJavascriptInterface(webAppInterface, "Android")

        findViewById<ToggleButton>(R.id.terms_button).setOnClickListener {
            // Child 0 holds terms and child 1 holds privacy. The toggles are kept mutually
            // exclusive by setting both by hand.
            findViewById<ViewFlipper>(R.id.web_view).displayedChild = 0
            findViewById<ToggleButton>(R.id.terms_button).isChecked = true
            findViewById<ToggleButton>(R.id.privacy_button).isChecked = false
        }

        findViewById<ToggleButton>(R.id.privacy_button).setOnClickListener {
            findViewById<ViewFlipper>(R.id.web_view).displayedChild = 1
            findViewById<ToggleButton>(R.id.terms_button).isChecked = false
            findViewById<ToggleButton>(R.id.privacy_button).isChecked = true
        }

        progressDialog = ProgressDialog.show(this, getString(R.string.loading), "", true)
    }

    /**
     * The toolbar's up arrow just closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Covers leaving the screen before both pages have reported finished.
        progressDialog?.dismiss()
    }

    inner class WebAppInterface(var mContext: Context) {

        /**
         * Called from page JavaScript, not from the UI thread. The `!!` throws if no user is
         * stored. The stored email is sent to the authenticated "email_policies" endpoint, and a
         * toast confirms success.
         */
        @JavascriptInterface fun send_email(){
            val userData = NuraPreferences.userData!!
            APIManager.request(
                    requestPath = "email_policies",
                    requiresAuthentication = true,
                    responseClass = Unit::class.java,
                    arguments = mapOf("email" to userData.email),
                    success = {
                        Toast.makeText(mContext, mContext.getString(R.string.policies_emailed), Toast.LENGTH_SHORT).show()
                    },
                    failure = {
                        //errors are ignored
                    }
            )
        }
    }
}
