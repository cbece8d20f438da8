package com.cyvidor.android.screens.menu.fields

import com.github.vivchar.rendererrecyclerviewadapter.ViewHolder
import com.thejuki.kformmaster.state.BaseFormViewState

class NuraCustomViewState(holder: ViewHolder) : BaseFormViewState(holder) {

    private var value: String? = null

    /**
     * Method called when the ViewState must restore flow from the last state
     * From ViewState (RendererRecyclerViewAdapter)
     *
     * @param holder ViewHolder instance
     */
    override fun restore(holder: ViewHolder) {
        // Restoring only delegates to the base form state; no extra fields are restored.
        super.restore(holder)
    }
}
