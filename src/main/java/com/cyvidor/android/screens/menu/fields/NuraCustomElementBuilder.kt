/*
 * Collects settings for a `NuraCustomElement` and copies them onto a new element in `build`.
 * Whatever the builder holds, `required` is always set to false.
 */
package com.cyvidor.android.screens.menu.fields

import com.thejuki.kformmaster.helper.BaseElementBuilder

/**
 * A tag of -1 is the default when the caller supplies none.
 */
class NuraCustomElementBuilder(tag: Int = -1) : BaseElementBuilder<String>(tag) {
    var leftImageId: Int? = null
    var rightImageId: Int? = null
    var indicatorId: Int? = null
    var subtitle: String? = null
    var overlay: Boolean = false
    var onClick: (() -> Unit)? = null

    override fun build(): NuraCustomElement {
        val element = NuraCustomElement(tag)
        element.title = title
        element.value = value
        element.leftImageId = leftImageId
        element.rightImageId = rightImageId
        element.hint = hint
        element.rightToLeft = rightToLeft
        element.maxLines = maxLines
        element.error = error
        element.required = false
        element.enabled = enabled
        element.visible = visible
        // The builder's observers are appended to any the new element already has.
        element.valueObservers.addAll(valueObservers)
        element.onClick = onClick
        element.indicatorId = indicatorId
        element.subtitle = subtitle
        element.overlay = overlay

        return element
    }
}
