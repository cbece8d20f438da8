// Stands in for KFormMaster 3.x element builders and the form DSL (header, email, text, button, switch)
package com.thejuki.kformmaster.helper

import com.thejuki.kformmaster.model.BaseFormElement
import com.thejuki.kformmaster.model.FormButtonElement
import com.thejuki.kformmaster.model.FormEmailEditTextElement
import com.thejuki.kformmaster.model.FormHeader
import com.thejuki.kformmaster.model.FormSingleLineEditTextElement
import com.thejuki.kformmaster.model.FormSwitchElement
import java.io.Serializable

interface FieldBuilder {
    fun build(): BaseFormElement<*>
}

abstract class BaseElementBuilder<T : Serializable>(protected val tag: Int = -1, var title: String? = null) : FieldBuilder {
    var value: T? = null
    var options: List<T>? = null
    var hint: String? = null
    var rightToLeft = true
    var maxLines = 1
    var error: String? = null
    var required = false
    var enabled = true
    var visible = true
    val valueObservers = mutableListOf<(T?, BaseFormElement<T>) -> Unit>()

    /** Copies the settings onto the element; the observers come last, so setting the value runs none. */
    protected fun <E : BaseFormElement<T>> fill(element: E): E = element.apply {
        title = this@BaseElementBuilder.title
        value = this@BaseElementBuilder.value
        options = this@BaseElementBuilder.options
        hint = this@BaseElementBuilder.hint
        rightToLeft = this@BaseElementBuilder.rightToLeft
        maxLines = this@BaseElementBuilder.maxLines
        error = this@BaseElementBuilder.error
        required = this@BaseElementBuilder.required
        enabled = this@BaseElementBuilder.enabled
        visible = this@BaseElementBuilder.visible
        valueObservers.addAll(this@BaseElementBuilder.valueObservers)
    }
}

class HeaderBuilder(var title: String = "") : FieldBuilder {
    override fun build() = FormHeader().also { it.title = title }
}

class EmailEditTextBuilder(tag: Int = -1) : BaseElementBuilder<String>(tag) {
    override fun build() = fill(FormEmailEditTextElement(tag))
}

class SingleLineEditTextBuilder(tag: Int = -1) : BaseElementBuilder<String>(tag) {
    override fun build() = fill(FormSingleLineEditTextElement(tag))
}

class ButtonBuilder(tag: Int = -1) : BaseElementBuilder<String>(tag) {
    override fun build() = fill(FormButtonElement(tag))
}

class SwitchBuilder<T : Serializable>(tag: Int = -1) : BaseElementBuilder<T>(tag) {
    var onValue: T? = null
    var offValue: T? = null

    override fun build() = fill(FormSwitchElement<T>(tag)).also {
        it.onValue = onValue
        it.offValue = offValue
    }
}

fun FormBuildHelper.header(init: HeaderBuilder.() -> Unit) = addFormElement(HeaderBuilder().apply(init).build())

fun FormBuildHelper.email(tag: Int = -1, init: EmailEditTextBuilder.() -> Unit) = addFormElement(EmailEditTextBuilder(tag).apply(init).build())

fun FormBuildHelper.text(tag: Int = -1, init: SingleLineEditTextBuilder.() -> Unit) = addFormElement(SingleLineEditTextBuilder(tag).apply(init).build())

fun FormBuildHelper.button(tag: Int = -1, init: ButtonBuilder.() -> Unit) = addFormElement(ButtonBuilder(tag).apply(init).build())

fun <T : Serializable> FormBuildHelper.switch(tag: Int = -1, init: SwitchBuilder<T>.() -> Unit) = addFormElement(SwitchBuilder<T>(tag).apply(init).build())
