/*
 * Draws the app's graphics directly onto a Canvas in fixed design units. Each public method saves
 * the canvas, maps its design frame onto the target through resize, draws, and then restores, so
 * the caller's canvas matrix is the same afterwards. Fractions pass through clamp to 0..1 before
 * use. Both battery drawings share one private helper for the outline and fill.
 */
package com.cyvidor.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Static drawing kit for the custom views. Each drawing has its own design frame, which is fitted
 * into the target rectangle by the given resizing behaviour.
 */
public class NuraStyleKit {
    public enum ResizingBehavior {
        AspectFit, // The frame keeps its proportions and is centred in the target.
        Stretch,   // The frame fills the target.
    }

    private static final int GREY = Color.parseColor("#95989A");
    /**
     * Alpha 51 of 255 is 20% opacity, so the background shows through the track.
     */
    private static final int TRACK = Color.argb(51, 255, 255, 255);

    /**
     * The frame is taken to start at 0,0, as every frame here does. AspectFit example: an 80×24
     * frame into a 160×96 target at the origin gives scales 2 and 4. It takes 2 and moves down 24,
     * so the 160×48 drawing sits centred.
     */
    private static void resize(Canvas canvas, RectF frame, RectF target, ResizingBehavior resizing) {
        float scaleX = target.width() / frame.width();
        float scaleY = target.height() / frame.height();
        if (resizing == ResizingBehavior.AspectFit) {
            scaleX = scaleY = Math.min(scaleX, scaleY);
        }
        // The translation comes before the scaling, so it is in target units; Stretch keeps both
        // scales and may distort the drawing.
        canvas.translate(target.centerX() - frame.width() * scaleX / 2, target.centerY() - frame.height() * scaleY / 2);
        canvas.scale(scaleX, scaleY);
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    /**
     * An outlined battery body with a terminal on its right, filled from the left to fraction of
     * its inner width.
     */
    private static void drawBattery(Canvas canvas, RectF body, float fraction) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(GREY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        canvas.drawRoundRect(body, 3, 3, paint);

        paint.setStyle(Paint.Style.FILL);
        // The terminal is 2.5 wide and 6 high, centred on the body's height and 0.5 clear of its
        // right edge.
        canvas.drawRect(body.right + 0.5f, body.centerY() - 3, body.right + 3, body.centerY() + 3, paint);
        float inset = 2.5f;
        // For example, the indicator's 34-wide body at fraction 0.5 fills (34 − 5) × 0.5 = 14.5
        // units from the inner left.
        float fillWidth = (body.width() - 2 * inset) * clamp(fraction);
        canvas.drawRect(body.left + inset, body.top + inset, body.left + inset + fillWidth, body.bottom - inset, paint);
    }

    public static void drawBattery_indicator(Canvas canvas, Context context, RectF targetFrame, ResizingBehavior resizing, float fraction, String text) {
        canvas.save();
        resize(canvas, new RectF(0, 0, 80, 24), targetFrame, resizing);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(GREY);
        textPaint.setTextSize(13);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned at 36, the text ends just left of the battery at 40, whatever its length;
        // its size is in frame units, so it scales with the drawing.
        canvas.drawText(text, 36, 17, textPaint);

        drawBattery(canvas, new RectF(40, 4, 74, 20), fraction);
        canvas.restore();
    }

    public static void drawBattery_indicator_only(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, float fraction) {
        canvas.save();
        resize(canvas, new RectF(0, 0, 40, 20), targetFrame, resizing);
        drawBattery(canvas, new RectF(1, 2, 35, 18), fraction);
        canvas.restore();
    }

    /**
     * A hand seen from the back with lines arcing above it, one per line asked for.
     */
    public static void drawHand_illustration(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, int lines) {
        canvas.save();
        resize(canvas, new RectF(0, 0, 100, 100), targetFrame, resizing);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(GREY);
        paint.setStyle(Paint.Style.FILL);
        // Palm, four fingers, then the thumb tilted out to the left.
        canvas.drawRoundRect(new RectF(30, 55, 70, 95), 10, 10, paint);
        canvas.drawRoundRect(new RectF(31, 36, 39, 62), 4, 4, paint);
        canvas.drawRoundRect(new RectF(40.5f, 31, 48.5f, 62), 4, 4, paint);
        canvas.drawRoundRect(new RectF(50, 33, 58, 62), 4, 4, paint);
        canvas.drawRoundRect(new RectF(59.5f, 38, 67.5f, 62), 4, 4, paint);
        canvas.save();
        // Rotating about (32, 72), at the palm's left edge, tilts only the thumb, and restore
        // undoes it before the arcs.
        canvas.rotate(-40, 32, 72);
        canvas.drawRoundRect(new RectF(14, 66, 40, 74), 4, 4, paint);
        canvas.restore();

        // The arcs share the palm's centre; more lines sit closer together so all fit the frame.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float firstRadius = 46;
        // Three lines give a step of 6 (radii 46, 52, 58) and five give 4 (46 to 62), so the
        // outermost radius never exceeds 62. One line gives a step of 0, and zero or fewer lines
        // draw nothing.
        float step = lines > 1 ? Math.min(6, 16f / (lines - 1)) : 0;
        for (int i = 0; i < lines; i++) {
            float radius = firstRadius + i * step;
            // Each arc starts at −135° and sweeps 90° to −45°, the quarter above the centre at
            // (50, 72).
            canvas.drawArc(new RectF(50 - radius, 72 - radius, 50 + radius, 72 + radius), -135, 90, false, paint);
        }
        canvas.restore();
    }

    /**
     * A rounded track split at 196 of 466: the selector covers the left part when personalised and
     * the right part otherwise. selectorWidth (0 to 1) stretches it over the other part while it
     * switches. Personalised, it shows a gradient from a darker partner of gradient to gradient;
     * otherwise it is grey.
     */
    public static void drawPersonalisedSlider(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, boolean isPersonalised, int gradient, float selectorWidth) {
        canvas.save();
        resize(canvas, new RectF(0, 0, 466, 60), targetFrame, resizing);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TRACK);
        // Radius 30 is half the 60 height, which makes a pill shape; the selector's 27 is half of
        // its 54, for the same shape 3 units inside.
        canvas.drawRoundRect(new RectF(0, 0, 466, 60), 30, 30, paint);

        float split = 196;
        // Personalised, the selector spans 3 to 193 at stretch 0, reaches 196 + 135 − 3 = 328 at
        // 0.5, and reaches 463 at 1. Otherwise it spans 199 to 463 at stretch 0.
        float stretch = clamp(selectorWidth);
        RectF selector = isPersonalised
                ? new RectF(3, 3, split + stretch * (466 - split) - 3, 57)
                : new RectF(split * (1 - stretch) + 3, 3, 463, 57);
        if (isPersonalised) {
            // The same partner colour as GradientBorderView: hue moved by 320 degrees, half the
            // brightness.
            float[] hsv = new float[3];
            Color.colorToHSV(gradient, hsv);
            // For example, hue 200 becomes 160, and brightness 1 becomes 0.5.
            hsv[0] = (hsv[0] + 320) % 360;
            hsv[2] = hsv[2] * 0.5f;
            // The gradient's ends follow the selector's edges, so it stretches with the selector.
            paint.setShader(new LinearGradient(selector.left, 0, selector.right, 0,
                    Color.HSVToColor(hsv), gradient, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(GREY);
        }
        canvas.drawRoundRect(selector, 27, 27, paint);
        canvas.restore();
    }
}
