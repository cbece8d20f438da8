// Stands in for ScalableVideoView's ScalableType, and scales the served TextureVideoView by it
package com.yqritc.scalablevideoview

import android.graphics.Matrix
import android.view.View
import com.sprylab.android.widget.TextureVideoView
import java.util.WeakHashMap

/**
 * Only three of the library's scaling types are here; the library's ScalableType also has NONE,
 * FIT_XY and further fit and crop types.
 */
enum class ScalableType {
    FIT_CENTER,
    CENTER_CROP,
    CENTER_BOTTOM_CROP
}

private val scalableTypes = WeakHashMap<TextureVideoView, ScalableType>()

/** The scaling is applied again after every layout, so it follows the view's size and the video's. */
fun TextureVideoView.setScalableType(type: ScalableType) {
    if (scalableTypes.put(this, type) == null) viewTreeObserver.addOnGlobalLayoutListener { scale(scalableTypes.getValue(this)) }
    scale(type)
}

/**
 * The served view draws the video stretched over its bounds, and measures itself to the video's aspect
 * ratio (the whole bounds while the video size is unknown). Measuring at the current bounds so gives the
 * centred fit; the matrix draws the video there (FIT_CENTER) or scaled up until it covers the bounds.
 */
private fun TextureVideoView.scale(type: ScalableType) {
    if (width == 0 || height == 0) return
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    val fitX = measuredWidth.toFloat() / width
    val fitY = measuredHeight.toFloat() / height
    val cover = if (type == ScalableType.FIT_CENTER) 1f else 1f / minOf(fitX, fitY)
    val pivotY = if (type == ScalableType.CENTER_BOTTOM_CROP) height.toFloat() else height / 2f
    setTransform(Matrix().apply { setScale(fitX * cover, fitY * cover, width / 2f, pivotY) })
}
