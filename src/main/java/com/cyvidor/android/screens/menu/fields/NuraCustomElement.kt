/*
 * A kformmaster form element that adds display extras to `BaseFormElement`: side images, an
 * indicator, a subtitle, a disabled overlay and a click callback.
 */
package com.cyvidor.android.screens.menu.fields

import android.view.View
import com.cyvidor.android.R
import com.thejuki.kformmaster.model.BaseFormElement

class NuraCustomElement : BaseFormElement<String> {
    constructor() : super()
    constructor(tag: Int) : super(tag)
    
    var leftImageId: Int? = null
    var rightImageId: Int? = null
    var indicatorId: Int? = null
    var subtitle: String? = null
    var overlay: Boolean = false
    var onClick: (()-> Unit)? = null

    /**
     * Returns the element itself so setters can be chained.
     */
    fun setLeftImageId(imgId: Int): NuraCustomElement {
        this.leftImageId = imgId
        return this
    }

    fun setRightImageId(imgId: Int): NuraCustomElement {
        this.rightImageId = imgId
        return this
    }

    /**
     * The flag is stored even before a view exists. The overlay view is only toggled once
     * `itemView` is bound.
     */
    fun showOverlay(flag: Boolean) {
        overlay = flag

        itemView?.let {
            val overlay = it.findViewById<View>(R.id.disableOverlay)
            overlay?.visibility = if (flag) View.VISIBLE else View.GONE
        }
    }
}
