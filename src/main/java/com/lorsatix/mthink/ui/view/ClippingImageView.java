/*
 * Draws the ImageView content through a rounded-rectangle clip that is recomputed on every draw
 * from the current width, height, top and bottom insets and radius. An optional listener is called
 * at the start of each draw.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An image view whose visible part can be cut at the top and bottom and rounded at the corners;
 * the three properties are animatable (clipTop, clipBottom, radius). With setNeedCircle(true) the
 * radius starts as a full circle.
 */
public class ClippingImageView extends ImageView {

    public interface OnDrawListener {
        void onDraw();
    }

    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();
    private int clipTop;
    private int clipBottom;
    private int radius;
    private boolean needCircle;
    private OnDrawListener onDrawListener;

    public ClippingImageView(Context context) {
        super(context);
    }

    public void setNeedCircle(boolean needCircle) {
        this.needCircle = needCircle;
        invalidate();
    }

    public void setOnDrawListener(OnDrawListener listener) {
        onDrawListener = listener;
    }

    public int getClipTop() {
        return clipTop;
    }

    public void setClipTop(int clipTop) {
        this.clipTop = clipTop;
        invalidate();
    }

    public int getClipBottom() {
        return clipBottom;
    }

    public void setClipBottom(int clipBottom) {
        this.clipBottom = clipBottom;
        invalidate();
    }

    public int getRadius() {
        // In circle mode the radius follows the view at half the smaller side: 200 by 120 gives
        // 60.
        return needCircle ? Math.min(getWidth(), getHeight()) / 2 : radius;
    }

    public void setRadius(int radius) {
        // Setting a radius leaves circle mode, so an animated radius takes effect.
        needCircle = false;
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (onDrawListener != null) {
            // Runs on every draw, before the clip is worked out.
            onDrawListener.onDraw();
        }
        // The top and bottom cuts are insets: height 500 with clipTop 50 and clipBottom 100 keeps
        // the band from 50 to 400.
        clipRect.set(0, clipTop, getWidth(), getHeight() - clipBottom);
        clipPath.reset();
        float r = getRadius();
        clipPath.addRoundRect(clipRect, r, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
