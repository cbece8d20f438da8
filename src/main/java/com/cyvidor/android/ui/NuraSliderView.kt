/*
 * Wraps a NuraPersonalisedSliderView with two labels, personalised and neutral, whose grey
 * brightness marks the active side. setIsPersonalised forwards the state to the inner slider, then
 * either sets the label colours at once or has an ObjectAnimator drive
 * setPersonalisedBrightnessPercentage from one end to the other. gradient and the delegate go
 * straight to the inner slider, which is mirrored in right-to-left layouts.
 */
package com.cyvidor.android.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.TextView
import com.cyvidor.android.R

class NuraSliderView : ConstraintLayout {

    var gradient: Int = 0
    get() = field
    set(value) {
        field = value
        findViewById<NuraPersonalisedSliderView>(R.id.slider).gradient = value
    }

    // Stored by setIsPersonalised, which the property's setter runs animated
    private var personalisedState: Boolean = false

    var isPersonalised: Boolean
    get() = personalisedState
    set(personalised) {
        // Setting the property always animates; call setIsPersonalised with false as the second
        // argument to switch without a fade.
        setIsPersonalised(personalised, true)
    }

    /**
     * Lowest HSV value for a label, so the inactive one stays a visible grey rather than black.
     */
    private val minBrightness = 0.39f

    constructor(context: Context) : super(context) { init(context, null) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context, attrs) }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs) }

    private fun init(context: Context, attrs: AttributeSet?) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_nura_slider, this, true)

        // if RTL
        val configuration = context.resources.configuration
        if (configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // Negative scaleX flips the slider's drawing and its touch coordinates, so its ends
            // follow the reading direction.
            findViewById<NuraPersonalisedSliderView>(R.id.slider).scaleX = -1f
        }
    }

    // called by the animator through the "PersonalisedBrightnessPercentage" property name
    fun setPersonalisedBrightnessPercentage(value: Float) {
        // Brightness runs from 0.39 to 1. For value 0, personalisedBrightness = 0.39 and
        // neutralBrightness = 1.0. For 0.5, both are 0.695, so the two labels cross-fade.
        val personalisedBrightness : Float = minBrightness + (1f - minBrightness) * value
        val neutralBrightness : Float = minBrightness + (1f - minBrightness) * (1 - value)

        // Hue and saturation 0 give a grey; only the value changes, so 0.39 is dark grey and 1 is
        // white.
        val personalisedColor = floatArrayOf(0f, 0f, personalisedBrightness)
        val neutralColor = floatArrayOf(0f, 0f, neutralBrightness)

        findViewById<TextView>(R.id.text_personalised).setTextColor(Color.HSVToColor(personalisedColor))
        findViewById<TextView>(R.id.text_neutral).setTextColor(Color.HSVToColor(neutralColor))
    }

    fun setIsPersonalised(personalised: Boolean, animated: Boolean) {
        findViewById<NuraPersonalisedSliderView>(R.id.slider).setIsPersonalised(personalised, animated)
        // The inner slider has already been told, but repeating the current state stops here; on a
        // fresh view false counts as a repeat, so the labels keep the colours from the layout.
        if (isPersonalised == personalised) return
        personalisedState = personalised

        if (!animated) {
            setPersonalisedBrightnessPercentage(if (personalised) 1f else 0f)

            requestLayout()
            invalidate()

            return
        }

        val finalPercentage = if (personalised) 1.0f else 0.0f
        // Runs from the opposite end to finalPercentage, e.g. 0 to 1 when becoming personalised, over
        // 300 ms.
        val fadeAnimator = ObjectAnimator.ofFloat(this, "PersonalisedBrightnessPercentage", 1 - finalPercentage, finalPercentage)
        // With factor 1 progress follows the square of time, so the fade starts slowly and ends
        // fast.
        fadeAnimator.interpolator = AccelerateInterpolator(1f)
        fadeAnimator.duration = 300
        fadeAnimator.start()
    }

    fun setDelegate(delegate: (Boolean) -> Unit) {
        findViewById<NuraPersonalisedSliderView>(R.id.slider).setDelegate(delegate)
    }
}
