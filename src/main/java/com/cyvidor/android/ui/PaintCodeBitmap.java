/*
 * Caches one bitmap together with a repeating BitmapShader and its bounds, for the NuraStyleKit
 * drawing code. Either get method rebuilds all three only when its input differs from the cached
 * one; otherwise it returns the same instance unchanged.
 */
package com.cyvidor.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.RectF;
import android.graphics.Shader;

import java.lang.ref.WeakReference;

class PaintCodeBitmap {
    /**
     * Held weakly so the cache does not keep a Context alive. Once the Context is collected, get()
     * returns null, which no longer matches, and the next call decodes again.
     */
    private WeakReference<Context> context;
    private Bitmap bitmap;
    private int resource;
    private BitmapShader shader;
    private RectF bounds;

    PaintCodeBitmap get(Context context, int resource) {
        // The resource is decoded again when there is no cached context, or when the context or
        // resource id differs.
        if (this.context == null || this.context.get() != context || this.resource != resource) {
            this.context =   new WeakReference<>(context);
            this.resource = resource;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
            bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        return this;
    }

    /**
     * Bitmaps are compared by identity. Clearing context and resource makes the next
     * resource-based get decode again, instead of reusing this bitmap.
     */
    PaintCodeBitmap get(Bitmap newBitmap) {
        if (this.bitmap != newBitmap) {
            context = null;
            resource = 0;
            bitmap = newBitmap;
            bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        return this;
    }

    BitmapShader getShader() {
        return shader;
    }

    RectF getBounds() {
        return bounds;
    }
}
