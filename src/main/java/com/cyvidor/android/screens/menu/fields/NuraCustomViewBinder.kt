/*
 * Binds a NuraCustomElement to one row of a form list. The shared base setup handles the title and
 * error views first. Then each optional part of the model either fills and shows its view or hides
 * it: the subtitle, the left and right images, the indicator, the value, the click handler and the
 * overlay. Each of these is set on both branches, so a recycled row keeps nothing of these from
 * the element it showed before. The view state provider gives each holder a NuraCustomViewState
 * and keys its saved state by the model's id.
 */
package com.cyvidor.android.screens.menu.fields

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.github.vivchar.rendererrecyclerviewadapter.ViewHolder
import com.github.vivchar.rendererrecyclerviewadapter.ViewState
import com.github.vivchar.rendererrecyclerviewadapter.ViewStateProvider
import com.github.vivchar.rendererrecyclerviewadapter.binder.ViewBinder
import com.github.vivchar.rendererrecyclerviewadapter.binder.ViewFinder
import com.cyvidor.android.R
import com.thejuki.kformmaster.helper.FormBuildHelper
import com.thejuki.kformmaster.model.BaseFormElement
import com.thejuki.kformmaster.view.BaseFormViewBinder

/**
 * The context is used only to turn dp into pixels for the subtitle row height.
 */
class NuraCustomViewBinder(private val context: Context, private val formBuilder: FormBuildHelper) : BaseFormViewBinder() {

    /** Custom view binder */
    var viewBinder =
            ViewBinder(R.layout.nura_form_element_custom, NuraCustomElement::class.java,
                    ViewBinder.Binder { model, finder, _ ->

                        val title = finder.find<AppCompatTextView>(R.id.formElementTitle)
                        val error = finder.find<AppCompatTextView>(R.id.formElementError)
                        val view = finder.rootView
                        baseSetup(model, title, error, view)

                        val imageLeftView = finder.find<ImageView>(R.id.imageLeft)
                        val imageRightView = finder.find<ImageView>(R.id.imageRight)
                        val valueView = finder.find<TextView>(R.id.formElementValue)
                        val subtitleView = finder.find<TextView>(R.id.formElementSubtitle)
                        val overlay = finder.find<View>(R.id.disableOverlay)
                        val indicatorImageView = finder.find<ImageView>(R.id.imageIndicator)

                        val subtitle = model.subtitle
                        if (subtitle != null) {
                            subtitleView.visibility = View.VISIBLE
                            subtitleView.text = subtitle

                            // The height is 90 dp scaled by screen density and truncated by toInt,
                            // so a density of 2.0 gives 180 px and 2.625 gives 236 px.
                            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, context.resources.displayMetrics).toInt()
                            // The params are replaced whole, so the else branch must set
                            // WRAP_CONTENT again, or a recycled row would stay 90 dp tall.
                            finder.rootView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                        } else {
                            subtitleView.visibility = View.GONE
                            finder.rootView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        }

                        // The layout's title margin, kept in the title's tag the first time, so a
                        // row bound again starts from it.
                        val titleMargin = title.tag as Int? ?: (title.layoutParams as ViewGroup.MarginLayoutParams).marginStart.also { title.tag = it }
                        val leftImage = model.leftImageId
                        if (leftImage != null) {
                            imageLeftView.setImageResource(leftImage)
                            imageLeftView.visibility = View.VISIBLE
                            (title.layoutParams as ViewGroup.MarginLayoutParams).apply {
                                // The base margin read from the tag is scaled, never the current
                                // one, so binding again does not compound the factor: a 16 px base
                                // gives 40 px each time.
                                marginStart = (titleMargin * 2.5).toInt()
                                // The params are assigned back so the view asks for a new layout
                                // with the changed margin.
                                title.layoutParams = this
                            }
                        } else {
                            imageLeftView.visibility = View.GONE
                            (title.layoutParams as ViewGroup.MarginLayoutParams).apply {
                                // This restores the base margin, so a row that showed a left image
                                // before keeps no widened indent.
                                marginStart = titleMargin
                                title.layoutParams = this
                            }
                        }

                        val rightImage = model.rightImageId
                        if (rightImage != null) {
                            imageRightView.setImageResource(rightImage)
                            imageRightView.visibility = View.VISIBLE
                        } else {
                            imageRightView.visibility = View.GONE
                        }

                        val indicatorImage = model.indicatorId
                        if (indicatorImage != null) {
                            indicatorImageView.setImageResource(indicatorImage)
                            indicatorImageView.visibility = View.VISIBLE
                        } else {
                            indicatorImageView.visibility = View.GONE
                        }

                        if (model.title != null) {
                            title.visibility = View.VISIBLE
                        }

                        if (model.error != null) {
                            error.visibility = View.VISIBLE
                        }

                        val value = model.value
                        if (value != null) {
                            valueView.visibility = View.VISIBLE
                            valueView.text = value
                        } else {
                            valueView.visibility = View.GONE
                        }

                        val handleClick = model.onClick
                        if(handleClick != null) {
                            // The listener calls this model's own handler, so clicks on the row
                            // follow whichever element was bound last.
                            finder.rootView.setOnClickListener { handleClick() }
                            finder.rootView.isClickable = true
                        } else {
                            // setOnClickListener marks a view clickable even when given null, so
                            // isClickable is set false after it and not before.
                            finder.rootView.setOnClickListener(null)
                            finder.rootView.isClickable = false
                        }

                        if(model.overlay) {
                            // The overlay is shown or hidden on every bind, so a recycled row
                            // carries over no overlay from the element it showed before.
                            overlay.visibility = View.VISIBLE
                        } else {
                            overlay.visibility = View.GONE
                        }
                    },
                    object : ViewStateProvider<NuraCustomElement, ViewHolder> {
                        override fun createViewState(holder: ViewHolder): ViewState<ViewHolder> {
                            return NuraCustomViewState(holder)
                        }

                        // Saved state is looked up by this id, so two elements with the same id
                        // would share one saved state.
                        override fun createViewStateID(model: NuraCustomElement): Int {
                            return model.id
                        }
                    }
            )
}
