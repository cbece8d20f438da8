/*
 * Lets the signed-in user share a referral link by email, Facebook post, Messenger or clipboard
 * copy, with one panel per channel in a ViewFlipper that four toggles switch between. onCreate
 * wires every button, and only when stored user data exists it fills in the name, link and
 * discount texts and attaches the email-list watcher. Each share path shows the single
 * progressDialog, calls ReferralAPI (share for emails, log with a per-channel count otherwise),
 * then finishes on success or shows an alert on failure. Contact picks and Facebook dialog results
 * both return through onActivityResult, which appends picked addresses and then forwards every
 * result to callbackManager.
 */
package com.cyvidor.android.screens.referral

import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import android.widget.ViewFlipper
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.cyvidor.android.Constants
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.api.APIException
import com.cyvidor.android.api.endpoints.ReferralAPI
import com.cyvidor.android.screens.WebViewActivity
import com.cyvidor.android.shared.NuraActivity
import timber.log.Timber
import java.util.ArrayList

class ReferralActivity : NuraActivity() {

    /**
     * Request code for the contact email picker started by getEmails and matched in
     * onActivityResult.
     */
    private val PICK_EMAILS = 44
    private val READ_CONTACT_REQUEST = 45

    /**
     * Position in this list is the ViewFlipper child index that button shows, so the order must
     * match the layout's children.
     */
    private lateinit var buttons: List<ToggleButton>
    /**
     * Shared by the Facebook and Messenger dialogs; their callbacks fire only because
     * onActivityResult forwards results to it.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Holds at most one dialog: every share path dismisses the current one before showing a new
     * one, and onDestroy dismisses whatever is left.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Filled from the user's referral URL in onCreate; if there is no user data it keeps its
     * initial value, yet the share buttons stay wired.
     */
    private var url = ""
    /**
     * Kept as a field so the watcher can remove and re-add itself; it is assigned only when user
     * data exists.
     */
    private lateinit var emailTextWatcher: TextWatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral)

        buttons = listOf<ToggleButton>(
                findViewById(R.id.email_button),
                findViewById(R.id.fb_button),
                findViewById(R.id.messenger_button),
                findViewById(R.id.link_button)
        )

        // Each toggle passes its own list index, so tapping the second toggle shows flipper child
        // 1.
        buttons.forEachIndexed{ childIndex: Int, button: ToggleButton ->
            button.setOnClickListener {
                showView(childIndex)
            }
        }

        callbackManager = CallbackManager.Factory.create()

        findViewById<TextView>(R.id.t_and_c_url).setOnClickListener {
            startActivity(WebViewActivity.getInstance(this,
                    Constants.referralTermsConditionsURL,
                    getString(R.string.terms_and_conditions)))
        }

        findViewById<Button>(R.id.send_button).setOnClickListener{
            shareViaEmail()
        }

        findViewById<Button>(R.id.post_button).setOnClickListener{
            shareViaFB()
        }

        findViewById<Button>(R.id.message_button).setOnClickListener{
            shareViaMessenger()
        }

        findViewById<Button>(R.id.copy_button).setOnClickListener{
            shareViaLink()
        }

        findViewById<ImageButton>(R.id.add_email_button).setOnClickListener {
            getEmails()
        }

        findViewById<ImageButton>(R.id.dismiss_button).setOnClickListener {
            finish()
        }

        // When userData is null this whole block is skipped: the texts keep their layout defaults
        // and no watcher is attached.
        NuraPreferences.userData?.let {
            findViewById<TextView>(R.id.text_user_name).text = it.firstName + " " + it.lastName
            // The !! throws a NullPointerException if the user data has no referral URL.
            url = it.referralUrl!!
            findViewById<TextView>(R.id.share_url).text = url
            if (it.inEU) {
                findViewById<TextView>(R.id.text_eu).visibility = View.VISIBLE
            }

            // The discount value is formatted into HTML string resources; the message and Facebook
            // panels show the same preview text.
            findViewById<TextView>(R.id.textContent).text = Html.fromHtml(
                    getString(R.string.referral_message_no_shares, it.referralsDiscount))

            val referralShareMessage = Html.fromHtml(
                    getString(R.string.referral_share_preview, it.referralsDiscount))
            findViewById<TextView>(R.id.message_text).text = referralShareMessage
            findViewById<TextView>(R.id.fb_text).text = referralShareMessage


            // Normalizes whitespace and repeated separators into single ';' between addresses
            emailTextWatcher = object: TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    s?.let {
                        // Blank or whitespace-only text is left untouched, so clearing the field
                        // does not trigger a rewrite.
                        if (it.trim().isNotEmpty()) {
                            val str = it.replace("\\s".toRegex(), ";").replace(";+".toRegex(), ";")
                            // Returning when nothing changed is what stops the rewrite below from
                            // looping, since setText calls afterTextChanged again.
                            if (it.toString() == str) {
                                return
                            }

                            // The watcher is detached around setText so the rewrite does not
                            // re-enter it, and the cursor is moved to the end of the normalised
                            // text.
                            findViewById<EditText>(R.id.edit_text_email_address).removeTextChangedListener(emailTextWatcher)
                            findViewById<EditText>(R.id.edit_text_email_address).setText(str)
                            findViewById<EditText>(R.id.edit_text_email_address).setSelection(str.length)
                            findViewById<EditText>(R.id.edit_text_email_address).addTextChangedListener(emailTextWatcher)
                        }
                    }
                }
            }
            findViewById<EditText>(R.id.edit_text_email_address).addTextChangedListener(emailTextWatcher)

        }
    }

    /**
     * Shows child childIndex and checks only its toggle, so the toggles act as a single-choice group.
     */
    fun showView(childIndex: Int) {
        findViewById<ViewFlipper>(R.id.share_view).displayedChild = childIndex
        buttons.forEachIndexed{index: Int, button: ToggleButton ->
            button.isChecked = (childIndex==index)
        }
    }

    private fun getEmails() {
        // Opens the system picker over email data rows; the chosen row's Uri comes back in
        // onActivityResult under PICK_EMAILS.
        val emailIntent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI)
        startActivityForResult(emailIntent, PICK_EMAILS)
    }

    private fun shareViaEmail() {
        NuraPreferences.userData?.let {
            val validEmails = ArrayList<String>()
            val invalidEmails = ArrayList<String>()
            // Trim each ';'-separated entry and keep it only if it matches the platform email
            // pattern; every other non-empty entry is held back, and empty ones (as after a
            // trailing ';') are dropped.
            for (email in findViewById<EditText>(R.id.edit_text_email_address).text.split(";")) {
                val trimmedEmail = email.trim()
                if (!trimmedEmail.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches()) {
                    validEmails.add(trimmedEmail)
                } else if (!trimmedEmail.isEmpty()) {
                    invalidEmails.add(trimmedEmail)
                }
            }
            progressDialog?.dismiss()
            // Indeterminate dialog with empty title and message, shown before the request so a
            // second tap cannot slip in unseen.
            progressDialog = ProgressDialog.show(this, "", "", true)
            // Duplicate valid addresses are sent once; the request is made even if no entry was
            // valid.
            ReferralAPI.share(validEmails.distinct().toTypedArray(),
                    findViewById<EditText>(R.id.edit_text_email_message).text.toString(),
                    {
                        progressDialog?.dismiss()
                        // Success finishes only if every entry was valid; otherwise the field is
                        // replaced by the distinct invalid entries, e.g. "bad", for the user to
                        // correct.
                        if (invalidEmails.isEmpty()) {
                            finish()
                        } else {
                            findViewById<EditText>(R.id.edit_text_email_address).setText(invalidEmails.distinct().joinToString(";"))
                            showAlert(getString(R.string.error), getString(R.string.invalid_email_addresses))
                        }
                    },
                    { error: APIException ->
                        progressDialog?.dismiss()
                        // Server error messages are joined with ". "; when the response carries
                        // none, the generic failure string is shown.
                        showAlert(getString(R.string.error), error.errorResponse?.errors?.joinToString(". ")
                                ?: getString(R.string.failed_to_share))
                    })
        }
    }

    private fun shareViaFB() {
        // The post carries the referral link plus the user's editable text as the quote.
        val shareContent = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setQuote(findViewById<EditText>(R.id.edit_text_fb_message).text.toString())
                .build()

        val shareDialog = ShareDialog(this)
        // A callback is registered on each tap; only a successful post logs countFB = 1 with the
        // server before finishing.
        shareDialog.registerCallback(callbackManager, object: FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result?) {
                progressDialog?.dismiss()
                progressDialog = ProgressDialog.show(this@ReferralActivity, "", "", true)

                ReferralAPI.log(countFB = 1,
                        success = {
                            progressDialog?.dismiss()
                            finish()
                        },
                        failure = {
                            progressDialog?.dismiss()
                            showAlert(getString(R.string.error), it.errorResponse?.errors?.joinToString(". ")
                                    ?: getString(R.string.failed_to_share))
                        })
            }

            // Cancelling shows nothing and leaves the screen open; no progress dialog was shown
            // yet, so none needs dismissing.
            override fun onCancel() {
            }

            override fun onError(error: FacebookException?) {
                showAlert(getString(R.string.error), getString(R.string.failed_to_share))
            }
        })

        // AUTOMATIC lets the Facebook SDK choose how the share dialog is presented.
        shareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC)
    }

    private fun shareViaMessenger() {
        // Messenger shares only the link, with no quote text.
        val shareContent = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build()

        val dialog = MessageDialog(this)
        dialog.registerCallback(callbackManager, object: FacebookCallback<Sharer.Result> {
            // Same flow as the Facebook post, but the success is logged as countMessenger = 1.
            override fun onSuccess(result: Sharer.Result?) {
                progressDialog?.dismiss()
                progressDialog = ProgressDialog.show(this@ReferralActivity, "", "", true)

                ReferralAPI.log(countMessenger = 1,
                        success = {
                            progressDialog?.dismiss()
                            finish()
                        },
                        failure = {
                            progressDialog?.dismiss()
                            showAlert(getString(R.string.error), it.errorResponse?.errors?.joinToString(". ")
                                    ?: getString(R.string.failed_to_share))
                        })
            }

            override fun onCancel() {
            }

            override fun onError(error: FacebookException?) {
                showAlert(getString(R.string.error), getString(R.string.failed_to_share))
            }
        })

        // When the SDK reports it cannot show this content, the user gets the failure alert
        // instead of a dialog.
        if (dialog.canShow(shareContent)) {
            dialog.show(shareContent)
        } else {
            showAlert(getString(R.string.error), getString(R.string.failed_to_share))
        }
    }

    private fun shareViaLink() {
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The URL is used as both the clip label and its text.
        val clip = ClipData.newPlainText(url, url)
        clipboardManager.primaryClip = clip


        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(this, "", "", true)

        // The clipboard is set before the log call, so the link stays copied even if logging
        // fails; the toast and finish happen only on success.
        ReferralAPI.log(countManual = 1,
                success = {
                    Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show()
                    progressDialog?.dismiss()
                    finish()
                },
                failure = {
                    progressDialog?.dismiss()
                    showAlert(getString(R.string.error),
                            it.errorResponse?.errors?.joinToString(". ")
                                    ?: getString(R.string.failed_to_share))
                })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == PICK_EMAILS && resultCode == Activity.RESULT_OK) {
            val contactData = data?.data
            // The !! throws a NullPointerException if the query returns no cursor.
            val cursor = contentResolver.query(contactData, null, null, null, null)!!
            // Positions before the first row so the moveToNext loop below visits every row.
            cursor.moveToPosition(-1);
            val emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)
            Timber.e("count = %s", cursor.count)
            val sb = StringBuilder(findViewById<EditText>(R.id.edit_text_email_address).text)
            if (sb.trim().isNotEmpty() && sb.trim().last() != ';') {
                sb.append(";")
            }
            while (cursor.moveToNext()) {
                sb.append(cursor.getString(emailIndex))
                sb.append(";")
            }
            cursor.close()
            // Clearing then appending leaves the cursor at the end; the watcher skips the empty
            // step and normalises the appended text.
            findViewById<EditText>(R.id.edit_text_email_address).setText("")
            findViewById<EditText>(R.id.edit_text_email_address).append(sb.toString())
        }

        // Every result, contact picks included, is handed to the Facebook SDK so the share
        // callbacks registered above can fire.
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any progress dialog still showing when the activity is destroyed, for example
        // while a request is pending.
        progressDialog?.dismiss()
    }
}
