/*
 * Form DSL helper: it configures a new builder with `init`, builds the element, then adds it to
 * the form.
 */
package com.cyvidor.android.screens.menu.fields

import com.thejuki.kformmaster.helper.FormBuildHelper

fun FormBuildHelper.nuraCustom(tag: Int = -1, init: NuraCustomElementBuilder.() -> Unit): NuraCustomElement {
    val builder = NuraCustomElementBuilder(tag)
    builder.init()
    return this.addFormElement(builder.build()) as NuraCustomElement
}
