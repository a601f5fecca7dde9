/*
 * Displays a downsampled image fitted to the view, with a crop frame kept in view coordinates.
 * updateFrame runs on every draw and before cropping; it measures where the image is drawn and,
 * whenever the frame is empty, fits the largest frame of the set ratio centered in it. Changing
 * the ratio, the image or the view size empties the frame so it is refitted. A drag that starts
 * inside the frame moves it within the image, and getCroppedImage maps the frame back through the
 * inverse image matrix into bitmap pixels.
 */
package com.lorsatix.mthink.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lorsatix.mthink.common.FileLoader;

/**
 * Shows an image with a crop frame of a fixed aspect ratio, as large as the image allows; a drag
 * moves the frame. The cropped part comes back scaled to the asked size.
 */
public class CropImageView extends ImageView {
    /**
     * Limit on the longest side after downsampling in setImageUri.
     */
    private static final int MAX_SIZE = 2048;

    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final RectF imageRect = new RectF();
    private final RectF frame = new RectF();
    private int aspectX = 1;
    private int aspectY = 1;
    /** Thirds lines in the frame: 0 never, 1 while it is dragged, 2 always. */
    private int guidelines = 1;
    private boolean dragging;
    /**
     * Pointer position of the previous event, refreshed on every event so each move applies only
     * the distance since the last one.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
        shadePaint.setColor(0x99000000);
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        frame.setEmpty();
        invalidate();
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** Loads the image at the uri, scaled down to at most 2048 pixels a side. */
    public void setImageUri(Uri uri) {
        String path = FileLoader.getFileFromUri(uri).getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side fits: a 5000-pixel-wide image gives 5000,
        // then 2500, then 1250 at inSampleSize 4.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        setImageBitmap(BitmapFactory.decodeFile(path, options));
        // Emptied so the next draw fits a new frame to this image.
        frame.setEmpty();
    }

    /** The part of the image inside the frame, scaled to width by height. */
    public Bitmap getCroppedImage(int width, int height) {
        // Works only when the drawable is a BitmapDrawable, as setImageUri gives; any other kind
        // throws ClassCastException.
        Bitmap source = ((BitmapDrawable) getDrawable()).getBitmap();
        // Makes sure a frame exists even if the view has not drawn yet.
        updateFrame();
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        RectF area = new RectF(frame);
        // The frame includes padding but the image matrix does not, so padding is removed before
        // mapping back to bitmap pixels.
        area.offset(-getPaddingLeft(), -getPaddingTop());
        inverse.mapRect(area);
        // Clamped to the bitmap so rounding at the edges never reaches outside it.
        int left = Math.max(0, Math.round(area.left));
        int top = Math.max(0, Math.round(area.top));
        int right = Math.min(source.getWidth(), Math.round(area.right));
        int bottom = Math.min(source.getHeight(), Math.round(area.bottom));
        // At least one pixel each way, since createBitmap rejects zero sizes.
        Bitmap cropped = Bitmap.createBitmap(source, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
        // Scaled straight to the asked size, so if width:height differs from the frame's ratio the
        // result is stretched.
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    /** Finds where the image is drawn and fits the frame into it when it has none yet. */
    private void updateFrame() {
        if (getDrawable() == null) {
            return;
        }
        imageRect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        // The image matrix maps the intrinsic size into the content area, and padding is then
        // added to reach view coordinates.
        getImageMatrix().mapRect(imageRect);
        imageRect.offset(getPaddingLeft(), getPaddingTop());
        if (frame.isEmpty()) {
            // Largest frame of the ratio that fits: an image drawn at 800 by 600 gives 600 by 600
            // for 1:1 and the full 800 by 600 for 4:3.
            float scale = Math.min(imageRect.width() / aspectX, imageRect.height() / aspectY);
            float w = aspectX * scale;
            float h = aspectY * scale;
            frame.set(imageRect.centerX() - w / 2, imageRect.centerY() - h / 2, imageRect.centerX() + w / 2, imageRect.centerY() + h / 2);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        frame.setEmpty();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag only starts on a down event inside the frame.
                dragging = frame.contains(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Clamps the move so the frame stays in the image. With frame.left 10 pixels
                    // right of imageRect.left, a move of -30 becomes -10.
                    float dx = Math.max(imageRect.left - frame.left, Math.min(imageRect.right - frame.right, event.getX() - lastX));
                    float dy = Math.max(imageRect.top - frame.top, Math.min(imageRect.bottom - frame.bottom, event.getY() - lastY));
                    frame.offset(dx, dy);
                }
                break;
            default:
                // Up, cancel and any other action end the drag, which also hides the guidelines in
                // mode 1.
                dragging = false;
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        // Consuming every event keeps the move events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateFrame();
        if (frame.isEmpty()) {
            return;
        }
        // Four shade bands cover the image outside the frame. The bands above and below run full
        // width; the side strips run only between the frame's top and bottom, so the corners are
        // not shaded twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
        if (guidelines == 2 || (guidelines == 1 && dragging)) {
            for (int i = 1; i < 3; i++) {
                // i = 1 and i = 2 place the lines at one third and two thirds of the frame.
                float x = frame.left + frame.width() * i / 3;
                float y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, framePaint);
                canvas.drawLine(frame.left, y, frame.right, y, framePaint);
            }
        }
    }
}
