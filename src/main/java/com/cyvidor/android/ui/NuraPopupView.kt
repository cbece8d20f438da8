/*
 * Shows a full-width dialog whose layout, title, message and button text come from overridable
 * resource ids, and reports clicks through two lambdas. onCreateView fills the texts and wires the
 * close button to cancel and the action button to delegate. onResume then widens the window and
 * calls the update hook, and any dismissal runs onDismiss.
 */
package com.cyvidor.android.ui

import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.cyvidor.android.R

open class NuraPopupView : DialogFragment() {
    /**
     * Subclasses override these ids to reuse the dialog; they are read only in onCreateView, so
     * set them before the view is created.
     */
    open val layoutId: Int = R.layout.content_popup
    open var title: Int = R.string.pending_referrals
    open var content: Int = R.string.pending_referrals_message
    open var image: Int = R.drawable.power_on
    open var button: Int = R.string.refer_again
    open var delegate: () -> Unit = {}
    open var onDismiss: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutId, container)

        // render the view
        view.findViewById<TextView>(R.id.text_title).setText(title)
        view.findViewById<TextView>(R.id.text_content).setText(content)
        view.findViewById<Button>(R.id.action_button).setText(button)

        view.findViewById<ImageButton>(R.id.dismiss_button)?.setOnClickListener {
            // Cancelling also dismisses the dialog, so this path reaches onDismiss below and runs
            // the onDismiss lambda.
            dialog.cancel()
        }

        view.findViewById<Button>(R.id.action_button)?.setOnClickListener {
            delegate()
        }

        // pass it on
        return view
    }

    open fun update() {}

    override fun onResume() {
        super.onResume()

        // The dialog window exists only once the dialog is set up, which is why the width is
        // changed here and then written back.
        val params = dialog!!.window!!.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT

        dialog!!.window!!.attributes = params

        update()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        onDismiss()
    }

    open val height: Float
        get() = 545f
}
