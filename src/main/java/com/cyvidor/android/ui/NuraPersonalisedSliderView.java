/*
 * A two-state slider switch drawn by NuraStyleKit. Touches go through a gesture detector: a
 * fling's direction or a tap's position picks a state, which is only reported to the Delegate. The
 * view changes state only when setIsPersonalised is called. An animated change grows the selector
 * width from 0 to 1, swaps the drawn state at the end, then shrinks it back to 0.
 */
package com.cyvidor.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class NuraPersonalisedSliderView extends View {
    private boolean mIsPersonalised;
    /**
     * The latest state asked for through setIsPersonalised, which may be ahead of mIsPersonalised
     * while an animation runs.
     */
    private boolean mRequestedIsPersonalised;
    private int mGradient;
    private boolean mIsChanging;
    private float mSelectorWidth;
    private GestureDetectorCompat mGestureDetector;
    private Delegate delegate = null;

    public interface Delegate {
        void requestedIsPersonalised(boolean is_personalised);
    }

    public NuraPersonalisedSliderView(Context context) {
        super(context);
        init(null, 0);
    }

    public NuraPersonalisedSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public NuraPersonalisedSliderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mGestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling is left to the gesture detector, whose result becomes this method's
        // return value.
        return mGestureDetector.onTouchEvent(event);
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true claims the gesture, so the detector keeps receiving the events that
            // later produce onFling or onSingleTapUp.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A leftward fling (negative x velocity) requests the personalised state, and a
            // rightward one requests the other state.
            boolean isPersonalised = velocityX < 0;
            if (NuraPersonalisedSliderView.this.delegate != null)
                delegate.requestedIsPersonalised(isPersonalised);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap left of about 42 percent of the width requests the personalised state: on a
            // 466 px wide view the split falls near x = 196.
            boolean isPersonalised = e.getX() < (NuraPersonalisedSliderView.this.getWidth() * 0.42060086f);
            if (NuraPersonalisedSliderView.this.delegate != null)
                delegate.requestedIsPersonalised(isPersonalised);
            return true;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        NuraStyleKit.drawPersonalisedSlider(canvas, new RectF(0, 0, getWidth(), getHeight()),
                NuraStyleKit.ResizingBehavior.Stretch, mIsPersonalised, mGradient, mSelectorWidth);
    }

    public void setSelectorWidth(float newWidth) {
        mSelectorWidth = newWidth;
        invalidate();
    }

    public boolean getIsPersonalised() {
        return mIsPersonalised;
    }

    public void setIsPersonalised(boolean isPersonalised) {
        // Animates by default.
        setIsPersonalised(isPersonalised, true);
    }

    public void setIsPersonalised(final boolean isPersonalised, boolean animated) {
        // A state already shown or on its way returns at once, so no animation plays.
        if (this.mRequestedIsPersonalised == isPersonalised)
            return;
        // Recorded before anything else, so a repeat call during an animation hits the early
        // return above.
        mRequestedIsPersonalised = isPersonalised;

        if (!animated) {
            mIsPersonalised = isPersonalised;
            // requestLayout is followed by invalidate, so the new state is drawn at once.
            requestLayout();
            invalidate();
            return;
        }

        // Both animators drive setSelectorWidth by reflection through the "SelectorWidth" property
        // name.
        final ObjectAnimator expand = ObjectAnimator.ofFloat(this, "SelectorWidth", 0, 1);
        final ObjectAnimator collapse = ObjectAnimator.ofFloat(this, "SelectorWidth", 1, 0);

        expand.setInterpolator(new AccelerateInterpolator(2));
        expand.setDuration(150);
        collapse.setInterpolator(new DecelerateInterpolator(2));
        collapse.setDuration(150);
        expand.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Until this runs, about 150 ms later, getIsPersonalised still returns the old
                // value. A later request made meanwhile wins.
                mIsPersonalised = mRequestedIsPersonalised;
                // The collapse starts only after the state has been swapped, so the selector
                // shrinks back showing the new state.
                collapse.start();
            }
        });
        expand.start();
    }

    public int getGradient() {
        return mGradient;
    }

    public void setGradient(int gradient) {
        if (mGradient == gradient)
            return;
        mGradient = gradient;
        invalidate();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
}
