/*
 * Keeps a visualisation's settings behind the object's lock, so setters called from other threads
 * and GLSurfaceView's rendering thread always see a consistent state. Each frame clears the
 * surface to whatever colour centreColour gives for the stored value. getImage turns the stored
 * state into a square bitmap whose side is the shorter side of the last surface.
 */
package com.cyvidor.android.nuravisualisation;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plain renderer: clears the surface to the centre colour and keeps the state the view hands it.
 * Images are drawn by NuraVisualisationWithoutView from the same data.
 */
class RendererWrapper implements GLSurfaceView.Renderer {
    private boolean isPersonalised;
    private boolean useGraphDisplay;
    private float progress;
    private float frequencyColourValue;
    private float[] leftData = new float[0];
    private float[] rightData = new float[0];
    /**
     * This stays 750 until the first surface change sets it.
     */
    private int size = 750;
    private NuraVisualisationView.ColourResponse delegate;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // For example, 1080 by 1920 gives 1080, and a 0 size becomes 1, which keeps bitmap
        // creation from failing.
        size = Math.max(1, Math.min(width, height));
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        int colour = getCentreColour();
        // Channels from 0 to 255 are scaled to GL's 0 to 1, and alpha is always opaque.
        GLES20.glClearColor(Color.red(colour) / 255f, Color.green(colour) / 255f, Color.blue(colour) / 255f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    synchronized void setPersonalisedEnabled(boolean isPersonalised, boolean animated) {
        this.isPersonalised = isPersonalised;
    }

    synchronized void setUseGraphDisplay(boolean useGraphDisplay) {
        this.useGraphDisplay = useGraphDisplay;
    }

    synchronized void setProgress(float progress, boolean animated) {
        this.progress = progress;
    }

    /**
     * The delegate is told the new centre colour on the caller's thread.
     */
    void setFrequencyColourValue(float frequencyColourValue) {
        NuraVisualisationView.ColourResponse delegate;
        // The delegate is read under the lock but called after the lock is released, so its code
        // never runs while holding the renderer's lock.
        synchronized (this) {
            this.frequencyColourValue = frequencyColourValue;
            delegate = this.delegate;
        }
        if (delegate != null)
            delegate.success(getCentreColour());
    }

    synchronized void setData(float[] leftData, float[] rightData) {
        // These are clones, so later changes by the caller don't reach getImage.
        this.leftData = leftData.clone();
        this.rightData = rightData.clone();
    }

    // Nothing animates here, so the current data is always shown already.
    void jump() {
    }

    synchronized int getCentreColour() {
        return NuraVisualisationWithoutView.centreColour(frequencyColourValue);
    }

    synchronized void setDelegate(NuraVisualisationView.ColourResponse delegate) {
        this.delegate = delegate;
    }

    synchronized Bitmap getImage() {
        // The image is built under the lock, so size, colour and both arrays come from one
        // consistent moment.
        NuraVisualisationWithoutView image = new NuraVisualisationWithoutView(size);
        image.setFrequencyColourValue(frequencyColourValue);
        image.setData(leftData, rightData);
        return image.getBitmap();
    }
}
