/*
 * Configures Glide's caches as a GlideModule and wraps common Glide load calls with fixed options
 * for user, group and chat thumbnails. Each load helper takes a RequestManager from one of the
 * with* methods. BitmapPool is a small per-owner map from string keys to bitmaps that can turn
 * whatever an ImageView shows into a bitmap. Its owner must call clear() when done, which recycles
 * every pooled bitmap. The blocking loaders wait for Glide's result and return null on any
 * failure.
 */
package com.lorsatix.mthink.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.module.GlideModule;
import com.lorsatix.mthink.activity.TTTalkActivity;
import com.lorsatix.mthink.khu.R;

import config.AppConfig;
import logging.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader
        implements GlideModule {
    @Override
    public void applyOptions(final Context context, GlideBuilder builder) {
        builder.setDiskCache(new DiskCache.Factory() {
            public DiskCache build() {
                // Disk cache in Glide's photo cache directory, with a limit of 20971520 bytes (20
                // × 1024 × 1024).
                return DiskLruCacheWrapper.get(Glide.getPhotoCacheDir(context), 20971520);
            }
        });

        // The memory cache size comes from AppConfig and is not fixed here.
        builder.setMemoryCache(new LruResourceCache(AppConfig.memoryCacheSize));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }

    public static class BitmapPool {
        /**
         * Concurrent map, so lookups and puts may come from different threads; only bitmaps drawn
         * in getDrawableBitmap or added with put are held here.
         */
        private ConcurrentHashMap<String, Bitmap> bitmaps = new ConcurrentHashMap<String, Bitmap>();

        public void clear() {
            // Recycles each bitmap that is not already recycled and then empties the map, so
            // bitmaps handed out earlier become unusable.
            for (Bitmap bmp : bitmaps.values()) {
                if (!bmp.isRecycled()) {
                    if (Logger.enabled) {
                        Logger.debug("ImageLoader", "BitmapPool.clear - recycle bitmap");
                    }
                    bmp.recycle();
                }
            }
            bitmaps.clear();
        }

        /**
         * Empty or null keys are ignored, and a key that is already present keeps its first
         * bitmap.
         */
        public void put(String key, Bitmap bitmap) {
            if (!TextUtils.isEmpty(key)) {
                if (!bitmaps.containsKey(key)) {
                    bitmaps.put(key, bitmap);
                }
            }
        }

        public Bitmap get(String key) {
            if (key != null) {
                return bitmaps.get(key);
            }
            return null;
        }

        /**
         * Order of lookup: the pooled bitmap for the key, then the bitmap inside a
         * GlideBitmapDrawable, then a copy drawn from any other drawable. A view with no drawable
         * gives null.
         */
        public Bitmap getDrawableBitmap(String key, ImageView image) {
            Bitmap bitmap = null;;

            if (key != null) {
                bitmap = bitmaps.get(key);
            }

            if (bitmap == null) {
                Drawable thumbDrawable = image.getDrawable();
                if (thumbDrawable != null) {
                    if (thumbDrawable instanceof GlideBitmapDrawable) {
                        if (Logger.enabled) {
                            Logger.info("ImageLoader", "BitmapPool.getDrawableBitmap - return GlideBitmapDrawable instance");
                        }
                        // Glide's own bitmap is returned without being pooled, so clear() never
                        // recycles it.
                        return ((GlideBitmapDrawable)thumbDrawable).getBitmap();
                    }
                } else {
                    return bitmap;
                }

                // With a null key a drawable that is not a GlideBitmapDrawable gives null, since
                // nothing is drawn or pooled.
                if (key != null) {
                    // The drawable's intrinsic size sets the copy's size; RGB_565 uses two bytes
                    // per pixel and has no alpha.
                    bitmap = Bitmap.createBitmap(
                            thumbDrawable.getIntrinsicWidth(),
                            thumbDrawable.getIntrinsicHeight(),
                            Bitmap.Config.RGB_565);

                    Canvas canvas = new Canvas(bitmap);
                    thumbDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    thumbDrawable.draw(canvas);

                    bitmaps.put(key, bitmap);
                }

            }

            return bitmap;
        }

        /**
         * Removes and recycles the bitmap for the key; empty keys are ignored and errors are
         * logged.
         */
        public void remove(String uri) {
            try {
                if (!TextUtils.isEmpty(uri)) {
                    if (bitmaps.containsKey(uri)) {
                        Bitmap bitmap = bitmaps.remove(uri);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("ImageLoader", "removeBitmap - bitmapPool, Exception=" + e.getMessage(), e);
            }
        }
    }

    public static RequestManager withContext(Context context) {
        return Glide.with(context);
    }

    public static RequestManager withActivity(TTTalkActivity activity) {
        return Glide.with(activity);
    }

    public static RequestManager withFragment(Fragment fragment) {
        // Uses the fragment's activity, so these requests follow the activity's lifecycle, not the
        // fragment's.
        return Glide.with(fragment.getActivity());
    }

    public static void loadImage(RequestManager requestManager, String url, ImageView imageView) {
        requestManager.load(url).into(imageView);
    }

    public static void clearMemory2(Context context) {
        Glide.get(context).clearMemory();
    }

    public static void loadIntoTarget(RequestManager requestManager, String url, ImageCache.BitmapTarget target) {
        // Loads as a bitmap at immediate priority without animation, caching the source data on
        // disk.
        requestManager.load(url).asBitmap()
                .dontAnimate()
                .priority(Priority.IMMEDIATE)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(target);
    }

    public static Bitmap loadBitmap(RequestManager requestManager, String url) {
        Bitmap bitmap = null;
        try {
            // get() blocks until the image is ready, so the caller must not be on the main thread.
            // Any failure is logged and null is returned.
            bitmap = requestManager.load(url).asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(-1, -1).get();
        } catch (Exception e) {
            Logger.error("ImageLoader", "loadImageBitmap - Exception=" + e.getMessage(), e);
        }
        return bitmap;
    }


    public static void loadNoAnimate(RequestManager requestManager, String url, ImageView imageView) {
        // An empty url leaves the view unchanged.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        requestManager.load(url).dontAnimate().into(imageView);
    }

    public static void loadNoTransform(RequestManager requestManager, String url, ImageView imageView) {
        requestManager.load(url)
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.color.color_white)
                .into(imageView);
    }

    public static void loadResource(RequestManager requestManager, int resId, ImageView imageView) {
        requestManager.load(resId).into(imageView);
    }

    public static void loadGroupThumb(RequestManager requestManager, String url, ImageView imageView) {
        // The default thumb is set first, so an empty url leaves it shown and a failed load falls
        // back to the same image.
        requestManager.load(R.drawable.default_group_thumb).into(imageView);

        if (TextUtils.isEmpty(url)) {
            return;
        }

        requestManager.load(url)
                .thumbnail(1.0f)
                .error(R.drawable.default_group_thumb)
                .into(imageView);
    }

    public static void loadChatThumb(RequestManager requestManager, String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            // An empty url shows a plain white image instead of a thumbnail.
            requestManager.load(R.color.color_white).into(imageView);
            return;
        }

        requestManager.load(url)
                .dontAnimate()
                .dontTransform()
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
    }

    public static Bitmap loadUserThumbBitmap(RequestManager requestManager, String url) {
        Bitmap bitmap = null;
        try {
            if (TextUtils.isEmpty(url)) {
                // Blocking. An empty url loads the default thumb, and a failed url also gives the
                // default thumb through error().
                bitmap = requestManager.load(R.drawable.default_user_thumb).asBitmap()
                        .into(-1, -1).get();
            } else {
                bitmap = requestManager.load(url).asBitmap()
                        .error(R.drawable.default_user_thumb)
                        .into(-1, -1).get();
            }
        } catch (Exception e) {
            Logger.error("ImageLoader", "loadImageThumbUser - Exception=" + e.getMessage(), e);
        }
        return bitmap;
    }

    public static void loadUserThumb(RequestManager requestManager, String url, ImageView imageView) {
        // The view shows the default thumb first, so an empty url or a failed load ends on the
        // default.
        requestManager.load(R.drawable.default_user_thumb).into(imageView);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        requestManager.load(url)
                .thumbnail(1.0f)
                .error(R.drawable.default_user_thumb)
                .into(imageView);
    }

    public static Bitmap loadThumbBitmap(RequestManager requestManager, String url) {
        Bitmap bitmap = null;
        try {
            bitmap = requestManager.load(url).asBitmap().into(-1, -1).get();
        } catch (Exception e) {
            Logger.error("ImageLoader", "loadImageThumbUser - Exception=" + e.getMessage(), e);
        }
        return bitmap;
    }

    public static void loadPlaceholder(RequestManager requestManager, Drawable placeholder, String url, ImageView imageView) {
        // An empty url shows the default user thumb, not the given placeholder; otherwise the
        // placeholder is shown while loading and on error.
        if (TextUtils.isEmpty(url)) {
            requestManager.load(R.drawable.default_user_thumb).into(imageView);
            return;
        }

        requestManager.load(url)
                .dontAnimate()
                .placeholder(placeholder)
                .error(placeholder)
                .into(imageView);
    }

    public static void loadUserThumbNoAnim(RequestManager requestManager, String url, ImageView imageView) {
        requestManager.load(R.drawable.default_user_thumb).into(imageView);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        requestManager.load(url)
                .dontAnimate()
                .error(R.drawable.default_user_thumb)
                .into(imageView);
    }
}
