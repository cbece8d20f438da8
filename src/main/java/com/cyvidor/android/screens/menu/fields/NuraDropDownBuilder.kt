/*
 * Builds a NuraFormPickerDropDownElement from the values set on this builder. It copies the base
 * fields, then the dropdown's dialog title and adapter. A null title becomes an empty string and
 * null options become an empty list, so the element never gets null for these.
 */
package com.cyvidor.android.screens.menu.fields

import android.widget.ArrayAdapter
import com.thejuki.kformmaster.helper.BaseElementBuilder
import java.io.Serializable

/**
 * The tag defaults to -1 when none is given.
 */
class NuraDropDownBuilder<T : Serializable> @JvmOverloads constructor(tag: Int = -1) : BaseElementBuilder<T>(tag) {
    var dialogTitle: String? = null

    var arrayAdapter: ArrayAdapter<*>? = null

    override fun build(): NuraFormPickerDropDownElement<T> {
        val formElement = NuraFormPickerDropDownElement<T>(tag)
        formElement.title = this.title ?: ""
        formElement.value = this.value
        formElement.hint = this.hint
        formElement.rightToLeft = this.rightToLeft
        formElement.maxLines = this.maxLines

        formElement.error = this.error
        formElement.required = this.required
        formElement.enabled = this.enabled
        formElement.visible = this.visible

        formElement.options = this.options ?: ArrayList()
        formElement.dialogTitle = this.dialogTitle
        formElement.arrayAdapter = this.arrayAdapter

        // The builder's observers are appended to the element's own list, so the same observer
        // objects are notified by the element.
        formElement.valueObservers.addAll(this.valueObservers)

        return formElement
    }
}
