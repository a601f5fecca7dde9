/*
 * Lets the user edit one existing feed comment: its text and an optional image. onCreate looks the
 * comment up in the shared content store by the id in the fragment arguments and wraps it in an
 * update request, and onCreateView fills the tag-aware input and the attachment preview from it.
 * The image slot is tracked by two things, the attached layout's visibility and its tag, and both
 * the gallery result and the remove tap change them. The done button reads both, fills the same
 * update request and sends it, showing a non-cancelable loading dialog until a reply arrives.
 * Results go back to the host through the listener.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.hashtag.EditTextTagCompose;

import config.AppConfig;
import dialog.DialogHelper;
import dialog.LoadingDialogs;
import dialog.LoadingDialog;
import logging.Logger;
import api.RequestCallback;
import api.UrlBuilder;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseFeedUpdateComment;
import text.Helper;
import util.ViewUtils;
import util.TaskRunner;

/**
 * FeedDetailCommentEditFragment
 */
public class FeedCommentEditFragment extends PageFragment {

    /**
     * Callbacks to the host. onClose is used by the close and cancel buttons. onError is what this
     * fragment calls, with the updated comment, after a successful update, so a host must handle
     * the saved result there.
     */
    public static interface CommentEditListener {
        public void onClose(FeedCommentEditFragment fragment);
        public void onError(FeedCommentEditFragment fragment, final TTTalkContent.FeedComment comment);
    }

    private CommentEditListener listener = null;

    private Activity activity = null;

    private View titleLayout = null;

    private View titleBackground = null;

    private TextView titleText = null;

    private Button leftButton = null;

    private Button rightButton = null;

    private EditTextTagCompose commentInput = null;

    private View attachedLayout = null;

    private ImageView attachedImage = null;

    private Button attachButton;

    private Button doneButton;

    private Button cancelButton;

    /**
     * The comment being edited, looked up in onCreate. Later code dereferences it without a null
     * check, so the id passed to newInstance must exist in the store.
     */
    private TTTalkContent.FeedComment comment = null;

    /**
     * Built once from the comment in onCreate and refilled with message and image on every done
     * tap, so a second tap after a failure reuses the same object.
     */
    private UrlBuilder.CommentUpdateRequest commentRequest = null;

    private String commentId = null;

    private String groupId = null;

    private TTTalkContent.ContentStore feedRepository = TTTalkContent.ContentStore.getInstance();

    private RequestManager glideManager = null;

