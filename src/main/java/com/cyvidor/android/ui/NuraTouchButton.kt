/*
 * Draws a labelled button that, on a tap, opens a dialog listing ButtonFunction.enabledFunctions
 * and passes the chosen function to the callback from setDialogCallback. Its labels and whether it
 * is the left or right button come from XML attributes read in init. When disabled through
 * setEnabled an overlay covers it and a tap opens an upgrade notice instead, and flash fades the
 * view out and back in.
 */
package com.cyvidor.android.ui

import android.content.Context
import android.graphics.Typeface
import android.support.constraint.ConstraintLayout
import android.support.v4.content.res.ResourcesCompat
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.cyvidor.android.R
import com.cyvidor.android.types.ButtonFunction

class NuraTouchButton : ConstraintLayout {
    private var buttonText: TextView? = null
    private var functionTextView: TextView? = null
    private var isLeftButton = false
    /**
     * isEnabled and setEnabled below read and write only this field and never call super, so the
     * click listener still runs while disabled and can show the upgrade notice.
     */
    private var isEnabled = true

    private var callback: (ButtonFunction) -> Unit = {}

    fun getFunctionText() = functionTextView?.text.toString()
    fun setFunctionText(value: String) {
        functionTextView?.setText(value)
    }

    constructor(context: Context) : super(context) { init(context, null) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context, attrs) }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs) }

    private fun init(context: Context, attrs: AttributeSet?) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_button_touch, this, true)

        buttonText = findViewById(R.id.buttonText)
        functionTextView = findViewById(R.id.functionText)

        if (attrs != null) {
            val typedArray = this.context.obtainStyledAttributes(
                    attrs,
                    R.styleable.NuraTouchButton,
                    0, 0)
            // isLeftButton defaults to true when unset.
            buttonText!!.setText(typedArray.getString(R.styleable.NuraTouchButton_buttonText))
            functionTextView?.setText(typedArray.getString(R.styleable.NuraTouchButton_functionText))
            isLeftButton = typedArray.getBoolean(R.styleable.NuraTouchButton_left, true)
            // recycle returns the TypedArray for reuse, so it must not be read after this.
            typedArray.recycle()
        }

        setOnClickListener {
            if (isEnabled) {

                // Read on each tap, and the same list maps the tapped index back to a function.
                val functions = ButtonFunction.enabledFunctions

                val title = SpannableStringBuilder().append(context.getString(if (isLeftButton) R.string.left_button else R.string.right_button)).append(" - ")
                // The bold span is set before the button's own label is appended, so it covers the
                // side name and the dash.
                title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, 0)
                title.append(buttonText!!.text)
                MaterialDialog.Builder(context)
                        .title(title)
                        .items(functions.map { context.getString(it.description) })
                        .itemsCallback { dialog, itemView, which, text ->
                            callback(functions[which])
                        }
                        .build()
                        .apply {
                            // The dialog is built before show so its title view can be restyled;
                            // this@NuraTouchButton is needed because inside apply this is the
                            // dialog.
                            titleView.typeface = ResourcesCompat.getFont(this@NuraTouchButton.context, R.font.aktiv_grotesk_light)
                            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                        }
                        .show()
                } else {
                    // While disabled only this notice appears and the callback is not run.
                    MaterialDialog.Builder(this@NuraTouchButton.context)
                            .title(R.string.upgrade_required)
                            .content(R.string.g2_required)
                            .positiveText(R.string.close)
                            .show()
                }
        }
    }

    fun flash() {
        // Fades out over 150 ms, then the end action fades back in over 150 ms, ending fully
        // opaque.
        animate().setDuration(150).alpha(0f).withEndAction {
            animate().setDuration(150).alpha(1f).start()
        }.start()
    }

    override fun isEnabled(): Boolean {
        return isEnabled
    }

    override fun setEnabled(enabled: Boolean) {
        isEnabled = enabled

        findViewById<View>(R.id.overlay).visibility = if (enabled) View.GONE else View.VISIBLE
    }

    fun setDialogCallback(callback: (ButtonFunction) -> Unit) {
        // Replaces any earlier callback; until one is set, choices fall to the empty default.
        this.callback = callback
    }
}
