/*
 * Draws a two-sided radial chart into a fresh bitmap each time it is asked. The setters store the
 * colour value and copies of both sides' arrays. Each read of bitmap paints the background, then
 * the sectors, then a centre disc, all from that stored state. Both sides share one scale, so
 * their radii compare directly, and nothing is cached between reads.
 */
package com.cyvidor.android.nuravisualisation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

/**
 * Renders a hearing profile off screen into a size × size bitmap: the left ear's values as sectors
 * on the left half of a circle and the right ear's mirrored on the right half, each sector's radius
 * following its value, coloured by the frequency colour value.
 */
class NuraVisualisationWithoutView(val size: Int) {
    private var frequencyColourValue = 0f
    private var leftData = FloatArray(0)
    private var rightData = FloatArray(0)

    fun setFrequencyColourValue(value: Float) {
        frequencyColourValue = value
    }

    fun setData(leftData: FloatArray, rightData: FloatArray) {
        // These are copies, so later changes to the caller's arrays do not reach the next drawing.
        this.leftData = leftData.copyOf()
        this.rightData = rightData.copyOf()
    }

    /** A new bitmap of the current data on every read. */
    val bitmap: Bitmap
        get() {
            // createBitmap throws for a size of 0 or less, so size must be positive.
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(BACKGROUND)

            val centre = size / 2f
            // Example: size 200 gives centre 100, an inner radius of 15 and an outer radius of 95.
            val minRadius = centre * 0.15f
            val maxRadius = centre * 0.95f
            val colour = centreColour(frequencyColourValue)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.style = Paint.Style.FILL
            // The gradient runs from the centre colour at the centre to the darker edge colour at
            // maxRadius, so a short sector shows only the lighter inner part.
            paint.shader = RadialGradient(centre, centre, maxRadius, colour, edgeColour(colour), Shader.TileMode.CLAMP)

            // Values up to 1 are fractions; larger ones (percentages, raw levels) are scaled so the
            // largest reaches the edge.
            val scale = (leftData + rightData).fold(1f) { largest, value -> maxOf(largest, Math.abs(value)) }
            // Folding from 1 keeps scale at least 1, which also avoids dividing by zero when every
            // value is 0. For example, values 0.5 and 2 give scale 2, so 0.5 draws at a quarter of
            // the span between the radii.
            drawHalf(canvas, paint, leftData, scale, centre, minRadius, maxRadius, true)
            drawHalf(canvas, paint, rightData, scale, centre, minRadius, maxRadius, false)

            // The centre disc carries the plain colour.
            paint.shader = null
            // The shader must be cleared first, because a Paint with a shader ignores its colour;
            // drawn last, the disc covers the sectors' inner ends.
            paint.color = colour
            canvas.drawCircle(centre, centre, minRadius, paint)
            return bitmap
        }

    /**
     * The first value sits at the top and the last at the bottom; the left half runs anticlockwise
     * and the right half is its mirror image.
     */
    private fun drawHalf(canvas: Canvas, paint: Paint, data: FloatArray, scale: Float, centre: Float,
                         minRadius: Float, maxRadius: Float, left: Boolean) {
        // An empty side draws nothing and leaves its half as background.
        if (data.isEmpty()) return
        val sweep = 180f / data.size
        data.forEachIndexed { i, value ->
            val fraction = Math.min(1f, Math.abs(value) / scale)
            val radius = minRadius + (maxRadius - minRadius) * fraction
            // With 12 values the sweep is 15: left index 0 spans 255° to 270°, just left of the
            // top, and index 11 spans 90° to 105°; right index 0 spans −90° to −75°.
            val start = if (left) 270f - (i + 1) * sweep else -90f + i * sweep
            canvas.drawArc(RectF(centre - radius, centre - radius, centre + radius, centre + radius),
                    start, sweep, true, paint)
        }
    }

    companion object {
        private const val BACKGROUND = 0xFF101010.toInt()

        /**
         * The colour for a frequency colour value from 0 (blue) to 1 (red); values outside are
         * clamped.
         */
        @JvmStatic
        fun centreColour(frequencyColourValue: Float): Int {
            val value = Math.max(0f, Math.min(1f, frequencyColourValue))
            // Hue falls from 240 to 0 as the value rises, so 0.5 gives hue 120; saturation stays
            // at 0.75 and brightness at 1.
            return Color.HSVToColor(floatArrayOf(240f * (1f - value), 0.75f, 1f))
        }

        /** The same hue, darker, for the outer end of the sectors. */
        private fun edgeColour(colour: Int): Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(colour, hsv)
            // Only brightness changes, so full brightness becomes 0.5 with the same hue and
            // saturation.
            hsv[2] *= 0.5f
            return Color.HSVToColor(hsv)
        }
    }
}