    /**
     * One handler is shared by every clickable view and branches on the view id, so a new button
     * needs both a listener in initViews and a branch here.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.title_left_button) {
                if (listener != null) {
                    listener.onClose(FeedCommentEditFragment.this);
                }
            } else if (viewId == R.id.attached_image) {
                // Removing the image starts hiding the slot and clears the tag. A later done tap
                // then finds either the layout gone or a null tag, and in both cases no new image
                // is attached.
                showAttachLayout(false);
                attachedLayout.setTag(null);
            } else if (viewId == R.id.btn_attch_image) {
                try {
                    // Request code 1 must match the case in onActivityResult that loads the picked
                    // image.
                    pickPhotoFromGallery(1);
                }
                catch (android.content.ActivityNotFoundException anfe) {
                    Logger.warn("FeedDetailCommentEditFragment", "pickPhotoFromCallery - ActivityNotFoundException");
                }
            } else if (viewId == R.id.btn_edit_done) {
                String sessionKey = AppConfig.UserSession.getSessionToken();

                final String message = commentInput.getTagText();
                // Nothing to send: the text is empty and no image slot is showing. The check runs
                // before the loading dialog is created, so no dialog is left open.
                if (TextUtils.isEmpty(message) == true && attachedLayout.getVisibility() != View.VISIBLE) {
                    DialogHelper.create(activity, 4278190080L, R.string.feed_compose_message_empty, null).show();
                    return;
                }

                final LoadingDialog loadingDialog = LoadingDialogs.create(activity);
                // Not cancelable, so the user stays on the screen while the request runs; only
                // onSuccess and onFailure dismiss it.
                loadingDialog.setCancelable(false);
                loadingDialog.show();

                String attachImageUrl = null;
                // While the slot is visible, an image whose remotePathUrl is empty goes into the
                // request. A freshly picked image qualifies because onActivityResult sets no
                // remote URL. An image that already holds a remote URL, or a null tag, sets the
                // request image to null.
                if (attachedLayout.getVisibility() == View.VISIBLE) {
                    TTTalkContent.FeedAttachImage attachImage = (TTTalkContent.FeedAttachImage)attachedLayout.getTag();
                    if (attachImage != null && TextUtils.isEmpty(attachImage.remotePathUrl) == true) {
                        commentRequest.setAttachImage(attachImage);
                    }
                    else {
                        commentRequest.setAttachImage(null);
                    }
                }
                else {
                    // With the slot hidden, the comment's existing remote URL, if it has a
                    // non-empty one, is passed separately as attachImageUrl; otherwise
                    // attachImageUrl stays null.
                    if (comment.hasAttachment() == true) {
                        if (TextUtils.isEmpty(comment.getAttachment().remotePathUrl) == false) {
                            attachImageUrl = comment.getAttachment().remotePathUrl;
                        }
                    }
                }
                commentRequest.message = message;
                commentRequest.setMessage(message);

                UrlBuilder.requestFeedCommentUpdate(activity, 0, sessionKey, attachImageUrl, commentRequest, new RequestCallback() {

                    @Override
                    public BaseResponse parseResponse(int serviceType, String url, String resp) {
                        // Parses the reply against the request that produced it, and saves the
                        // result locally only when it did not fail.
                        ResponseFeedUpdateComment response = new ResponseFeedUpdateComment(commentRequest).parse(resp);
                        if (response.isFailed() == false) {
                            response.save(activity);
                        }
                        return response;
                    }

                    @Override
                    public void onSuccess(int serviceType, String url, BaseResponse resp) {
                        loadingDialog.dismiss();
                        // A failed result only dismisses the dialog and notifies no one; otherwise
                        // the updated comment goes to the listener.
                        if (resp.isFailed() == false) {
                            ResponseFeedUpdateComment response = (ResponseFeedUpdateComment)resp;

                            if (listener != null) {
                                listener.onError(FeedCommentEditFragment.this, response.comment);
                            }

                        }
                    }

                    @Override
                    public void onFailure(int serviceType, int subResult, ErrorResponse errorResp) {
                        loadingDialog.dismiss();

                        // Building or showing the dialog can throw; the exception is logged here
                        // instead of leaving the callback.
                        try {
                            DialogHelper.create(activity, 4278190080L, errorResp.message, null).show();
                        }
                        catch (Exception e) {
                            Logger.warn("FeedDetailCommentEditFragment", "onHttpSendSuccess - [requestFeedCommentUpdate] Exception=" + e);
                        }
                    }

                    @Override
                    public void onCancel(int serviceType, String errMsg) {

                    }
                });

            } else if (viewId == R.id.btn_edit_cancel) {
                if (listener != null) {
                    listener.onClose(FeedCommentEditFragment.this);
                }
            }
        }
    };

    /**
     * Must run before anything touches the view fields, which is why onCreateView calls it first.
     * Title views are searched inside the title layout, not the whole view.
     */
    private void initViews(View view) {
        titleLayout = ViewFinder.find(view, R.id.layout_title);
        titleBackground = ViewFinder.find(titleLayout, R.id.title_background);
        titleText = (TextView) ViewFinder.find(titleLayout, R.id.title_title_text);
        leftButton = (Button) ViewFinder.find(titleLayout, R.id.title_left_button);
        rightButton = (Button) ViewFinder.find(titleLayout, R.id.title_right_button);

        leftButton.setOnClickListener(clickListener);
        rightButton.setVisibility(View.INVISIBLE);
        leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);

        // The title takes the group's colour only when a group id was given and the store knows
        // that group; otherwise the layout's own background stays.
        if (groupId != null) {
            TTTalkContent.Group groupInfo = feedRepository.getGroupInfo(groupId);
            if (groupInfo != null) {
                int groupColor = AppConfig.parseColor(groupInfo.groupColor);
                titleBackground.setBackgroundColor(groupColor);
            }
        }
        titleText.setText(R.string.action_edit);

        attachButton = (Button) ViewFinder.find(view, R.id.btn_attch_image);
        attachButton.setOnClickListener(clickListener);

        commentInput = (EditTextTagCompose) ViewFinder.find(view, R.id.edit_comment_input);
        attachedLayout = ViewFinder.find(view, R.id.layout_image_attached);
        attachedImage = (ImageView)ViewFinder.find(view, R.id.attached_image);
        attachedImage.setOnClickListener(clickListener);

        doneButton = (Button) ViewFinder.find(view, R.id.btn_edit_done);
        cancelButton = (Button)ViewFinder.find(view, R.id.btn_edit_cancel);

