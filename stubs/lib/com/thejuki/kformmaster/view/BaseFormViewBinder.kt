// Stands in for KFormMaster 3.x view package: BaseFormViewBinder and the built-in rows (header, text, email, button, switch)
package com.thejuki.kformmaster.view

import android.support.v7.widget.AppCompatTextView
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import com.github.vivchar.rendererrecyclerviewadapter.binder.ViewBinder
import com.thejuki.kformmaster.R
import com.thejuki.kformmaster.model.BaseFormElement
import com.thejuki.kformmaster.model.FormButtonElement
import com.thejuki.kformmaster.model.FormEmailEditTextElement
import com.thejuki.kformmaster.model.FormHeader
import com.thejuki.kformmaster.model.FormSingleLineEditTextElement
import com.thejuki.kformmaster.model.FormSwitchElement
import java.io.Serializable

abstract class BaseFormViewBinder {
    /** Hands the row's views to the element and shows its title and error, each gone when unset. */
    fun baseSetup(formElement: BaseFormElement<*>, textViewTitle: AppCompatTextView?, textViewError: AppCompatTextView?, itemView: View) {
        formElement.itemView = itemView
        formElement.titleView = textViewTitle
        formElement.errorView = textViewError
        textViewTitle?.text = formElement.title
        textViewTitle?.visibility = if (formElement.title == null) View.GONE else View.VISIBLE
        textViewError?.text = formElement.error
        textViewError?.visibility = if (formElement.error == null) View.GONE else View.VISIBLE
        itemView.visibility = if (formElement.visible) View.VISIBLE else View.GONE
    }
}

/** The rows FormBuildHelper registers itself; user input sets the element's value. */
internal class BuiltInViewBinders : BaseFormViewBinder() {
    val all = listOf<ViewBinder<*>>(
            ViewBinder(R.layout.form_element_header, FormHeader::class.java, ViewBinder.Binder { model, finder, _ ->
                baseSetup(model, finder.find(R.id.formElementTitle), null, finder.rootView)
            }, null),
            editText(FormSingleLineEditTextElement::class.java, InputType.TYPE_CLASS_TEXT),
            editText(FormEmailEditTextElement::class.java, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
            ViewBinder(R.layout.form_element_button, FormButtonElement::class.java, ViewBinder.Binder { model, finder, _ ->
                val button = finder.find<Button>(R.id.formElementValue)
                baseSetup(model, null, null, finder.rootView)
                model.editView = button
                button.text = model.valueAsString
                button.isEnabled = model.enabled
                button.setOnClickListener { model.value = model.value }
            }, null),
            ViewBinder(R.layout.form_element_switch, FormSwitchElement::class.java, ViewBinder.Binder { element, finder, _ ->
                @Suppress("UNCHECKED_CAST") val model = element as FormSwitchElement<Serializable>
                val switch = finder.find<CompoundButton>(R.id.formElementValue)
                baseSetup(model, finder.find(R.id.formElementTitle), finder.find(R.id.formElementError), finder.rootView)
                model.editView = switch
                switch.setOnCheckedChangeListener(null)
                switch.isChecked = model.value == model.onValue
                switch.isEnabled = model.enabled
                switch.setOnCheckedChangeListener { _, checked ->
                    val newValue = if (checked) model.onValue else model.offValue
                    if (newValue != model.value) model.value = newValue
                }
            }, null))

    /** The row's one text watcher, added after the setup that may set the text again, writes to the element the row shows now (the edit view's tag). */
    private fun <E : BaseFormElement<String>> editText(type: Class<E>, inputType: Int) =
            ViewBinder(R.layout.form_element_edit_text, type, ViewBinder.Binder { model, finder, _ ->
                val edit = finder.find<EditText>(R.id.formElementValue)
                baseSetup(model, finder.find(R.id.formElementTitle), finder.find(R.id.formElementError), finder.rootView)
                edit.inputType = inputType
                edit.hint = model.hint
                edit.maxLines = model.maxLines
                edit.gravity = if (model.rightToLeft) Gravity.END else Gravity.START
                edit.isEnabled = model.enabled
                if (edit.tag == null) edit.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {
                        @Suppress("UNCHECKED_CAST") val shown = edit.tag as BaseFormElement<String>
                        if (shown.valueAsString != s.toString()) shown.value = s.toString()
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                })
                edit.tag = model
                model.editView = edit
                edit.setText(model.valueAsString)
            }, null)
}
