/*
 * Shows a legal-consent block of three checkboxes and a policy text, and reports each tick change
 * to a Listener so the host can check allTicked. The properties inEU, returning and colour update
 * the inflated child views in their setters. For that reason init inflates the layout before
 * applying XML attributes. updateEUState runs whenever inEU is set: it shows or hides the EU-only
 * items and attaches click handlers and clickable spans to the policy text. The first span opens
 * TermsActivity, and the second emails the policies through APIManager behind a progress dialog.
 */
package com.cyvidor.android.ui

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.text.Spannable
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import com.cyvidor.android.R
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.screens.TermsActivity
import com.cyvidor.android.utils.getLinkSpans

class NuraLegalView : ConstraintLayout {
    /**
     * Without XML attributes the setter does not run until inEU is assigned, so the visibility and
     * handlers set in updateEUState are absent until then.
     */
    var inEU: Boolean = true
        set(value) {
            field = value
            updateEUState()
        }

    var returning: Boolean = false
        set(value) {
            field = value
            // Only swaps the withdraw text; whether it is visible is governed by inEU.
            findViewById<TextView>(R.id.text_withdraw)
                    .setText(if (value) R.string.withdraw_existing else R.string.withdraw)
        }

    var colour: Int = 0
        set(value) {
            field = value
            updateColour()
        }

    interface Listener {
        fun updated()
        fun inAppClicked()
        fun emailClicked()
    }

    var listener: Listener? = null

    /**
     * Outside the EU only the policy checkbox must be ticked; inside, all three must be. E.g.
     * inEU=false with hearing unticked still yields true if read_policy is ticked.
     */
    val allTicked: Boolean
        get() =
            ((!inEU) || (findViewById<CheckBox>(R.id.hearing_checkbox).isChecked &&
                    findViewById<CheckBox>(R.id.eu_checkbox).isChecked)) &&
                    findViewById<CheckBox>(R.id.read_policy_checkbox).isChecked


    constructor(context: Context) : super(context) {
        init(context, null)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        li.inflate(R.layout.view_nura_legal, this, true)

        // Assignments go through the setters, so colour, EU state and withdraw text are applied to
        // the children inflated just above.
        attrs?.let {
            val a = getContext().obtainStyledAttributes(it, R.styleable.NuraLegalView, 0, 0)
            colour = a.getColor(R.styleable.NuraLegalView_colour, Color.BLACK)
            inEU = a.getBoolean(R.styleable.NuraLegalView_inEU, true)
            returning = a.getBoolean(R.styleable.NuraLegalView_returning, false)
            a.recycle()
        }

    }

    private fun updateColour() {
        findViewById<CheckBox>(R.id.hearing_checkbox).setTextColor(colour)
        findViewById<CheckBox>(R.id.hearing_checkbox).buttonTintList = ColorStateList.valueOf(colour)
        findViewById<CheckBox>(R.id.eu_checkbox).setTextColor(colour)
        findViewById<CheckBox>(R.id.eu_checkbox).buttonTintList = ColorStateList.valueOf(colour)
        findViewById<CheckBox>(R.id.read_policy_checkbox).buttonTintList = ColorStateList.valueOf(colour)
        findViewById<TextView>(R.id.read_policy_text).setTextColor(colour)
        findViewById<TextView>(R.id.text_withdraw).setTextColor(colour)
    }

    private fun updateEUState() {
        findViewById<CheckBox>(R.id.hearing_checkbox).visibility = if (inEU) VISIBLE else GONE
        findViewById<CheckBox>(R.id.eu_checkbox).visibility = if (inEU) VISIBLE else GONE
        findViewById<TextView>(R.id.text_withdraw).visibility = if (inEU) VISIBLE else GONE

        // Each inEU assignment registers this again; setOnClickListener replaces the previous
        // listener instead of adding another.
        findViewById<TextView>(R.id.read_policy_text).setOnClickListener {
            // Toggle the checkbox only when the tap didn't land on a link.
            if (findViewById<TextView>(R.id.read_policy_text).selectionStart == -1 &&
                    findViewById<TextView>(R.id.read_policy_text).selectionEnd == -1) {
                // Setting isChecked in code does not fire the checkbox's own click listener, so
                // updated() is called here explicitly.
                findViewById<CheckBox>(R.id.read_policy_checkbox).isChecked =
                        !findViewById<CheckBox>(R.id.read_policy_checkbox).isChecked
                listener?.updated()
            }
        }

        findViewById<TextView>(R.id.read_policy_text).movementMethod = LinkMovementMethod.getInstance()
        // setSpan changes this text in place, and it is assigned back to the view below.
        val policyText = findViewById<TextView>(R.id.read_policy_text).text as Spannable
        val links = findViewById<TextView>(R.id.read_policy_text).getLinkSpans()
        val policyClick = object : ClickableSpan() {
            override fun onClick(widget: View?) {
                listener?.inAppClicked()
                context.startActivity(Intent(context, TermsActivity::class.java))
            }
            // The empty updateDrawState leaves link text undecorated, with no underline or link
            // colour.
            override fun updateDrawState(ds: TextPaint?) { }
        }
        val emailClick = object : ClickableSpan() {
            override fun onClick(widget: View?) {
                listener?.emailClicked()
                emailPolicies()
            }
            override fun updateDrawState(ds: TextPaint?) { }
        }
        // Spans go on the ranges getLinkSpans reports, in order: the first start/end pair gets the
        // in-app policy link and the second gets the email link.
        if (links.isNotEmpty()) {
            policyText.setSpan(policyClick, links[0].first,
                    links[0].second, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            policyText.setSpan(emailClick, links[1].first,
                    links[1].second, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }

        findViewById<TextView>(R.id.read_policy_text).text = policyText
        // A transparent highlight hides the selection colour that appears when a link is tapped.
        findViewById<TextView>(R.id.read_policy_text).highlightColor = Color.TRANSPARENT
        findViewById<TextView>(R.id.read_policy_text).isClickable = true
        findViewById<TextView>(R.id.read_policy_text).movementMethod = LinkMovementMethod.getInstance()

        findViewById<CheckBox>(R.id.read_policy_checkbox).setOnClickListener {
            listener?.updated()
        }
        findViewById<CheckBox>(R.id.hearing_checkbox).setOnClickListener {
            listener?.updated()
        }
        findViewById<CheckBox>(R.id.eu_checkbox).setOnClickListener {
            listener?.updated()
        }
    }

    // Consent texts keyed by consent type id.
    fun getConsents(): Map<Int, String> {
        val hearing = findViewById<CheckBox>(R.id.hearing_checkbox)
        val eu = findViewById<CheckBox>(R.id.eu_checkbox)
        val readPolicy = findViewById<TextView>(R.id.read_policy_text)
        // Ids 1 to 3 map to the hearing, EU and policy texts; all three are returned whatever inEU
        // is and whether or not the boxes are ticked.
        return mapOf(
                1 to hearing.text.toString(),
                2 to eu.text.toString(),
                3 to readPolicy.text.toString())
    }

    /**
     * Kept so that a repeated email tap dismisses the earlier dialog before a new one is shown.
     */
    var progressDialog: ProgressDialog? = null
    private fun emailPolicies() {
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(context, "", "", true)
        // Both callbacks dismiss the dialog; only the success one shows the confirmation toast.
        APIManager.request("email_policies", true, Unit::class.java, null, {
            progressDialog?.dismiss()
            Toast.makeText(context, context.getString(R.string.policies_emailed), Toast.LENGTH_SHORT).show()
        }, {
            progressDialog?.dismiss()
        })
    }
}
