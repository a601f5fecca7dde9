/*
 * Full-screen viewer for a user's profile photo with tap, double-tap, pinch and drag handling.
 * onCreate looks up the user from the id extra, sets the title and loads the thumbnail bitmap on a
 * background task into a TouchImageView. One touch listener feeds events to a GestureDetector and
 * a ScaleGestureDetector. With the GestureDetector, a tap toggles the title bar, a double tap
 * toggles zoom and a drag pans when zoomed in. With the ScaleGestureDetector, a pinch multiplies
 * zoomScale. zoomScale is shared between them: pinching compounds it, while double tap and the
 * snap-back on release reset it.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.TouchImageView;
import util.TaskRunner;
import api.UrlBuilder;
import app.anim.AnimationListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import androidx.core.view.ViewCompat;

public class ProfilePhotoViewActivity extends TTTalkActivity {

    private View titleLayout = null;
    private TextView titleText = null;
    private Button leftButton = null;

    private TouchImageView imageView = null;

    private TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();
    private RequestManager requestManager = null;
    private TTTalkContent.ContactInfo user = null;

    private AnimatorSet animator = null;
    /**
     * Records the requested state and flips as soon as it is asked, even while a hide animation is
     * still running.
     */
    private boolean controlsVisible = true;
    /**
     * Tracked apart from the view's own scale. It is reset to 1.1 whenever the view goes back to
     * 1.0, so the first pinch compounds from 1.1: a factor of 1.2 zooms to 1.32.
     */
    private float zoomScale = 1.1f;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the left title button is handled; it closes the viewer.
            switch (v.getId()) {
                case R.id.title_left_button:
                    onPreload();
                    break;
            }
        }
    };

    public static void launch(Activity activity, String uid) {
        Intent intent = new Intent(activity, ProfilePhotoViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_user_id", uid);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    public int getInvalidId() {
        return 140;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            setControlsVisible(!controlsVisible, true);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            TouchImageView view = imageView;
            // Above 2.0 the view resets to 1.0; otherwise it zooms to 2.1 at the tap point, so
            // repeated double taps alternate. A pinch to 1.5 followed by a double tap goes to 2.1.
            if (view.getScale() > 2.0f) {
                view.setScale(1.0f);
                zoomScale = 1.1f;
            } else {
                view.zoomTo(2.1f, e.getX(), e.getY());
                zoomScale = 2.1f;
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            TouchImageView view = imageView;
            // Panning happens only while zoomed in. The scroll distances are the previous position
            // minus the current one, so they are negated to make the image follow the finger.
            if (view.getScale() > 1.0f) {
                view.panBy(-distanceX, -distanceY);
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true accepts the pinch, so onScale calls follow.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each scale factor compounds onto zoomScale rather than onto the view's current
            // scale.
            zoomScale *= detector.getScaleFactor();
            imageView.zoomTo(zoomScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private void setControlsVisible(boolean visible, boolean animation) {
        if (visible) {
            // The bar is made visible before the fade-in so the alpha animation can be seen; when
            // hiding, it is removed only after the fade ends.
            titleLayout.setVisibility(View.VISIBLE);
        }
        controlsVisible = visible;

        if (animation) {
            animator = new AnimatorSet();
            animator.play(ObjectAnimator.ofFloat(titleLayout, "alpha", visible ? 1 : 0));
            if (!visible) {
                animator.addListener(new AnimationListener() {
                    @Override
                    public void onAnimationEnd(Object object) {
                        // Only hide when the finished animation is still the current one
                        if (animator.equals(object)) {
                            titleLayout.setVisibility(View.GONE);
                            animator = null;
                        }
                    }
                });
            }
            // Fades the title bar in or out over 200 ms.
            animator.setDuration(200);
            animator.start();
        } else {
            // Without animation the alpha is set directly; onCreate uses this path for the initial
            // shown state.
            ViewCompat.setAlpha(titleLayout, visible ? 1 : 0);
            if (!visible) {
                titleLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPreload() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    private class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs off the UI thread and reads user, which onCreate sets before starting the task
            // and only when user is non-null.
            return ImageLoader.loadThumbBitmap(requestManager, UrlBuilder.getThumbUrl(user.thumbUrl));
        }

        public void start() {
            TaskRunner.execute(this);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // A null bitmap leaves the image view empty.
                imageView.setBitmap(bitmap, true);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.profile_photo_view_activity;
    }

    @Override
    public void onBackPressed() {
        onPreload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String userId = intent.getStringExtra("tttalk_fragment_user_id");
        requestManager = ImageLoader.withActivity(this);

        titleLayout = ViewFinder.find(this, R.id.title_layout);
        titleText = (TextView) ViewFinder.find(this, R.id.title_title_text);
        leftButton = (Button) ViewFinder.find(this, R.id.title_left_button);
        leftButton.setOnClickListener(backClickListener);

        final GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        imageView = (TouchImageView) ViewFinder.find(this, R.id.image_viewer);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops the parent from intercepting this gesture, so drags and pinches
                        // reach the image.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Releasing below scale 1.0 snaps back to 1.0 and consumes the event
                        // before the detectors see it.
                        if (imageView.getScale() < 1.0f) {
                            imageView.setScale(1.0f);
                            zoomScale = 1.1f;
                            return true;
                        }
                        break;
                }

                // Every other event reaches both detectors, and returning true keeps the rest of
                // the touch stream coming to this listener.
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                return true;
            }
        });

        setControlsVisible(true, false);
        user = store.getUser(userId);
        // When the store has no such user, the title stays empty and no image is loaded.
        if (user != null) {
            titleText.setText(user.userName);
            new BitmapLoadTask().start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
