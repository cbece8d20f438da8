// Stands in for support-dynamic-animation's DynamicAnimation: a value stepped once a frame by the main thread's Choreographer
package android.support.animation;

import android.view.Choreographer;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public abstract class DynamicAnimation<T extends DynamicAnimation<T>> implements Choreographer.FrameCallback {
    public static final float MIN_VISIBLE_CHANGE_PIXELS = 1f;

    public interface OnAnimationUpdateListener {
        void onAnimationUpdate(DynamicAnimation animation, float value, float velocity);
    }

    private final FloatValueHolder holder;
    private final List<OnAnimationUpdateListener> updateListeners = new ArrayList<>();
    private float minValue = -Float.MAX_VALUE;
    private float maxValue = Float.MAX_VALUE;
    float minimumVisibleChange = MIN_VISIBLE_CHANGE_PIXELS;
    float value;
    /** Units per second. */
    float velocity;
    private boolean running;
    private long lastFrameTimeNanos;

    DynamicAnimation(FloatValueHolder holder) {
        this.holder = holder;
    }

    /**
     * Adds while running too; the library throws UnsupportedOperationException once the animation
     * has started.
     */
    public T addUpdateListener(OnAnimationUpdateListener listener) {
        updateListeners.add(listener);
        return (T) this;
    }

    public T setMinValue(float minValue) {
        this.minValue = minValue;
        return (T) this;
    }

    public T setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return (T) this;
    }

    /**
     * Takes zero or less; the library throws IllegalArgumentException unless the value is
     * positive.
     */
    public T setMinimumVisibleChange(float minimumVisibleChange) {
        this.minimumVisibleChange = minimumVisibleChange;
        return (T) this;
    }

    /** Starts from the holder's value; the first frame only notes the time. Must be called on a Looper thread. */
    public void start() {
        // No main-thread check; the library throws AndroidRuntimeException when started off the
        // main thread.
        if (running) return;
        running = true;
        value = holder.getValue();
        lastFrameTimeNanos = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        float seconds = lastFrameTimeNanos == 0 ? 0f : (frameTimeNanos - lastFrameTimeNanos) / 1e9f;
        lastFrameTimeNanos = frameTimeNanos;
        boolean settled = step(seconds);
        value = Math.max(minValue, Math.min(maxValue, value));
        holder.setValue(value);
        for (OnAnimationUpdateListener listener : new ArrayList<>(updateListeners)) {
            listener.onAnimationUpdate(this, value, velocity);
        }
        if (settled) {
            running = false;
        } else {
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /** Moves value and velocity on by the given time; true once at rest. */
    abstract boolean step(float seconds);
}
