// Stands in for KFormMaster 3.x model: the form elements, each holding a value whose observers run on every set
package com.thejuki.kformmaster.model

import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.github.vivchar.rendererrecyclerviewadapter.ViewModel
import java.io.Serializable

open class BaseFormElement<T : Serializable>(var tag: Int = -1) : ViewModel {
    /** Given by FormBuildHelper.addFormElement; keys the saved state of the element's row. */
    var id = 0
    var title: String? = null
    val valueObservers = mutableListOf<(T?, BaseFormElement<T>) -> Unit>()

    /** Every set runs the observers, then shows the value in the row's value view. */
    var value: T? = null
        set(value) {
            field = value
            valueObservers.toList().forEach { it(value, this) }
            displayNewValue()
        }
    var options: List<T>? = null
    var hint: String? = null
    var maxLines = 1
    var rightToLeft = true
    var error: String? = null
    var required = false
    var enabled = true
    var visible = true

    /** The views of the row the element was last bound to. */
    var itemView: View? = null
    var editView: View? = null
    var titleView: AppCompatTextView? = null
    var errorView: AppCompatTextView? = null

    val valueAsString: String
        get() = value?.toString() ?: ""

    open fun clear() {
        value = null
    }

    /** Leaves a view that already shows the value alone, so typing keeps its cursor. */
    protected open fun displayNewValue() {
        (editView as? TextView)?.let { if (it.text.toString() != valueAsString) it.text = valueAsString }
    }
}

class FormHeader : BaseFormElement<String>()

class FormSingleLineEditTextElement(tag: Int = -1) : BaseFormElement<String>(tag)

class FormEmailEditTextElement(tag: Int = -1) : BaseFormElement<String>(tag)

/** A click sets the value again, so a click runs the observers. */
class FormButtonElement(tag: Int = -1) : BaseFormElement<String>(tag)

class FormSwitchElement<T : Serializable>(tag: Int = -1) : BaseFormElement<T>(tag) {
    var onValue: T? = null
    var offValue: T? = null

    override fun clear() {
        value = offValue
    }

    override fun displayNewValue() {
        (editView as? CompoundButton)?.isChecked = value == onValue
    }
}

open class FormPickerElement<T : Serializable>(tag: Int = -1) : BaseFormElement<T>(tag)
