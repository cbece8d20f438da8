/*
 * Draws a ring as a light full circle, with a darker arc over it for progress, starting at twelve
 * o'clock and running clockwise. Progress is kept in the same units as total, which is 360 by
 * default so that units are degrees. Animated updates run through an ObjectAnimator on the
 * "Progress" property, which calls setProgress on each frame to invalidate and redraw.
 */
package com.cyvidor.android.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CircularProgressBar extends View {
    private Paint totalPaint;
    private Paint progressPaint;
    /**
     * A 5 dp stroke converted to pixels. getContext works here because field initialisers run
     * after the View constructor.
     */
    private final float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics());

    private float progress = 0;
    private float total = 360;
    private ObjectAnimator animator = null;

    public CircularProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        totalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        totalPaint.setStyle(Paint.Style.STROKE);
        totalPaint.setColor(Color.parseColor("#EFEFEF"));
        totalPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.parseColor("#95989A"));
        progressPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        drawProgress(canvas, 360, totalPaint);

        // The arc angle is 360 / total * progress: total 10 and progress 3 give 108 degrees. Equal
        // values are given exactly 360, so a full ring is not cut short by float rounding.
        if (total != 0 && progress != 0) {
            int angle;
            if (total == progress)
                angle = 360;
            else
                angle = (int) (360 / total * progress);

            drawProgress(canvas, angle, progressPaint);
        }

        canvas.restore();
    }

    private void drawProgress(Canvas canvas, int angle, Paint paint) {
        // The oval is inset by the full stroke width on each side so the stroke, which is centred
        // on the path, stays inside the view. -90 starts the arc at the top.
        canvas.drawArc(new RectF(strokeWidth,
                        strokeWidth,
                        getWidth() - strokeWidth,
                        getHeight() - strokeWidth),
                -90,
                angle,
                false,
                paint);
    }

    public void setProgressWithAnimation(float progress) {
        // Only increases animate; a smaller or equal value is ignored here, so going backwards
        // needs setProgressFloat with animated false.
        if (progress <= this.progress) return;

        if (animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(this, "Progress", this.progress, progress);
        // Duration is one second per 360 units of change: going from 0 to 90 takes 250 ms.
        animator.setDuration((long)(Math.abs(progress - this.progress) * 1000.0f / 360.0f));
        animator.start();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * scaledProgress is a fraction of total, so 0.5 with total 360 gives 180.
     */
    public void setProgressFloat(float scaledProgress, boolean animated) {
        if (animated)
            setProgressWithAnimation(scaledProgress * total);
        else {
            // A running animation would overwrite the value set here
            if (animator != null) {
                animator.cancel();
            }
            this.progress = scaledProgress * total;
            invalidate();
        }
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setTotal(int steps) {
        this.total = steps;
        invalidate();
    }
}
