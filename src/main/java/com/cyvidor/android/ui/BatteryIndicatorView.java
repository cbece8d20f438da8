/*
 * Draws a battery icon filled to a percentage, read from XML attributes or set in code, with an
 * optional label rounded to the nearest ten percent. All drawing is done by NuraStyleKit, scaled
 * to fit the view's bounds.
 */
package com.cyvidor.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvidor.android.R;

import java.util.Locale;

public class BatteryIndicatorView extends View {
    // Properties
    private int mBatteryPercentage;
    private boolean mShowText;

    public BatteryIndicatorView(Context context) {
        super(context);
        init(null, 0);
    }

    public BatteryIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BatteryIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.BatteryIndicatorView, defStyle, 0);

        // Defaults to 0 percent, and the label is shown by default.
        mBatteryPercentage = a.getInt(
                R.styleable.BatteryIndicatorView_batteryPercentage,
                0);
        mShowText = a.getBoolean(
                R.styleable.BatteryIndicatorView_showText,
                true);

        // The TypedArray must be recycled once the values are read out of it.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String batteryPercentageText;
        // At 5 or below the label reads "<10%" instead of a rounded figure, which would show 0% or
        // 10%.
        if (mBatteryPercentage <= 5) {
            batteryPercentageText = "<10%";
        } else {
            // Integer division rounds to the nearest ten, with halves going up: 47 gives 52/10*10
            // = 50, 44 gives 40, and 6 gives 10.
            int rounded = ((mBatteryPercentage + 5) / 10) * 10;
            batteryPercentageText = String.format(Locale.US, "%d%%", rounded);
        }
        // The fill level is the raw percentage divided by 100, with no clamping, so 100 draws full
        // and values above it go past full.
        if (mShowText)
            NuraStyleKit.drawBattery_indicator(canvas, getContext(), new RectF(0, 0, getWidth(), getHeight()),
                    NuraStyleKit.ResizingBehavior.AspectFit, mBatteryPercentage / 100.0f, batteryPercentageText);
        else
            NuraStyleKit.drawBattery_indicator_only(canvas, new RectF(0, 0, getWidth(), getHeight()),
                    NuraStyleKit.ResizingBehavior.AspectFit, mBatteryPercentage / 100.0f);
    }

    public int getBatteryPercentage() {
        return mBatteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.mBatteryPercentage = batteryPercentage;
        // invalidate schedules onDraw, so the new level shows on the next frame.
        invalidate();
    }
}
