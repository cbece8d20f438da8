/*
 * Helpers for text views and progress bars: link ranges taken from annotation spans, and progress
 * set as a fraction.
 */
package com.cyvidor.android.utils

import android.text.Annotation
import android.text.Spanned
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Start and end of each link (marked <annotation link="..."> in the text's resource, as a plain
 * span: the caller puts its own click on it), in text order.
 */
fun TextView.getLinkSpans(): List<Pair<Int, Int>> {
    // Text that isn't Spanned, such as a plain String, has no links, so the result is empty.
    val spanned = text as? Spanned ?: return emptyList()
    return spanned.getSpans(0, spanned.length, Annotation::class.java)
            .map { spanned.getSpanStart(it) to spanned.getSpanEnd(it) }
            .sortedBy { it.first }
}

/**
 * Maps progress 0..1 onto min..max, so one stage can fill its own part of a bar.
 */
fun scaleProgress(progress: Float, min: Float, max: Float) = min + progress * (max - min)

/**
 * Sets progress as a fraction 0..1 of the bar's max; animating needs API 24.
 */
fun ProgressBar.setProgressFloat(progress: Float, animated: Boolean = false) {
    // The value is truncated toward zero, so 0.999 of a max of 100 sets 99.
    val value = (progress * max).toInt()
    if (animated) setProgress(value, true) else this.progress = value
}
