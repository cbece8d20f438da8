// Stands in for KFormMaster 3.x state package: the title, error and value texts a recycled form row held
package com.thejuki.kformmaster.state

import android.widget.TextView
import com.github.vivchar.rendererrecyclerviewadapter.ViewHolder
import com.github.vivchar.rendererrecyclerviewadapter.ViewState
import com.thejuki.kformmaster.R

abstract class BaseFormViewState(holder: ViewHolder) : ViewState<ViewHolder> {
    private val title = holder.viewFinder.find<TextView>(R.id.formElementTitle)?.text?.toString()
    private val error = holder.viewFinder.find<TextView>(R.id.formElementError)?.text?.toString()

    override fun restore(holder: ViewHolder) {
        holder.viewFinder.find<TextView>(R.id.formElementTitle)?.text = title
        holder.viewFinder.find<TextView>(R.id.formElementError)?.text = error
    }
}

class FormEditTextViewState(holder: ViewHolder) : BaseFormViewState(holder) {
    private val value = holder.viewFinder.find<TextView>(R.id.formElementValue)?.text?.toString()

    override fun restore(holder: ViewHolder) {
        super.restore(holder)
        holder.viewFinder.find<TextView>(R.id.formElementValue)?.text = value
    }
}
