/*
 * Form-builder extension that creates a drop-down builder with the given tag, lets the caller's
 * init lambda configure it, then builds the element and adds it to the form.
 */
package com.cyvidor.android.screens.menu.fields

import com.thejuki.kformmaster.helper.FormBuildHelper
import java.io.Serializable

inline fun <reified T : Serializable> FormBuildHelper.nuraDropDown(tag: Int = -1,
                                                                   noinline init: NuraDropDownBuilder<T>.() -> Unit)
        : NuraFormPickerDropDownElement<T> {

    val nuraDropDownBuilder = NuraDropDownBuilder<T>(tag)
    init.invoke(nuraDropDownBuilder)

    return addFormElement(nuraDropDownBuilder.build())
}
