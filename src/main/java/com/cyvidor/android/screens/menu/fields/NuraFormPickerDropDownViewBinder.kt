/*
 * Supplies the view binder that renders drop-down picker elements in a form list from the dropdown
 * layout. On each bind it runs the shared base setup for title and error, fills a non-typable text
 * field with the element's value and hint, stores that field on the element as editView, and
 * rebuilds the element's picker dialog. Saved view state is keyed by the element's id.
 */
package com.cyvidor.android.screens.menu.fields

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.text.InputType
import com.github.vivchar.rendererrecyclerviewadapter.ViewStateProvider
import com.github.vivchar.rendererrecyclerviewadapter.binder.ViewBinder
import com.github.vivchar.rendererrecyclerviewadapter.binder.ViewFinder
import com.github.vivchar.rendererrecyclerviewadapter.ViewHolder
import com.cyvidor.android.R
import com.thejuki.kformmaster.helper.FormBuildHelper
import com.thejuki.kformmaster.state.FormEditTextViewState
import com.thejuki.kformmaster.view.BaseFormViewBinder

class NuraFormPickerDropDownViewBinder constructor(private val context: Context,
                                                   private val formBuilder: FormBuildHelper) : BaseFormViewBinder() {
    var viewBinder: ViewBinder<NuraFormPickerDropDownElement<*>> =
            ViewBinder(
                    R.layout.nura_form_element_dropdown,
                    NuraFormPickerDropDownElement::class.java,
                    object : ViewBinder.Binder<NuraFormPickerDropDownElement<*>> {
                        override fun bindView(model: NuraFormPickerDropDownElement<*>, finder: ViewFinder, payloads: List<Any?>) {
                            val formElementTitle = finder.find<AppCompatTextView>(R.id.formElementTitle)
                            val formElementError = finder.find<AppCompatTextView>(R.id.formElementError)
                            val parentView = finder.getRootView()

                            baseSetup(model, formElementTitle, formElementError, parentView)

                            val formElementPickerValue = finder.find<AppCompatEditText>(R.id.formElementValue)
                            formElementPickerValue.setText(model.valueAsString)
                            // A null hint becomes an empty string, so a reused view does not keep
                            // a hint from an earlier element.
                            formElementPickerValue.hint = model.hint ?: ""

                            model.editView = formElementPickerValue
                            // With no raw input type and focus turned off, no keyboard opens on
                            // tap and the value cannot be typed in.
                            formElementPickerValue.setRawInputType(InputType.TYPE_NULL)
                            formElementPickerValue.isFocusable = false

                            // Runs on every bind, so the element's dialog is rebuilt with this
                            // binder's context and form helper each time its view is bound.
                            model.reInitDialog(context, formBuilder)
                        }
                    },
                    object : ViewStateProvider<NuraFormPickerDropDownElement<*>, ViewHolder> {
                        // Keying state by element id restores saved text-field state to the same
                        // element when views are recycled.
                        override fun createViewStateID(model: NuraFormPickerDropDownElement<*>) =
                                model.id

                        override fun createViewState(holder: ViewHolder) =
                                FormEditTextViewState(holder)
                    })
}
