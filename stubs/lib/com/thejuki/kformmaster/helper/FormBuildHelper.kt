// Stands in for KFormMaster 3.x FormBuildHelper and form(): lists a form's elements in a RecyclerView
package com.thejuki.kformmaster.helper

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.github.vivchar.rendererrecyclerviewadapter.RendererRecyclerViewAdapter
import com.github.vivchar.rendererrecyclerviewadapter.binder.ViewBinder
import com.thejuki.kformmaster.model.BaseFormElement
import com.thejuki.kformmaster.view.BuiltInViewBinders

/** Runs init to add the elements, then shows them. */
fun form(context: Context, recyclerView: RecyclerView, init: FormBuildHelper.() -> Unit): FormBuildHelper =
        FormBuildHelper(context, recyclerView).apply {
            init()
            setItems()
        }

class FormBuildHelper(context: Context, recyclerView: RecyclerView) {
    private val elements = mutableListOf<BaseFormElement<*>>()
    private val adapter = RendererRecyclerViewAdapter()
    private var lastId = 0

    init {
        BuiltInViewBinders().all.forEach { adapter.registerRenderer(it) }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    fun <T : BaseFormElement<*>> addFormElement(formElement: T): T {
        formElement.id = ++lastId
        elements.add(formElement)
        return formElement
    }

    /** Rows of the binder's element class show from now on. */
    fun registerCustomViewBinder(viewBinder: ViewBinder<*>) {
        adapter.registerRenderer(viewBinder)
        adapter.notifyDataSetChanged()
    }

    /** The first element with the tag; throws if there is none. */
    @Suppress("UNCHECKED_CAST")
    fun <T : BaseFormElement<*>> getFormElement(tag: Int): T = elements.first { it.tag == tag } as T

    /**
     * Binds the element's row again in place (a change with a payload keeps its view holder), so it
     * shows the changed value and no replaced row saves an older one.
     */
    fun onValueChanged(element: BaseFormElement<*>) = adapter.notifyItemChanged(elements.indexOf(element), element)

    fun setItems() = adapter.setItems(elements)
}