        doneButton .setOnClickListener(clickListener);
        cancelButton .setOnClickListener(clickListener);
    }
    public FeedCommentEditFragment() {
        super();
    }

    /**
     * The argument keys here must match the ones onCreate reads back.
     */
    public static FeedCommentEditFragment newInstance(final String groupId, final String commentId) {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_group_id", groupId);
        args.putString("tttalk_fragment_feed_comment_id", commentId);
        FeedCommentEditFragment f = new FeedCommentEditFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Does nothing if the layout is already in the requested state. Showing sets VISIBLE before
     * the slide-in so the animation can be seen. Hiding keeps the layout VISIBLE during the
     * slide-out and sets GONE only when the animation ends.
     */
    private void showAttachLayout(boolean showLayout) {
        if (showLayout == true) {
            if (attachedLayout.getVisibility() == View.VISIBLE) {
                return;
            }

            attachedLayout.setVisibility(View.VISIBLE);
            Animation slide = AnimationUtils.loadAnimation(activity, R.anim.slide_from_bottom);
            attachedLayout.startAnimation(slide);
        }
        else {
            if (attachedLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            Animation slide = AnimationUtils.loadAnimation(activity, R.anim.slide_to_bottom);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    attachedLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            attachedLayout.startAnimation(slide);

        }
    }

    public void setListener(CommentEditListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the soft keyboard only while the fragment is attached, then returns true in every
     * case.
     */
    @Override
    public boolean isLoadMoreEnabled() {
        if (isAdded() == true) {
            ViewUtils.hideKeyboard(activity, commentInput);
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other non-OK result is ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1:
                final Uri imageUri = data.getData();
                if (imageUri != null) {

                    // The file is read off the UI thread; onPostExecute then fills the preview and
                    // the tag on the UI thread.
                    TaskRunner.execute(new AsyncTask<Void, Void, FileLoader.FileImage>() {

                        @Override
                        protected FileLoader.FileImage doInBackground(Void... voids) {
                            return FileLoader.loadFileImage(imageUri);
                        }

                        @Override
                        protected void onPostExecute(FileLoader.FileImage fileImage) {
                            if (fileImage != null) {
                                // Only local file details are copied and the remote URL is left
                                // unset, which is how the done handler recognises a new image to
                                // upload.
                                TTTalkContent.FeedAttachImage attachImage = new TTTalkContent.FeedAttachImage();

                                attachImage.localPath = fileImage.filePath;
                                attachImage.fileName = fileImage.fileName;
                                attachImage.width = fileImage.width;
                                attachImage.height = fileImage.height;
                                attachImage.fileSize = fileImage.fileSize;

                                ImageLoader.loadImage(glideManager, attachImage.getDisplayPath(), attachedImage);

                                attachedLayout.setTag(attachImage);
                                showAttachLayout(true);
                            }
                        }
                    }, new Void[]{});

                    return;
                }
                break;
            default:
                // ignored
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
        glideManager = ImageLoader.withFragment(this);

        // getArguments is used without a null check, so the fragment must be created through
        // newInstance.
        Bundle bundle = getArguments();
        commentId = bundle.getString("tttalk_fragment_feed_comment_id");
        groupId = bundle.getString("tttalk_fragment_group_id");

        comment = feedRepository.getCommentById(commentId);
        commentRequest = new UrlBuilder.CommentUpdateRequest(comment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_detail_comment_edit_fragment, container, false);

        initViews(view);

        Helper helper = new Helper();
        commentInput.setText(helper.toSpanned(comment.comment));

        // An existing attachment starts with the slot visible and its tag set, so a done tap
        // without changes takes the visible-slot branch.
        if (comment.hasAttachment() == true) {
            TTTalkContent.FeedAttachImage attachImage = comment.getAttachment();
            if (attachImage != null) {
                ImageLoader.loadImage(glideManager, attachImage.getDisplayPath(), attachedImage);
                attachedLayout.setTag(attachImage);
                showAttachLayout(true);
            }
        }
        else {
            attachedLayout.setVisibility(View.GONE);
        }

        // Focus is taken at once, but the keyboard is shown only after a 300 ms delay through
        // postDelayed.
        commentInput.requestFocus();
        commentInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showKeyboard(activity, commentInput, null);
            }
        }, 300);

        return view;
    }

    @Override
    public int getInvalidId() {
        return 3;
    }
}
