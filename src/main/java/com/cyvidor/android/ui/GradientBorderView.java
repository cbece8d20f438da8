/*
 * Shows a layered drawable background whose outer layer is a two-colour gradient and whose second
 * layer is inset to form a border. setGradient derives the border colour from the given colour,
 * and pulse animates the border width through setBorderWidth by way of the "BorderWidth" property.
 */
package com.cyvidor.android.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cyvidor.android.R;

import timber.log.Timber;

public class GradientBorderView extends View {
    private Drawable inner;
    private int mGradient;
    private int mBackground = Color.WHITE;
    private GradientDrawable outer;

    public GradientBorderView(Context context) {
        super(context);
        init();
    }

    public GradientBorderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GradientBorderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GradientBorderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setBackground(getContext().getDrawable(R.drawable.gradient_border));
        // Both casts rely on R.drawable.gradient_border inflating to a LayerDrawable with these
        // layer ids, and the outer layer must be a GradientDrawable. Otherwise init throws
        // ClassCastException.
        outer = (GradientDrawable) ((LayerDrawable) getBackground()).findDrawableByLayerId(R.id.gradient_border_outer);
        inner = ((LayerDrawable) getBackground()).findDrawableByLayerId(R.id.gradient_border_inner);
    }

    // Color is background
    public int getBackgroundColour() {
        return mBackground;
    }

    /**
     * Only stores the value; nothing in this view reads it apart from the getter.
     */
    public void setBackgroundColour(int background) {
        mBackground = background;
    }

    public int getGradient() {
        return mGradient;
    }

    public void setGradient(int gradient) {
        // Returns early when the colour is unchanged, so the HSV conversion and the setColors call
        // are skipped.
        if (mGradient == gradient)
            return;
        mGradient = gradient;
        float[] gradientValues = new float[3];
        Color.colorToHSV(gradient, gradientValues);
        // Rotates the hue by +320 degrees, which is 40 degrees back: hue 100 becomes 420 % 360 =
        // 60. The brightness is then halved, giving a darker, shifted partner colour.
        gradientValues[0] = (gradientValues[0] + 320) % 360;
        gradientValues[2] = gradientValues[2] * 0.5f;
        int borderColour = Color.HSVToColor(gradientValues);
        // The gradient runs from the derived darker colour to the given colour.
        outer.setColors(new int[] { borderColour, gradient});
    }

    // Border width in dp, converted to pixels
    public void setBorderWidth(int px) {
        // The argument is taken as dp despite its name and converted here, so 10 on a density-2
        // screen insets by 20 pixels.
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, getResources().getDisplayMetrics());
        LayerDrawable background = (LayerDrawable) getBackground();
        Timber.e("px = %d", px);
        // Insets layer index 1 by the same amount on all four sides; invalidate then redraws with
        // the new inset.
        background.setLayerInset(1, px, px, px, px);
        invalidate();
    }

    public void pulse() {
        // Animates the width from 0 up to 20 dp and back to 10 dp over 500 ms, calling
        // setBorderWidth by reflection on each frame.
        ObjectAnimator.ofInt(this, "BorderWidth", 0, 20, 10).setDuration(500L).start();
    }

}
