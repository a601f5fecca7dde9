/*
 * Shows a contact's profile as a popup in its own window over the activity, animating the tapped
 * avatar from its place on screen to the popup photo when opening and back when closing. One
 * shared instance comes from getInstance, and attach must run first to inflate the layout and
 * build the window views. showProfile then adds the window, fills the fields and animates in, and
 * hide or hideAnimated animate out and remove the window. Both paths share state, startTime and
 * pendingAction: each animation stores its finishing step in pendingAction, which runs when the
 * animation ends or is cancelled, or is forced by flushPendingAction once 500 ms have passed. The
 * click listener turns the popup buttons into dial, SMS, add-contact, chat and settings screens
 * for the shown user.
 */
package app.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.ChattActivity;
import com.lorsatix.mthink.activity.ProfilePhotoViewActivity;
import com.lorsatix.mthink.activity.SettingsActivity;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.ClippingImageView;

import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseProfileChatName;
import app.settings.AppActions;

import config.AppConfig;
import util.DensityUtils;
import util.ViewUtils;
import logging.Logger;
import api.RequestCallback;
import api.UrlBuilder;
import dialog.DialogHelper;
import app.anim.AnimationListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import androidx.core.view.ViewCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class ProfileViewer {
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance; release
     * sets it back to null.
     */
    private static volatile ProfileViewer sInstance = null;
    /**
     * Set by attach; while null, hideAnimated returns at once.
     */
    private Activity activity;
    /**
     * Top-level view added to the WindowManager; it carries the dim background and holds photoView
     * below rootLayout. release sets it to null.
     */
    private ViewerLayout photoContainer = null;
    /**
     * Holds the inflated contentView; its alpha fades in on open and out on close.
     */
    private ViewerLayout rootLayout = null;
    /**
     * Animated copy of the avatar that travels between the tapped view and photoImage; it is
     * hidden once the opening animation finishes.
     */
    private ClippingImageView photoView = null;
    /**
     * Built in attach and reused by every showProfile call that adds photoContainer to the window
     * manager.
     */
    private WindowManager.LayoutParams layoutParams = null;
    /**
     * Partly transparent black behind the popup; showProfile resets its alpha to 255 and the
     * closing animation takes it to 0.
     */
    private ColorDrawable dimBackground = new ColorDrawable(0xd1000000);
    private LayoutInflater inflater = null;
    /**
     * 1 while an opening or closing animation runs, 0 otherwise; flushPendingAction reads it to
     * block a new close.
     */
    private int state = 0;
    /**
     * Start time of the current animation in milliseconds, compared against the 500 ms cutoff in
     * flushPendingAction.
     */
    private long startTime = 0;
    /**
     * Finishing step of the running animation; whoever runs it first (animation end, cancel or
     * flushPendingAction) sets it to null so it runs once.
     */
    private Runnable pendingAction = null;
    /**
     * True from a successful showProfile until removePhotoWindow.
     */
    private boolean open = false;
    /**
     * Ratio from tapped-view size to photoImage size, computed in the pre-draw step of showProfile
     * and reused by hideAnimated to start the shrink at the same size.
     */
    private float scale = 1;
    /**
     * Visible part of the tapped view in its own coordinates, used to derive clipTop and
     * clipBottom.
     */
    private Rect rect = new Rect();
    /**
     * Window position of the tapped view: where the opening animation starts and where the closing
     * animation ends.
     */
    private int[] location = new int[2];
    /**
     * Rows of the tapped view hidden at its top, for example 30 when only rows 30 to 100 of a 100
     * px view are visible.
     */
    private int clipTop = 0;
    /**
     * Total hidden height minus nothing at top: a 100 px view showing rows 30 to 100 gives 100 -
     * 70 = 30.
     */
    private int clipBottom = 0;
    private View contentView = null;
    private View titleView = null;
    private View buttonsLayout = null;
    private View buttonLayout1 = null;
    private View buttonLayout2 = null;
    private View buttonLayout3 = null;
    private TextView nameText = null;
    private TextView phoneText = null;
    private TextView deptText = null;
    private Button profileButton = null;
    private Button callButton = null;
    private Button smsButton = null;
    private Button contactButton = null;
    private Button chatButton = null;
    private CircleImageView photoImage = null;
    /**
     * Contact currently shown; the click listener ignores every click while it is null.
     */
    private TTTalkContent.ContactInfo user = null;
    /**
     * Single listener for the photo and all five buttons, dispatching on the view id; each branch
     * returns so only one action runs per click.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			try {
				// Clicks that arrive before the first showProfile are dropped.
				if(user == null) {
					return;
				}
				// The photo opens the full-size viewer only when the user has an image URL;
				// otherwise the tap does nothing.
				if(id == R.id.user_photo_image) {
					if(!TextUtils.isEmpty(user.imageUrl)) {
						ProfilePhotoViewActivity.launch(activity, user.userId);
					}
					return;
				} 
				if(id == R.id.btn_profile) {
					// Opens notification settings, then closes the popup without animation 300 ms
					// later.
					SettingsActivity.startNotificationSettings(activity);
					contentView.postDelayed(new Runnable() {
						@Override
						public void run() {
							hideAnimated(false);
						}
					}, 300);
					return;
				}
				if(id == R.id.btn_call) {
					if(!TextUtils.isEmpty(user.cellPhone)) {
						// ACTION_DIAL with a tel: URI opens the dialer with the number filled in
						// rather than placing the call.
						Uri phone = Uri.parse("tel:" + user.cellPhone);
						Intent intent = new Intent(Intent.ACTION_DIAL, phone);
						activity.startActivity(intent);
					} else {
						DialogHelper.create(activity, 0xff000000L, R.string.profile_no_phone_number, null).show();
					}
					return;
				}
				if(id == R.id.btn_sms) {
					if(!TextUtils.isEmpty(user.cellPhone)) {
						// Below API 19 the older mms-sms content type with an address extra is
						// used; from 19 on an smsto: URI with the encoded number.
						if (Build.VERSION.SDK_INT < 19) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.putExtra("address", user.cellPhone);
							intent.setType("vnd.android-dir/mms-sms");
							activity.startActivity(intent);
						} else {
							Uri smsToUri = Uri.parse("smsto:" + Uri.encode(user.cellPhone));
							Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
							activity.startActivity(intent);
						}
					} else {
						DialogHelper.create(activity, 0xff000000L, R.string.profile_no_phone_number, null).show();
					}
					return;
				}
				if(id == R.id.btn_contact) {
					// Both a number and a cleaned name are required; either one missing shows its
					// own message instead of opening the contacts screen.
					String personName = sanitizeName(user.getDisplayName());
					if(TextUtils.isEmpty(user.cellPhone)) {
						DialogHelper.create(activity, 0xff000000L, R.string.profile_no_phone_number, null).show();
						return;
					}
					if(TextUtils.isEmpty(personName)) {
						DialogHelper.create(activity, 0xff000000L, R.string.profile_no_name, null).show();
						return;
					}
					try {
						// ACTION_INSERT_OR_EDIT lets the user add a new contact or merge into an
						// existing one; email is added only when present.
						Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
						intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
						intent.putExtra(ContactsContract.Intents.Insert.NAME, personName);
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, user.cellPhone);
						if(!TextUtils.isEmpty(user.email)) {
							intent.putExtra(ContactsContract.Intents.Insert.EMAIL, user.email);
						}

						// Failures while attaching the photo are logged here, so the intent still
						// launches without a photo.
						try {
							if(!TextUtils.isEmpty(user.imageUrl)) {
								// Takes whatever bitmap the popup photo currently shows,
								// compresses it as JPEG at quality 100 and attaches it as a Photo
								// data row.
								Bitmap bitmap = getPhotoBitmap();
								if (null != bitmap) {
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
									ArrayList<ContentValues> content = new ArrayList<ContentValues>();
									ContentValues photo = new ContentValues();
									photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
									photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
									content.add(photo);
									intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, content);
								} else {
									if (Logger.enabled) {
										Logger.debug("ProfileViewer", "mOnClickListener.onClick - [R.id.btn_contact] - bitmap is null");
									}
								}
							}
						} catch (Exception e) {
							Logger.error("ProfileViewer", "mOnClickListener.onClick - [R.id.btn_contact] Exception=" + e.getMessage(), e);
						}

						activity.startActivity(intent);
					} catch (Exception e) {
						Logger.error("ProfileViewer", "mOnClickListener.onClick - [R.id.btn_contact] Exception=" + e.getMessage(), e);
					}
					return;
				}
				if(id == R.id.btn_chat) {
					// Opens the chat first and closes the popup without animation 300 ms later.
					contentView.postDelayed(new Runnable() {
						@Override
						public void run() {
							hideAnimated(false);
						}
					}, 300);
					ChattActivity.start(activity, user.userId);
				}       
			} catch (Exception e) {
				Logger.error("ProfileViewer", "mOnClickListener.onClick - Exception=" + e.getMessage(), e);
			}
		}
	};
    /**
     * Shared by the three slide animations in animateButtons.
     */
    private final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Direction of the last button animation, true after appear; a repeated call in the same
     * direction is ignored.
     */
    private boolean animating = false;

    /**
     * Marks the viewer closed at once and defers the bitmap clearing and window removal to a
     * posted task on rootLayout's thread, skipping removal if the window is already detached.
     */
    private void removePhotoWindow() {
        open = false;
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                photoView.setImageBitmap(null);
                try {
                    if (photoContainer.getParent() != null) {
                        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        wm.removeView(photoContainer);
                    }
                } catch (Exception e) {
                    Logger.error("ProfileViewer", "destroyPhotoViewer - Exception=" + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Slides the title and department text up past the top of the window and the button bar down,
     * or back to rest when appear is true. For appear, a laid-out view is first placed off-screen
     * and then animated to translation 0: a title at window y 120 with a 60 px status bar starts
     * at y -180, and a button bar at y 1500 starts at y 3000. A view whose window y is 0 gets no
     * starting offset and animates from where it is.
     */
    private void animateButtons(boolean appear) {
        if (animating == appear) {
            return;
        }
        animating = appear;
        int[] pos = new int[2];

        ObjectAnimator animator1;
        ObjectAnimator animator2;
        ObjectAnimator animator3;
        titleView.getLocationInWindow(pos);
        if (appear && pos[1] != 0) {
            titleView.setY(-(pos[1] + DensityUtils.statusBarHeight));
        }
        animator1 = ObjectAnimator.ofFloat(titleView, "translationY", appear ? 0 : -(pos[1] + DensityUtils.statusBarHeight)).setDuration(260);
        animator1.setInterpolator(interpolator);
        deptText.getLocationInWindow(pos);

        if (appear && pos[1] != 0) {
            deptText.setY(-(pos[1] + DensityUtils.statusBarHeight));
        }
        animator2 = ObjectAnimator.ofFloat(deptText, "translationY", appear ? 0 : -(pos[1] + DensityUtils.statusBarHeight)).setDuration(260);
        animator2.setInterpolator(interpolator);


        buttonsLayout.getLocationInWindow(pos);
        if (appear && pos[1] != 0) {
            buttonsLayout.setY(pos[1]*2);
        }
        animator3 = ObjectAnimator.ofFloat(buttonsLayout, "translationY", appear ? 0 : pos[1]).setDuration(260);
        animator3.setInterpolator(interpolator);
        animator1.start();
        animator2.start();
        animator3.start();
    }

    /**
     * Returns true, blocking a new close, while an animation started less than 500 ms ago is still
     * running. After 500 ms it runs any stored finishing step itself, resets state and returns
     * false, so a stalled animation cannot keep the popup stuck open.
     */
    private boolean flushPendingAction() {
        if (state == 0) {
            return false;
        }
        if (Math.abs(startTime - System.currentTimeMillis()) >= 500) {
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
            state = 0;
        }
        return state != 0;
    }

    public ProfileViewer() { }

    /**
     * Double-checked locking: the volatile field is read once without the lock and once more
     * inside it, so only one instance is created under concurrent calls.
     */
    public static ProfileViewer getInstance() {
        ProfileViewer localInstance = sInstance;
        if (localInstance == null) {
            synchronized (ProfileViewer.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    sInstance = localInstance = new ProfileViewer();
                }
            }
        }
        return localInstance;
    }

    /**
     * Gets a bitmap from the popup photo: the Glide drawable's bitmap, a plain BitmapDrawable's
     * bitmap, or otherwise the view's own getImageBitmap; the add-contact caller checks the result
     * for null.
     */
    public Bitmap getPhotoBitmap() {
        Drawable drawable = photoImage.getDrawable();
        if(drawable instanceof GlideBitmapDrawable) {
            if(Logger.enabled) Logger.info("ProfileViewer", "BitmapPool.getDrawableBitmap - return GlideBitmapDrawable instance");
            return ((GlideBitmapDrawable)drawable).getBitmap();
        }
        else if(drawable instanceof BitmapDrawable) {
            if(Logger.enabled) Logger.info("ProfileViewer", "BitmapPool.getDrawableBitmap - return BitmapDrawable instance");
            return ((BitmapDrawable)drawable).getBitmap();
        }
        else {
            return photoImage.getImageBitmap();
        }
    }

    /**
     * Cleans a display name for the contacts screen: null and empty input come back unchanged,
     * then the name is trimmed and runs of other-symbol characters (Unicode So) are removed. For
     * example "  Kim ☺\n" trims to "Kim ☺" and becomes "Kim ", keeping the space, because trimming
     * happens before the removal.
     */
    public String sanitizeName(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        String n = name.trim();
        if (n.length() == 0) {
            return n;
        }
        while (n.startsWith("\n")) {
            n = n.substring(1);
        }
        while (n.endsWith("\n")) {
            n = n.substring(0, n.length() - 1);
        }
        return n.replaceAll("\\p{So}+", "");
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Requires attach to have run. A user whose userState is not 1 is not shown and the popup is
     * closed instead.
     */
    public void showProfile(RequestManager requestManager, ImageView view, Bitmap bitmap, TTTalkContent.ContactInfo userInfo) {
        if (userInfo.userState != 1) {
            hide();
            return;
        }
        try {
            // Removing any earlier copy of the window first keeps repeated calls from adding
            // photoContainer twice; if addView fails, nothing else changes and the method returns.
            if (photoContainer.getParent() != null) {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(photoContainer);
            }
        } catch (Exception e) {
            Logger.error("ProfileViewer", "openPhoto - Exception=" + e.getMessage(), e);
        }
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        try {
            wm.addView(photoContainer, layoutParams);
        } catch (Exception e) {
            Logger.error("ProfileViewer", "openPhoto - Exception=" + e.getMessage(), e);
            return;
        }
        user = userInfo;
        if (Logger.enabled) {
            Logger.debug("ProfileViewer", "openProfile - userId=" + userInfo.userId + ", name=" + userInfo.userName + ", imageUrl=" + userInfo.imageUrl);
        }

        // Load Chat Room Name
        if(null != AppConfig.UserSession.getInstance()) {
            // The chat name is requested only for other users; on success a non-empty name
            // replaces the txt_chat text, and failures and cancels leave it as it was.
            if((null != user) && !AppConfig.UserSession.getUserId().equals(userInfo.userId)) {
                UrlBuilder.requestChatName(photoContainer.getContext(), 0, AppConfig.UserSession.getUserId(), userInfo.userId, new RequestCallback() {
                    @Override
                    public void onSuccess(int handler, String url, BaseResponse response) {
                        ResponseProfileChatName result = (ResponseProfileChatName) response;
                        if (null != result && !TextUtils.isEmpty(result.getChatName())) {
                            TextView chattText = (TextView) contentView.findViewById(R.id.txt_chat);
                            chattText.setText(result.getChatName());
                        }
                    }

                    @Override
                    public void onFailure(int handler, int method, ErrorResponse error) {

                    }

                    @Override
                    public void onCancel(int handler, String url) {

                    }

                    @Override
                    public BaseResponse parseResponse(int handler, String url, String plain) {
                        return BaseResponse.parseAs(ResponseProfileChatName.class, plain);
                    }
                });
            }
        }
        // The tapped view's visible rect and window position are captured now because the
        // animations and clip values start from them.
        view.getLocalVisibleRect(rect);
        view.getLocationInWindow(location);
        contentView.setVisibility(View.VISIBLE);
        // The real photo stays invisible while photoView animates into its place; the opening
        // finishing step makes it visible.
        photoImage.setVisibility(View.INVISIBLE);
        // The passed bitmap is shown at once and also used as the placeholder while the thumbnail
        // URL loads into the same view.
        photoImage.setImageBitmap(bitmap);
        Drawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        ImageLoader.loadPlaceholder(requestManager, drawable, UrlBuilder.getThumbUrl(userInfo.imageUrl), photoImage);
        nameText.setText(userInfo.getDisplayName());
        deptText.setText(userInfo.deptName);
        // Without an open cell phone, call, SMS and contact get their disabled icons.
        if(!userInfo.openCellPhone) {
            callButton.setBackgroundResource(R.drawable.ic_profile_call_disable);
            smsButton.setBackgroundResource(R.drawable.ic_profile_sms_disable);
            contactButton.setBackgroundResource(R.drawable.ic_profile_contact_disable);
        }
        else {
            callButton.setBackgroundResource(R.drawable.btn_profile_call_selector);
            smsButton.setBackgroundResource(R.drawable.btn_profile_sms_selector);
            contactButton.setBackgroundResource(R.drawable.btn_profile_contact_selector);
        }
        if(userInfo.chattAllowed && userInfo.chattAllowed) {
            chatButton.setBackgroundResource(R.drawable.btn_profile_chat_selector);
            chatButton.setClickable(true);
        }
        else {
            chatButton.setBackgroundResource(R.drawable.ic_profile_chat_disable);
            chatButton.setClickable(false);
        }

        // The number is formatted for the default locale's country and shown only when it is both
        // open and non-empty; otherwise "-".
        if(userInfo.openCellPhone && !TextUtils.isEmpty(userInfo.cellPhone)) {
            phoneText.setText(PhoneNumberUtils.formatNumber(userInfo.cellPhone, Locale.getDefault().getCountry()));
        } else {
            phoneText.setText("-");
        }


        // Picks one of three button sets: only layout 1 for the user's own profile; only layout 3
        // with the contact entry hidden, the chat entry centred and the phone shown as "-" when
        // feature 13 is enabled; otherwise layouts 2 and 3 with each button enabled from the
        // user's flags.
        boolean isMyUserId = userInfo.userId.equals(AppConfig.UserSession.getUserId());
        AppActions featureActions = TTTalkApplication.AppComponent.getActions();
        if(isMyUserId) {
            buttonLayout1.setVisibility(View.VISIBLE);
            buttonLayout2.setVisibility(View.GONE);
            buttonLayout3.setVisibility(View.GONE);
        } else if(featureActions.isFeatureEnabled(13)) {
            phoneText.setText("-");
            buttonLayout1.setVisibility(View.GONE);
            buttonLayout2.setVisibility(View.GONE);
            buttonLayout3.setVisibility(View.VISIBLE);
            View v = contentView.findViewById(R.id.layout_contact);
            v.setVisibility(View.GONE);

            LinearLayout chattLayout = (LinearLayout) contentView.findViewById(R.id.layout_chatt);
            chattLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams chattParams = (LinearLayout.LayoutParams) chattLayout.getLayoutParams();
            chattParams.leftMargin = 0;
            chattLayout.setLayoutParams(chattParams);
        } else {
            buttonLayout1.setVisibility(View.GONE);
            buttonLayout2.setVisibility(View.VISIBLE);
            buttonLayout3.setVisibility(View.VISIBLE);
            chatButton.setEnabled(userInfo.chattAllowed);
            callButton.setEnabled(userInfo.openCellPhone);
            smsButton.setEnabled(userInfo.openCellPhone);
            contactButton.setEnabled(userInfo.openCellPhone);
        }


        // Marks the opening animation as running so flushPendingAction can block a close during
        // its first 500 ms.
        state = 1;
        open = true;
        dimBackground.setAlpha(0xff);
        photoView.setVisibility(View.VISIBLE);
        photoView.setNeedCircle(true);
        photoView.setImageBitmap(bitmap);
        // photoView starts with the tapped view's size and window position; pivots at 0,0 make
        // scaling grow from its top-left corner so translation and scale line up.
        final ViewGroup.LayoutParams params = photoView.getLayoutParams();
        params.width = view.getWidth();
        params.height = view.getHeight();
        photoView.setLayoutParams(params);
        ViewCompat.setAlpha(photoView, 1.0f);
        ViewCompat.setPivotX(photoView, 0.0f);
        ViewCompat.setPivotY(photoView, 0.0f);
        ViewCompat.setScaleX(photoView, 1.0f);
        ViewCompat.setScaleY(photoView, 1.0f);
        ViewCompat.setTranslationX(photoView, location[0]);
        ViewCompat.setTranslationY(photoView, location[1] - DensityUtils.statusBarHeight);



        // Waits until the popup is laid out so photoImage has a size and position, and removes
        // itself at once so it runs only once per open.
        rootLayout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        rootLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                        // The smaller ratio is used so the copy fits inside photoImage: a 48x48
                        // avatar with a 144x120 photo gives scaleX 3 and scaleY 2.5, so scale 2.5.
                        float scaleX = (float) photoImage.getWidth() / (float) params.width;
                        float scaleY = (float) photoImage.getHeight() / (float) params.height;
                        scale = scaleX > scaleY ? scaleY : scaleX;
                        int[] coords = new int[2];
                        photoImage.getLocationInWindow(coords);
                        int x = coords[0];
                        int y = coords[1];
                        clipTop = rect.top;
                        if (clipTop < 0) {
                            clipTop = 0;
                        }
                        clipBottom = view.getHeight() - (rect.bottom - rect.top);
                        if (clipBottom < 0) {
                            clipBottom = 0;
                        }

                        // Grows and moves the copy onto photoImage, fades it in, unclips it, takes
                        // the radius to 0 and fades the popup content in, all over 300 ms.
                        AnimatorSet finalAnimator = new AnimatorSet();
                        finalAnimator.playTogether(ObjectAnimator.ofFloat(photoView, "scaleX", scale),
                                ObjectAnimator.ofFloat(photoView, "scaleY", scale),
                                ObjectAnimator.ofFloat(photoView, "translationX", x),
                                ObjectAnimator.ofFloat(photoView, "translationY", y),
                                ObjectAnimator.ofInt(photoView, "alpha", 0, 255),
                                ObjectAnimator.ofInt(photoView, "clipTop", clipTop, 0),
                                ObjectAnimator.ofInt(photoView, "clipBottom", clipBottom, 0),
                                ObjectAnimator.ofInt(photoView, "radius", 0),
                                ObjectAnimator.ofFloat(rootLayout, "alpha", 0f, 1f));

                        // Opening finishing step: resets state, shows the real photo and hides the
                        // copy.
                        pendingAction = new Runnable() {
                            @Override
                            public void run() {
                                state = 0;
                                startTime = 0;
                                photoImage.setVisibility(View.VISIBLE);
                                rootLayout.invalidate();
                                photoView.setVisibility(View.GONE);
                                onClosed(activity);
                                ViewUtils.hideKeyboard(activity);
                            }
                        };
                        finalAnimator.setDuration(300);
                        // A cancel is treated as an end so the finishing step still runs; it is
                        // nulled after running so it runs only once even if flushPendingAction got
                        // there first.
                        finalAnimator.addListener(new AnimationListener() {
                            @Override
                            public void onAnimationCancel(Object animation) {
                                onAnimationEnd(animation);
                            }

                            @Override
                            public void onAnimationEnd(Object animation) {
                                if (pendingAction != null) {
                                    pendingAction.run();
                                    pendingAction = null;
                                }
                            }
                        });
                        // Recorded just before start so the 500 ms cutoff in flushPendingAction
                        // counts from this animation.
                        startTime = System.currentTimeMillis();
                        finalAnimator.start();
                        animateButtons(true);
                        photoView.setOnDrawListener(new ClippingImageView.OnDrawListener() {
                            @Override
                            public void onDraw() {
                                photoView.setOnDrawListener(null);
                            }
                        });
                        // Returning true lets this frame draw.
                        return true;
                    }
                });
    }

    /**
     * Builds the popup for an activity; calling again with the same activity keeps the existing
     * views, while a different activity gets a newly inflated layout and new window views.
     */
    public void attach(Activity a) {
        if (activity == a) {
            return;
        }
        activity = a;
        inflater = (LayoutInflater) a.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.profile_viewer, null);
        titleView = contentView.findViewById(R.id.title_left_button);
        buttonsLayout = contentView.findViewById(R.id.layout_buttons);
        buttonLayout1 = contentView.findViewById(R.id.button_layout01);
        buttonLayout2 = contentView.findViewById(R.id.button_layout02);
        buttonLayout3 = contentView.findViewById(R.id.button_layout03);
        // 팝업을 터치하면 창을 닫는다
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isOpen()) {
                    hide();
                }
                return false;
            }
        });

        photoImage =          (CircleImageView) contentView.findViewById(R.id.user_photo_image);
        nameText =                        (TextView) contentView.findViewById(R.id.user_name_text);
        deptText =                        (TextView) contentView.findViewById(R.id.user_dept_text);
        phoneText =                      (TextView) contentView.findViewById(R.id.user_phone_text);
        profileButton =                 (Button) contentView.findViewById(R.id.btn_profile);
        callButton =              (Button) contentView.findViewById(R.id.btn_call);
        smsButton =           (Button) contentView.findViewById(R.id.btn_sms);
        contactButton =       (Button) contentView.findViewById(R.id.btn_contact);
        chatButton =          (Button) contentView.findViewById(R.id.btn_chat);

        photoImage.setOnClickListener(clickListener);
        profileButton.setOnClickListener(clickListener);
        callButton.setOnClickListener(clickListener);
        smsButton.setOnClickListener(clickListener);
        contactButton.setOnClickListener(clickListener);
        chatButton.setOnClickListener(clickListener);

        LinearLayout lLayout = (LinearLayout) contentView.findViewById(R.id.layout_chatt);
        // The chat entry is hidden when chat is off for the session; INVISIBLE keeps its space in
        // the layout.
        if(AppConfig.UserSession.isChatEnabled()) {
            lLayout.setVisibility(View.VISIBLE);
        }
        else {
            lLayout.setVisibility(View.INVISIBLE);
        }



        photoImage.setBorderColorResource(R.color.color_white);
        photoImage.setBorderWidth(DensityUtils.dpToPx(1.0f));
        photoImage.setClickable(true);



        // Full-screen, translucent so the dim background blends over the activity, and not
        // focusable so key input keeps going to the window behind.
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.TOP;
        layoutParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // photoContainer holds photoView first and rootLayout second, so the popup content draws
        // on top of the animating copy.
        photoContainer = new ViewerLayout(a);
        if(AppConfig.useSetBackground()){
            photoContainer.setBackground(dimBackground);
        }else {
            photoContainer.setBackgroundDrawable(dimBackground);
        }
        photoContainer.setFocusable(false);
        photoView = new ClippingImageView(photoContainer.getContext());
        photoContainer.addView(photoView);
        rootLayout = new ViewerLayout(a);
        rootLayout.setFocusable(false);
        photoContainer.addView(rootLayout);
        // The params come from addView into the FrameLayout, which is why the cast works; they are
        // widened to fill the container.
        FrameLayout.LayoutParams originFrame = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
        originFrame.width = FrameLayout.LayoutParams.MATCH_PARENT;
        originFrame.height = FrameLayout.LayoutParams.MATCH_PARENT;
        originFrame.gravity = Gravity.LEFT | Gravity.TOP;
        rootLayout.setLayoutParams(originFrame);
        rootLayout.addView(contentView);
    }

    /**
     * Closes the popup with the shrink animation.
     */
    public void hide() {
        hideAnimated(true);
    }

    /**
     * Does nothing before attach or when already closed, and nothing while an animation younger
     * than 500 ms is running. Without animation it removes the window at once. With animation the
     * copy replaces the real photo at photoImage's position and scale, then returns to the tapped
     * view's saved position and clip while the dim background and content fade out over 300 ms.
     * The saved position comes from showProfile, so the copy goes back to where the view was when
     * the popup opened.
     */
    public void hideAnimated(boolean animated) {
        if (activity == null || !open) {
            return;
        }
        if (flushPendingAction()) {
            return;
        }

        onClosing(activity);

        if (!animated) {
            onClosed(activity);
            contentView.setVisibility(View.INVISIBLE);
            state = 0;
            removePhotoWindow();
            return;
        }
        // Marks the closing animation as running so another close within 500 ms is blocked.
        state = 1;
        photoImage.setVisibility(View.INVISIBLE);
        photoView.setVisibility(View.VISIBLE);
        rootLayout.invalidate();
        int[] coords = new int[2];
        photoImage.getLocationInWindow(coords);
        ViewCompat.setTranslationX(photoView, coords[0]);
        ViewCompat.setTranslationY(photoView, coords[1]);
        ViewCompat.setScaleX(photoView, scale);
        ViewCompat.setScaleY(photoView, scale);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(photoView, "scaleX", 1f),
                ObjectAnimator.ofFloat(photoView, "scaleY", 1f),
                ObjectAnimator.ofFloat(photoView, "translationX", location[0]),
                ObjectAnimator.ofFloat(photoView, "translationY", location[1] - DensityUtils.statusBarHeight),
                ObjectAnimator.ofInt(dimBackground, "alpha", 0),
                ObjectAnimator.ofInt(photoView, "clipTop", clipTop),
                ObjectAnimator.ofInt(photoView, "clipBottom", clipBottom),
                ObjectAnimator.ofInt(photoView, "radius", 0),
                ObjectAnimator.ofFloat(rootLayout, "alpha", 0f));

        // Closing finishing step: hides the content and removes the window.
        pendingAction = new Runnable() {
            @Override
            public void run() {
                onClosed(activity);
                contentView.setVisibility(View.INVISIBLE);
                state = 0;
                removePhotoWindow();
            }
        };
        animatorSet.setDuration(300);
        animatorSet.addListener(new AnimationListener() {
            @Override
            public void onAnimationCancel(Object animator) {
                onAnimationEnd(animator);
            }

            @Override
            public void onAnimationEnd(Object animator) {
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
            }
        });
        // Recorded just before start so the 500 ms cutoff in flushPendingAction counts from this
        // animation.
        startTime = System.currentTimeMillis();
        animatorSet.start();
        animateButtons(false);
    }

    /**
     * Removes the window synchronously and clears the shared instance so the next getInstance
     * builds a new one that must be attached again; it does nothing when attach never ran.
     */
    public void release() {
        if(null != activity && null != photoContainer) {
            try {
                if (photoContainer.getParent() != null) {
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeViewImmediate(photoContainer);
                }
                photoContainer = null;
            }
            catch(Exception e) {
                Logger.error("ProfileViewer", "destroyPhotoViewer - Exception=" + e.getMessage(), e);
            }
            sInstance = null;
        }
    }



    private void onClosing(Activity activity) {

    }

    private void onClosed(Activity activity) {

    }

    /**
     * FrameLayout used for both photoContainer and rootLayout; its layout and touch overrides call
     * straight through to FrameLayout.
     */
    private class ViewerLayout extends FrameLayout {
        public ViewerLayout(Context completedMessage) {
            super(completedMessage);
        }

        @SuppressLint("WrongCall")
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }
    }
}
