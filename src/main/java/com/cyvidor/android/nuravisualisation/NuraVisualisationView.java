/*
 * A GLSurfaceView that sets up an OpenGL ES 2.0 context and hands all drawing to a
 * RendererWrapper, passing each setter straight through to it. Calls that read renderer state back
 * (centre colour, rendered image) are queued onto the GL thread with queueEvent, and their result
 * arrives through a callback interface rather than as a return value.
 */
package com.cyvidor.android.nuravisualisation;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class NuraVisualisationView extends GLSurfaceView {
    private RendererWrapper rendererWrapper;

    public NuraVisualisationView(Context context) {
        super(context);
        init(null);
    }

    public NuraVisualisationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        rendererWrapper = new RendererWrapper();
        // Asks GLSurfaceView to keep the EGL context while paused, so GL resources need not be
        // rebuilt on resume; the device may still lose the context.
        setPreserveEGLContextOnPause(true);
        // Must come before setRenderer, because GLSurfaceView rejects a client version set after
        // the renderer.
        setEGLContextClientVersion(2);
        setRenderer(rendererWrapper);
    }

    public void setPersonalisedEnabled(boolean isPersonalised, boolean animated) {
        rendererWrapper.setPersonalisedEnabled(isPersonalised, animated);
    }

    public void setUseGraphDisplay(boolean useGraphDisplay) {
        rendererWrapper.setUseGraphDisplay(useGraphDisplay);
    }

    public interface ColourResponse {
        void success(int colour);
    }

    public interface ImageResponse {
        void success(Bitmap image);
    }

    public void setProgress(float progress, boolean animated) {
        rendererWrapper.setProgress(progress, animated);
    }

    public void setFrequencyColourValue(float frequencyColorValue) {
        rendererWrapper.setFrequencyColourValue(frequencyColorValue);
    }

    public void setData(float[] leftData, float[] rightData) {
        rendererWrapper.setData(leftData, rightData);
    }

    public void jump() {
        rendererWrapper.jump();
    }

    /**
     * The callback runs on the GL thread, not the UI thread, so callers that touch views must post
     * back to the main thread themselves.
     */
    public void getCentreColour(final ColourResponse resp) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                resp.success(rendererWrapper.getCentreColour());
            }
        });
    }

    public void setColourDelegate(ColourResponse response) {
        rendererWrapper.setDelegate(response);
    }

    /**
     * As with getCentreColour, resp.success is called later on the GL thread, once the queued
     * event runs.
     */
    public void getImage(final ImageResponse resp) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                resp.success(rendererWrapper.getImage());
            }
        });
    }
}
