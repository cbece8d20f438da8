/*
 * Extends the kformmaster picker element with an alert dialog. reInitDialog builds the dialog from
 * the current options and adapter, and a tap on the value view shows it while the element is
 * enabled.
 */
package com.cyvidor.android.screens.menu.fields

import android.content.Context
import android.support.v7.app.AlertDialog
import android.widget.ArrayAdapter
import com.thejuki.kformmaster.helper.FormBuildHelper
import com.thejuki.kformmaster.model.FormPickerElement
import java.io.Serializable

/**
 * A form element whose value is picked from options in a dialog, opened by tapping the row's value
 * view.
 */
class NuraFormPickerDropDownElement<T : Serializable>(tag: Int = -1) : FormPickerElement<T>(tag) {
    var dialogTitle: String? = null

    // Shows the options in the dialog; without one they are listed as plain text.
    var arrayAdapter: ArrayAdapter<*>? = null

    /**
     * Builds the dialog again for the current options and points the value view at it. A pick sets
     * the value and tells the form.
     */
    fun reInitDialog(context: Context, formBuilder: FormBuildHelper) {
        // Null options become an empty list, which gives a dialog with no rows.
        val items = options ?: listOf()
        // The tapped index is looked up in items, so a custom arrayAdapter must list the options
        // in the same order as options.
        val dialog = AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setAdapter(arrayAdapter ?: ArrayAdapter(context, android.R.layout.simple_list_item_1, items)) { _, which ->
                    value = items[which]
                    formBuilder.onValueChanged(this)
                }
                .create()
        // Call this again after the options change, and only once editView exists; enabled is read
        // at tap time.
        editView?.setOnClickListener { if (enabled) dialog.show() }
    }
}
