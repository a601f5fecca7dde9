/*
 * Base activity for the app's screens: it inflates the layout that the subclass returns from
 * getLayoutId, and registers itself with the shared ActivityStack from onCreate until onDestroy.
 * It tracks whether the screen is showing through the start, resume, pause and stop callbacks. It
 * also offers helpers that launch camera, gallery-image and gallery-video pickers with
 * startActivityForResult. The picker results come back through onActivityResult under the request
 * code passed in. It passes the system's low-memory and trim signals to Glide's cache.
 */
package com.lorsatix.mthink.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.khu.R;

import config.AppConfig;
import util.DensityUtils;
import logging.Logger;
import app.chat.ActivityStack;

import java.io.File;

public abstract class TTTalkActivity extends FragmentActivity {

    /**
     * Set to -1 in the static block below and returned by getInvalidId.
     */
    public static final int INVALID_ID;
    /**
     * Static, so one value is shared by every instance; both markers start at -1.
     */
    protected static long lastLongMarker;
    protected static int lastIntMarker;

    static {
        lastLongMarker = -1;
        lastIntMarker = -1;
        INVALID_ID = -1;
    }

    protected ActivityStack lifecycle;
    /**
     * True after onStart or onResume and false after onPause or onStop, so a paused but still
     * visible screen reads false until it resumes.
     */
    protected boolean active;
    /**
     * Set only in onDestroy.
     */
    private boolean destroyed;

    public TTTalkActivity() {
        lifecycle = ActivityStack.getInstance();
        active = false;
        destroyed = false;
    }

    public int getInvalidId() {
        return INVALID_ID;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isAlive() {
        // Reports false as soon as finish() has been called, even before onDestroy runs.
        if (!this.destroyed && !this.isFinishing()) {
            return true;
        }

        return false;
    }

    public void onPreload() {

    }

    public String getScreenName() {
        return null;
    }

    public void onEvent(TalkFragment page) {
    }

    protected abstract int getLayoutId();

    // Returns the URI the camera writes into, or null if no capture could be started.
    protected Uri pickPhotoFromCamera(int requestCode) {
        File file;
        // Every failure path breaks out of this block to return null, either when no image file
        // could be created or when no camera app answers; only a launched capture returns the URI.
        pick:
        {
            Uri uri;
            try {
                file = FileLoader.createImageFile(TTTalkApplication.appContext);
                if (file == null) {
                    break pick;
                }

                uri = Uri.fromFile(file);
                if (AppConfig.isAtLeastNougat()) {
                    uri = FileProvider.getUriForFile(this, TTTalkApplication.appContext.getPackageName() + ".provider", file.getAbsoluteFile());
                }
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // "output" is the MediaStore extra that tells the camera app where to write the
                // full-size image.
                intent.putExtra("output", uri);
                this.startActivityForResult(Intent.createChooser(intent, this.getText(R.string.popup_title_pick_choose_photo)), requestCode);
            } catch (ActivityNotFoundException e) {
                Logger.error("MTHINK", "pickPhotoFromCamera - ActivityNotFoundException", e);
                break pick;
            }

            return uri;
        }

        return null;
    }

    protected void pickPhotoFromGallery(int requestCode) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        // Both branches set LOCAL_ONLY to false; multi-select is requested only on Jelly Bean and
        // later.
        if (AppConfig.isAtLeastJellyBean()) {
            intent.putExtra("android.intent.extra.LOCAL_ONLY", false);
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        } else {
            intent.putExtra("android.intent.extra.LOCAL_ONLY", false);
        }

        this.startActivityForResult(Intent.createChooser(intent, this.getText(R.string.popup_title_pick_choose_photo)), requestCode);
    }

    protected void pickVideoFromGallery(int requestCode) {
        // A missing video picker is only logged, so the caller gets no result and no error.
        try {
            Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
            intent.setType("video/mp4");
            intent.putExtra("android.intent.extra.LOCAL_ONLY", false);
            this.startActivityForResult(Intent.createChooser(intent, this.getText(R.string.popup_title_pick_choose_video)), requestCode);
        } catch (ActivityNotFoundException e) {
            Logger.error("MTHINK", "doPickVideoFromGallery - ActivityNotFoundException", e);
        }
    }

    protected void setViewSize(View view, int width, int height) {
        // The view must already have layout params, or this throws a NullPointerException.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    protected void styleButton(Button button, int textResId) {
        // -2 is WRAP_CONTENT, so the button sizes to its text plus 8dp of horizontal padding,
        // which is converted to pixels.
        this.setViewSize(button, -2, -2);
        button.setPadding(DensityUtils.dpToPx(8.0F), 0, DensityUtils.dpToPx(8.0F), 0);
        button.setBackgroundResource(android.R.color.transparent);
        button.setText(textResId);
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Replaces any VM policy set earlier in the process with one whose only penalty is
        // logging.
        if (Build.VERSION.SDK_INT >= 18) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            builder.penaltyLog();
            StrictMode.setVmPolicy(builder.build());
        }

        // Paired with remove in onDestroy, so the stack holds this activity from creation until
        // teardown.
        this.lifecycle.add(this);
        this.setContentView(getLayoutId());
    }

    @Override
    protected void onDestroy() {
        // Set before the stack removal so that isAlive already reports false during teardown.
        this.destroyed = true;
        this.lifecycle.remove(this);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.active = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.active = false;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Glide chooses how much of its cache to release based on the trim level it is given.
        Glide.get(this).trimMemory(level);
    }
}
