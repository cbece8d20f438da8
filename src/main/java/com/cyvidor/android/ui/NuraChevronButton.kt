/*
 * Draws a chevron bitmap beside the button's centred label, tinted with the current text colour.
 * Every constructor calls init, which loads the chevron drawable once into a bitmap (mirrored for
 * RTL) and converts its fixed dp size and padding to pixels. onDraw then lets Button draw the text
 * and places the bitmap just after the text's right edge, or before its left edge in RTL. Setting
 * hideChevron triggers a redraw that skips the bitmap.
 */
package com.cyvidor.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.Button

import com.cyvidor.android.R

/** A button with a chevron drawn next to its text. */
class NuraChevronButton : Button {
    private var mIcon: Bitmap? = null
    private var rtl = false     // True if we're RTL.
    private var mPaint: Paint? = null
    private var mSrcRect: Rect? = null
    private var mIconWidth: Int = 0
    private var mIconHeight: Int = 0
    private var mIconPadding: Int = 0

    /**
     * Only suppresses drawing; the bitmap and sizes stay loaded, and invalidate() makes the change
     * appear on the next frame.
     */
    var hideChevron: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context)
            : super(context) {
        init(context, null)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        super.onDraw(canvas)
        canvas.restore()

        // The icon position assumes the text is horizontally centred, offsetting from width/2 by
        // half the text width. E.g. width 300, text 100, padding 15: LTR gives 150+50+15=215; RTL
        // with icon width 16 gives 150-50-15-16=69.
        val textWidth = paint.measureText(text.toString())
        val iconTop = height / 2 - mIconHeight / 2
        val iconLeft = if (rtl) {
            (width / 2.0f - textWidth / 2.0f - mIconPadding - mIconWidth).toInt()
        } else {
            (width / 2.0f + textWidth / 2.0f + mIconPadding).toInt()
        }

        if (!hideChevron) {
            val iconRect = Rect(iconLeft, iconTop, iconLeft + mIconWidth, iconTop + mIconHeight)
            // SRC_IN keeps the bitmap's alpha but replaces its colour, so the chevron matches
            // whatever text colour the current state selects; it is reset on each draw for that
            // reason.
            mPaint!!.colorFilter = PorterDuffColorFilter(currentTextColor,
                    PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(mIcon, mSrcRect, iconRect, mPaint)
        }
    }
    private fun init(context: Context, attrs: AttributeSet?) {
        // Read once at construction from the resources configuration, not from the view's own
        // layout direction.
        rtl = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        mIcon = drawableToBitmap(context.getDrawable(R.drawable.chevron_right_black), rtl)
        mPaint = Paint()
        // The source rect covers the whole bitmap, so drawBitmap scales it into the dp-sized
        // destination rect.
        mSrcRect = Rect(0, 0, mIcon!!.width, mIcon!!.height)
        // dpToPx truncates, e.g. 5.6dp at density 3.0 gives 16.8, stored as 16 px.
        mIconWidth = dpToPx(5.6f, context)
        mIconHeight = dpToPx(10.9f, context)
        mIconPadding = dpToPx(5f, context)
    }

    companion object {
        /** Utility functions **/
        private fun dpToPx(dp: Float, context: Context): Int
                = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.resources.displayMetrics).toInt()
        /**
         * Draw a drawable onto a bitmap, optionally mirrored horizontally.
         */
        fun drawableToBitmap(drawable: Drawable?, flip: Boolean = false): Bitmap {
            if (drawable is BitmapDrawable) {
                return drawable.bitmap
            }
            // Other drawables, such as vectors, are rasterised at their intrinsic size; a
            // BitmapDrawable is returned above as-is, without mirroring.
            val width = drawable!!.intrinsicWidth
            val height = drawable.intrinsicHeight
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val matrix = Matrix()
            // Scaling x by -1 around the centre mirrors left-to-right within the same bounds.
            matrix.postScale(-1f, 1f, width / 2f, height / 2f)
            val canvas = Canvas(bitmap)
            if (flip) {
                canvas.setMatrix(matrix)
            }
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
