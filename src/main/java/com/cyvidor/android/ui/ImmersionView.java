/*
 * Draws a hand illustration through NuraStyleKit with a configurable number of lines, which can be
 * read from the XML attribute linesToShow or set in code.
 */
package com.cyvidor.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cyvidor.android.R;

/**
 * Hand illustration showing a varying number of lines.
 */
public class ImmersionView extends View {
    private int mLinesToShow;

    public ImmersionView(Context context) {
        super(context);
        init(null, 0);
    }

    public ImmersionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ImmersionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ImmersionView, defStyle, 0);

        // When the attribute is absent, three lines are shown.
        mLinesToShow = a.getInt(
                R.styleable.ImmersionView_linesToShow, 3);

        // The TypedArray is recycled once the single value has been read.
        a.recycle();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        NuraStyleKit.drawHand_illustration(canvas, new RectF(0, 0, getWidth(), getHeight()), NuraStyleKit.ResizingBehavior.AspectFit, mLinesToShow);
    }

    public int getLinesToShow() {
        return mLinesToShow;
    }

    public void setLinesToShow(int linesToShow) {
        // Skips the redraw when the count is unchanged.
        if (linesToShow == mLinesToShow)
            return;
        this.mLinesToShow = linesToShow;
        invalidate();
    }
}
