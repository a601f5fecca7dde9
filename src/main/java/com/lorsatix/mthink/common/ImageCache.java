package com.lorsatix.mthink.common;

import android.graphics.Bitmap;

import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Targets for images that Glide loads as bitmaps.
 */
public class ImageCache {
    /**
     * Receives a loaded bitmap in onResourceReady, at the size of the original.
     */
    public abstract static class BitmapTarget extends SimpleTarget<Bitmap> {
    }
}
