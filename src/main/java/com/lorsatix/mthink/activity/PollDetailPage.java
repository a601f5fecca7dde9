/*
 * Shows one poll as a page: a header with title, text, period, status, sender and vote counts,
 * then one view per question, drawn in voting, result or read-only preview mode according to
 * pollState. The page is built by newInstance from a parcelled poll or by newPreviewInstance from
 * compose JSON, and onCreate must run before onCreateView. Outside preview, onCreateView schedules
 * a detail request with id 1, and pollHttpCallback replaces the poll with the server copy and
 * rebuilds the question list. The same callback handles the voter (id 2) and non-voter (id 3)
 * lookups and opens a member popup. Submit collects answers from the child views with
 * buildVoteJson, posts them, and redraws the list as animated results. Owners get a title-bar menu
 * to delete or stop the poll.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.common.Session;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.ItemPollObjective;
import com.lorsatix.mthink.ui.view.ItemPollOptChoice;
import com.lorsatix.mthink.ui.view.ItemPollSubjective;
import com.lorsatix.mthink.ui.view.ItemPollVSObjective;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChannelManager;
import config.AppConfig;
import dialog.DialogHelper;
import dialog.LoadingDialogs;
import dialog.LoadingDialog;
import logging.Logger;
import api.HttpTaskUtil;
import api.HttpTasks;
import api.UrlBuilder;
import api.RequestCallback;
import picker.OptionPicker;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.PollItemParser;
import app.response.ResponsePollDetail;
import app.response.ResponsePollUserGroups;
import app.response.ResponsePollVote;
import app.response.ResponseStatus;
import util.StringFormatter;
import util.ViewUtils;

public class PollDetailPage extends PageFragment {

    /**
     * Callbacks to the host. onShowSubjectiveMore forwards a subjective item's "more" tap together
     * with the groupId; onPollClosed fires on the back button and after a successful delete or
     * stop; onPreviewSubmit replaces the vote post when the page shows a preview.
     */
    public interface PollDetailListener {
        void onShowSubjectiveMore(String groupId, TTTalkContent.Poll poll, TTTalkContent.Poll.PollOption pollOption);
        void onPollClosed(PollDetailPage page);
        void onPreviewSubmit(PollDetailPage page);
    }

    /**
     * May stay null; every call site checks for null, so events are simply dropped when no
     * listener is set.
     */
    private PollDetailListener listener = null;

    /**
     * Captured in onCreate and used as the context for requests, dialogs, pickers and resources,
     * so it must be set before any of those run.
     */
    private Activity activity = null;

    private TextView titleText = null;
    private Button titleLeftButton = null;
    private Button titleRightButton = null;
    private View titleLayout = null;

    private TextView pollTitleView = null;
    private TextView pollContentView = null;
    private TextView pollPeriodView = null;
    private TextView pollDdaysView = null;
    private TextView senderNameView = null;
    private ImageView userPhotoView = null;
    private View voteCountLayout = null;
    private TextView voteCountText = null;
    private TextView unvoteCountText = null;

    private ScrollView scrollView = null;

    private ViewGroup contentLayout = null;
    private LoadingDialog loadingDialog = null;

    private SnackBar errorSnackBar = null;

    private View submitLayout = null;
    private Button submitButton = null;

    /**
     * Shared content store, used to look up the sender's contact, the group's colour and the
     * poll's notification.
     */
    private TTTalkContent.ContentStore talkContentStore = TTTalkContent.ContentStore.getInstance();

    private RequestManager imageRequestManager = null;

    /**
     * Its track method is called with the poll id on every onResume.
     */
    private Session pollTracker = null;
    /**
     * Told when the poll is opened (detail parsed), voted on, or removed after a delete or stop.
     */
    private ChannelManager pollRepository = null;

    /**
     * Replaced by the server copy after a matching detail response. Stays null when preview JSON
     * is empty or fails to parse; onCreateView then binds only the title bar.
     */
    private TTTalkContent.Poll poll = null;
    // 1: voting, 2: showing results, 3: read-only
    private int pollState = 3;

    /**
     * Set in onCreate. getPollStatusText subtracts it from endDatetime, so the countdown is
     * measured from page creation rather than from the response. Example: end 1,000,000 ms and
     * start 400,000 ms give 600,000 ms to format.
     */
    private long loadStartTime = 0L;
    /**
     * Read once when the page object is built. It is used for the ownership test, as a request
     * parameter, and as "userId" in the vote JSON.
     */
    private final String userId = AppConfig.UserSession.getUserId();

    /**
     * Holds the last detail, delete, stop or vote task. The snackbar retry checks it so it does
     * not stack a second request. Voter and non-voter lookups are not stored here.
     */
    private HttpTasks.HttpTask httpTask = null;

    /**
     * Comes from the arguments. Used to tint the title bar and passed on in onShowSubjectiveMore.
     */
    private String groupId = null;

    /**
     * In preview the poll comes from JSON, no server load happens, the menu stays hidden, and
     * submit goes to the listener.
     */
    private boolean isPreview = false;

    /**
     * Shared by the detail request (id 1) and the voter and non-voter lookups (ids 2 and 3). The
     * request id picks the response type in parseResponse, picks the handling in onSuccess, and is
     * reused to reissue the same request on retry.
     */
    private RequestCallback pollHttpCallback = new RequestCallback() {
        @Override
        public void onFailure(final int requestId, int responseCode, ErrorResponse errResponse) {
            // Any failure of these requests shows a snackbar whose retry action reissues the
            // request that failed.
            showSnackBar(errorSnackBar, R.string.error_network_not_available, R.string.action_retry,
                    new SnackBar.OnSnackBarActionListener() {
                @Override
                public void onActionClick(SnackBar snackBar, int actionId) {

                    // While the stored task is still running, a retry tap is ignored, which avoids
                    // duplicate detail loads.
                    if (isHttpTaskRunning()) {
                        return;
                    }

                    // After a 200 ms delay, id 1 reissues the detail request and stores the task.
                    // Other ids reissue the user lookup with "1" for id 2 and "0" for id 3, the
                    // same arguments the vote-count taps use.
                    errorSnackBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (requestId == 1) {
                                httpTask = UrlBuilder.requestPollDetail(
                                        activity, 1, poll.pollId, userId, pollHttpCallback);
                            } else {
                                UrlBuilder.requestPollVoteUsers(activity,
                                        requestId, poll.pollId, requestId == 2 ? "1" : "0", pollHttpCallback);
                            }
                        }
                    }, 200);
                }
            });
            errorSnackBar.setError(requestId);

            // The dialog's dismiss listener clears the field, so the next showLoading creates a
            // fresh dialog.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }

        @Override
        public void onStart(int requestId, String url) {
            // showLoading creates a dialog only when none is showing, so overlapping requests
            // share one dialog.
            showLoading();
        }

        @Override
        public void onSuccess(int requestId, String url, BaseResponse baseResponse) {
            // The dialog is dismissed before handling, so an exception below cannot leave it on
            // screen.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            try {
                if (requestId == 1) {

                    if (!baseResponse.isFailed()) {
                        ResponsePollDetail response = (ResponsePollDetail) baseResponse;
                        TTTalkContent.Poll responsePoll = response.getPoll();
                        // The response is applied only when its poll id matches the shown poll;
                        // otherwise the page keeps its current content.
                        if (poll.pollId.equals(responsePoll.pollId)) {
                            // The contact lookup happens only when the current poll has no sender
                            // name and the response names a sender. If the contact is not in the
                            // store, the header is left unchanged.
                            if (TextUtils.isEmpty(poll.senderName) && !TextUtils.isEmpty(responsePoll.senderId)) {
                                TTTalkContent.ContactInfo contact =
                                        talkContentStore.getUser(responsePoll.senderId);
                                if (contact != null) {
                                    senderNameView.setText(contact.userName);
                                    ImageLoader.loadUserThumb(imageRequestManager, UrlBuilder.getThumbUrl(contact.thumbUrl), userPhotoView);
                                }
                            }

                            // From here on the menu, submit, buildVoteJson and the listener calls
                            // all use the server copy.
                            poll = responsePoll;

                            pollTitleView.setText(poll.title);
                            pollContentView.setText(poll.content);
                            String overviewStartText = StringFormatter.formatDateTime(activity, new Date(poll.startDatetime));
                            String overviewEndText = StringFormatter.formatDateTime(activity, new Date(poll.endDatetime));
                            // Shown as "start ~ end", each part formatted by StringFormatter.
                            pollPeriodView.setText(String.format("%s ~ %s", overviewStartText, overviewEndText));
                            pollDdaysView.setText(getPollStatusText(responsePoll));
                            // pollState is recomputed before the items are rebuilt, so
                            // addPollItems draws them in the mode the server data calls for.
                            pollState = getPollState(poll);
                            voteCountText.setText(getString(R.string.poll_vote_count, poll.joinCount));
                            // The non-voter count is eligible minus joined. Example: elecCount 30
                            // and joinCount 12 show 18.
                            unvoteCountText.setText(getString(R.string.poll_unvote_count, poll.elecCount - poll.joinCount));
                            // This repeats the onCreateView rule: the menu is visible only to the
                            // poll's sender while state is 1 or 2.
                            titleRightButton.setVisibility(isMyPoll() && (poll.state == 1 || poll.state == 2) ? View.VISIBLE : View.INVISIBLE);
                            titleRightButton.setBackgroundResource(R.drawable.btn_title_more_selector);

                            if (pollState == 1) {
                                submitLayout.setVisibility(View.VISIBLE);
                            } else {
                                submitLayout.setVisibility(View.GONE);
                            }

                            // onCreateView adds no items outside preview, so the list is filled
                            // only here. Clearing first keeps a repeated load from duplicating the
                            // questions.
                            contentLayout.removeAllViews();

                            if (!responsePoll.isEmpty()) {
                                addPollItems(responsePoll);
                            }
                        }
                    }

                } else if (requestId == 2 || requestId == 3) {
                    // For ids 2 and 3 the popup opens only when at least one user group id came
                    // back. Its title reads voters for id 2 and non-voters for id 3.
                    ResponsePollUserGroups response = (ResponsePollUserGroups) baseResponse;
                    if (response.getUserGroupIds() != null && response.getUserGroupIds().size() > 0) {
                        MemberPopActivity.startWithTitle(activity, response.getUserGroupIds(), getString(requestId == 2 ? R.string.popup_title_member_voters : R.string.popup_title_member_nonvoters));
                    }
                }
            } catch (Exception e) {
                // Any exception here, including a cast to the wrong response type, is logged. The
                // page then keeps whatever was already drawn.
                Logger.error("PollDetailFragment", "onHttpSendSuccess - [Detail Poll] Exception=" + e.getMessage(), e);
            }
        }

        @Override
        public BaseResponse parseResponse(int requestId, String url, String response) {

            BaseResponse baseResponse = null;
            if (requestId == 1) {
                baseResponse = BaseResponse.parseAs(ResponsePollDetail.class, response);

                try {
                    Logger.debug("PollDetailFragment", "onHttpSendResponse - mPollState=1");
                    // This reads pollState as it was before onSuccess recomputes it. Only a page
                    // already in voting state, with a response not marked failed, marks the poll's
                    // type-5 notification read, and only if it is unread.
                    if (pollState == 1
                            && !baseResponse.isFailed()) {
                        if (poll != null && !TextUtils.isEmpty(poll.pollId)) {
                            TTTalkContent.Notification notification =
                                    talkContentStore.getNotificationByType(5, poll.pollId);
                            Logger.debug("PollDetailFragment", "onHttpSendResponse - notification.mIsRead = " + notification.read);
                            if (!notification.read) {
                                notification.markRead(activity);
                                Logger.debug("PollDetailFragment", "onHttpSendResponse - mPoll.mPollId=" + poll.pollId);
                            }
                        }
                    }
                    // Runs for every id 1 response, failed or not, because it sits outside the
                    // state check. Exceptions are logged and the parsed response is still
                    // returned.
                    pollRepository.onPollOpened(poll.pollId);
                } catch (Exception e) {
                    Logger.error("PollDetailFragment", "onHttpSendResponse - Exception=" + e.getMessage(), e);
                }

            } else if (requestId == 2 || requestId == 3) {
                baseResponse = BaseResponse.parseAs(ResponsePollUserGroups.class, response);
            }

            return baseResponse;
        }
    };

    /**
     * Dispatches taps by view id: back button, owner menu, submit, voter count and non-voter
     * count.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int id = v.getId();

            // Back only asks the listener to close; without a listener nothing happens.
            if (R.id.title_left_button == id) {
                if (listener != null) {
                    listener.onPollClosed(PollDetailPage.this);
                }
            } else if (R.id.title_right_button == id) {

                // State 1 offers delete; any other state offers stop. The picker has a single item
                // either way.
                OptionPicker optionPicker = new OptionPicker(activity);

                if (poll.state == 1) {
                    optionPicker.addItem(new OptionPicker.OptionItem(R.string.poll_menu_delete));
                } else {
                    optionPicker.addItem(new OptionPicker.OptionItem(R.string.poll_menu_stop));
                }

                optionPicker.setOnSelectListener(new OptionPicker.OptionSelectListener() {
                    @Override
                    public void onSelected(OptionPicker optionPicker, OptionPicker.OptionItem optionItem) {
                        // The chosen item's title id selects delete or stop. Both post with
                        // request id 0 and their own callback and store the task in httpTask.
                        if (optionItem.titleId == R.string.poll_menu_delete) {
                            httpTask = UrlBuilder.requestPollDelete(activity,
                                    0, userId, poll.pollId, new RequestCallback() {
                                        @Override
                                        public void onFailure(int requestId, int responseCode, ErrorResponse errResponse) {
                                            if (loadingDialog != null) {
                                                loadingDialog.dismiss();
                                            }
                                            try {
                                                // The server's error message is shown in a dialog.
                                                // Errors while building the dialog are logged
                                                // instead of thrown.
                                                DialogHelper.create(activity, 4278190080L, errResponse.message, null).show();
                                            } catch (Exception e) {
                                                Logger.error("PollDetailFragment", "onHttpSendSuccess - [requestPollDelete] Exception=" + e.getMessage(), e);
                                            }
                                        }

                                        @Override
                                        public void onStart(int requestId, String url) {
                                            showLoading();
                                        }

                                        @Override
                                        public void onSuccess(int requestId, String url, BaseResponse baseResponse) {
                                            if (loadingDialog != null) {
                                                loadingDialog.dismiss();
                                            }
                                            try {
                                                ResponseStatus response = (ResponseStatus) baseResponse;
                                                // Removal needs both a response not marked failed
                                                // and a success status. Then the repository drops
                                                // the poll and the page asks to be closed.
                                                if (!response.isFailed() && response.isSuccess()) {
                                                    pollRepository.onPollRemoved(poll);
                                                    if (listener != null) {
                                                        listener.onPollClosed(PollDetailPage.this);
                                                    }
                                                } else {
                                                    // Any other outcome shows a generic invalid-response
                                                    // dialog, and the page stays open.
                                                    DialogHelper.create(activity, 4278190080L, R.string.error_network_invalid_reponse, null).show();
                                                }
                                            } catch (Exception e) {
                                                Logger.error("PollDetailFragment", "onHttpSendSuccess - [Delete Poll] Exception=" + e.getMessage(), e);
                                            }
                                        }

                                        @Override
                                        public BaseResponse parseResponse(int requestId, String url, String response) {
                                            return BaseResponse.parseAs(ResponseStatus.class, response);
                                        }
                                    });
                        } else {
                            // Stop follows the same flow as delete: loading dialog, a status
                            // response, onPollRemoved, then closing the page.
                            httpTask = UrlBuilder.requestPollStop(activity,
                                    0, userId, poll.pollId, new RequestCallback() {
                                        @Override
                                        public void onFailure(int requestId, int responseCode, ErrorResponse errResponse) {
                                            if (loadingDialog != null) {
                                                loadingDialog.dismiss();
                                            }
                                            try {
                                                DialogHelper.create(activity, 4278190080L, errResponse.message, null).show();
                                            } catch (Exception e) {
                                                Logger.error("PollDetailFragment", "onHttpSendSuccess - [requestPollDelete] Exception=" + e.getMessage(), e);
                                            }
                                        }

                                        @Override
                                        public void onStart(int requestId, String url) {
                                            showLoading();
                                        }

                                        @Override
                                        public void onSuccess(int requestId, String url, BaseResponse baseResponse) {
                                            if (loadingDialog != null) {
                                                loadingDialog.dismiss();
                                            }
                                            try {
                                                ResponseStatus response = (ResponseStatus) baseResponse;
                                                if (!response.isFailed() && response.isSuccess()) {
                                                    pollRepository.onPollRemoved(poll);
                                                    if (listener != null) {
                                                        listener.onPollClosed(PollDetailPage.this);
                                                    }
                                                } else {
                                                    DialogHelper.create(activity, 4278190080L, R.string.error_network_invalid_reponse, null).show();
                                                }
                                            } catch (Exception e) {
                                                Logger.error("PollDetailFragment", "onHttpSendSuccess - [Delete Poll] Exception=" + e.getMessage(), e);
                                            }
                                        }

                                        @Override
                                        public BaseResponse parseResponse(int requestId, String url, String response) {
                                            return BaseResponse.parseAs(ResponseStatus.class, response);
                                        }
                                    });
                        }

                    }
                });
                // The picker is anchored to the title bar and aligned right.
                optionPicker.show(titleLayout, Gravity.RIGHT);
            } else if (R.id.btn_poll_submit == id) {

                try {
                    // A preview never posts a vote; the host decides what submit means, and
                    // onCreateView labels the button as send.
                    if (isPreview) {
                        if (Logger.enabled) {
                            Logger.debug("PollDetailFragment", "onClick - [R.id.btn_poll_submit] submit preview");
                        }

                        if (listener != null) {
                            listener.onPreviewSubmit(PollDetailPage.this);
                        }

                        return;
                    }

                    // A null result means a question has no answer; buildVoteJson has already
                    // shown a dialog naming it, so this only returns.
                    String jsonVoteData = buildVoteJson();

                    if (TextUtils.isEmpty(jsonVoteData)) {
                        Logger.warn("PollDetailFragment", "onClick - [R.id.btn_poll_submit] jsonVoteData NULL");
                        return;
                    }

                    if (Logger.enabled) {
                        Logger.debug("PollDetailFragment", "onClick - [R.id.btn_poll_submit] jsonVoteData="
                                + jsonVoteData);
                    }

                    // Posted with request id 0. parseResponse builds a ResponsePollVote around the
                    // current poll, and the animated rebuild later reads that same poll object.
                    httpTask = UrlBuilder.requestPollVotePost(activity, 0, jsonVoteData, new RequestCallback() {
                        @Override
                        public void onFailure(int requestId, int responseCode, ErrorResponse errResponse) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            try {
                                DialogHelper.create(activity, 4278190080L, errResponse.message, null).show();
                            } catch (Exception e) {
                                Logger.error("PollDetailFragment", "onHttpSendSuccess - [requestPollVotePost] Exception=" + e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onStart(int requestId, String url) {
                            showLoading();
                        }

                        @Override
                        public void onSuccess(int requestId, String url, BaseResponse baseResponse) {

                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }

                            // On success the page scrolls to the top and slides the submit bar
                            // out. The bar is hidden only when the animation ends, so it stays
                            // visible while it slides.
                            if (!baseResponse.isFailed()) {
                                AppConfig.AppSettings.getInstance().setPollCount(-1);

                                scrollView.smoothScrollTo(0, 0);
                                Animation submitAnim = AnimationUtils.loadAnimation(
                                        activity, R.anim.slide_to_bottom);
                                submitAnim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        submitLayout.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                submitLayout.startAnimation(submitAnim);

                                // After 300 ms the list is rebuilt in result mode with layout
                                // animations, whatever pollState holds.
                                scrollView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        contentLayout.removeAllViews();
                                        addPollItemsAnimated(poll);
                                    }
                                }, 300);

                                // The repository is told right away, without waiting for the
                                // delayed rebuild.
                                pollRepository.onPollVoted(poll);

                            } else {
                                // A failed flag shows the generic dialog and leaves the submit bar
                                // in place, so the user can submit again.
                                DialogHelper.create(activity, 4278190080L, R.string.error_network_invalid_reponse, null).show();
                            }
                        }

                        @Override
                        public BaseResponse parseResponse(int requestId, String url, String response) {

                            BaseResponse baseResponse = null;

                            baseResponse = new ResponsePollVote(poll).parse(response);

                            return baseResponse;
                        }
                    });

                } catch (Exception e) {
                    // A JSONException from buildVoteJson and any other error are logged without a
                    // dialog, and nothing is posted.
                    Logger.error("PollDetailFragment", "[R.id.btn_poll_submit] Exception=" + e.getMessage(), e);
                }

            } else if (R.id.txt_vote_count == id) {
                // After 300 ms this requests voter groups with id 2 and flag "1". The task is not
                // stored, so it never blocks the retry check.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UrlBuilder.requestPollVoteUsers(activity,
                                2, poll.pollId, "1", pollHttpCallback);
                    }
                }, 300);

            } else if (R.id.txt_unvote_count == id) {
                // Same as the voter lookup, but with id 3 and flag "0" for non-voters.
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UrlBuilder.requestPollVoteUsers(activity,
                                3, poll.pollId, "0", pollHttpCallback);
                    }
                }, 300);
            }
        }
    };

    /**
     * Maps server flags to a display mode: 1 voting, 2 results, 3 read-only. Voted polls show
     * results in states 2, 3 or 4 and are read-only otherwise. Unvoted polls show results when the
     * user owns them, by flag or by sender id. Other unvoted polls take voting in state 2, results
     * in 3 or 4, and read-only otherwise. Example: voted with state 1 gives 3; unvoted, another
     * user's poll, state 2 gives 1. The local variable shadows the field, and callers assign the
     * result themselves.
     */
    private int getPollState(TTTalkContent.Poll poll) {

        if (Logger.enabled) {
            Logger.debug("PollDetailFragment", "getPollState - mIsVoted="
                    + poll.isVoted + ", mIsMyPoll=" + poll.isMyPoll + ", mState=" + poll.state);
        }

        int pollState = 3;

        if (poll.isVoted) {
            if (poll.state == 2
                    || poll.state == 4
                    || poll.state == 3) {

                if (Logger.enabled) {
                    Logger.info("PollDetailFragment", "getPollState - [STATE_RESULT] mIsVoted=TRUE,"
                            + " mState=QUEST_STATE_GOING|QUEST_STATE_FINISHED");
                }

                pollState = 2;
            }
        } else {
            if (poll.isMyPoll || isMyPoll()) {
                // In my poll
                if (Logger.enabled) {
                    Logger.info("PollDetailFragment", "getPollState - [STATE_RESULT] mIsMyPoll=TRUE");
                }

                pollState = 2;

            } else {
                if (poll.state == 2) {

                    if (Logger.enabled) {
                        Logger.info("PollDetailFragment", "getPollState - [STATE_VOTE] mIsVoted=FALSE,"
                                + " mState=QUEST_STATE_GOING");
                    }

                    pollState = 1;

                } else if (poll.state == 3
                        || poll.state == 4) {

                    if (Logger.enabled) {
                        Logger.info("PollDetailFragment", "getPollState - [STATE_RESULT] mIsVoted=FALSE,"
                                + " mState=QUEST_STATE_FINISHED");
                    }

                    pollState = 2;
                }
            }
        }

        return pollState;
    }

    /**
     * Forwards a subjective item's "more" tap with the current groupId and poll. Tap data is
     * dropped when no listener is set.
     */
    private ItemPollSubjective.OnMoreClickListener subjectiveListener = new ItemPollSubjective.OnMoreClickListener() {

        @Override
        public void onMoreClick(TTTalkContent.Poll.PollOption pollOption) {

            if (Logger.enabled) {
                Logger.debug("PollDetailFragment", "onShowMore - question=" + pollOption.name);
            }

            if (listener != null) {
                listener.onShowSubjectiveMore(groupId, poll, pollOption);
            }

        }
    };

    /**
     * States 4 and 5 read stopped, 3 reads complete and 1 reads pending. Any other state,
     * including 2, shows the remaining time from loadStartTime to endDatetime.
     */
    private String getPollStatusText(TTTalkContent.Poll poll) {
        String statusText = null;

        if (poll.state == 4
                || poll.state == 5) {
            statusText = activity.getResources().getString(R.string.poll_stopped);
        } else if (poll.state == 3) {
            statusText = activity.getResources().getString(R.string.poll_complete);
        } else if (poll.state == 1) {
            statusText = activity.getResources().getString(R.string.poll_vote_pending);
        } else {
            statusText = StringFormatter.formatRemainingTime(activity, poll.endDatetime - loadStartTime);
        }

        return statusText;
    }

    /**
     * Gives each child view the same code its question type uses: 1 VS, 2 subjective, 3 objective.
     * Any other view gets 0, and buildVoteJson skips it.
     */
    private int getItemViewType(View v) {
        int type = 0;

        if (v instanceof ItemPollObjective) {
            type = 3;
        } else if (v instanceof ItemPollSubjective) {
            type = 2;
        } else if (v instanceof ItemPollVSObjective) {
            type = 1;
        }
        return type;
    }

    /**
     * Logs a warning when the task is still running, so ignored retries show up in the log.
     */
    private boolean isHttpTaskRunning() {
        boolean isRunning = HttpTaskUtil.isRunning(httpTask);
        if (isRunning) {
            Logger.warn("PollDetailFragment", "isHttpTaskRunning - HttpTask is running !!!!");
        }

        return isRunning;
    }

    /**
     * Compares the session user with the poll's sender. It returns false when the poll or its
     * sender id is null. Preview polls set the sender to the session user, so it is true there.
     */
    private boolean isMyPoll() {
        boolean isMyPoll = false;
        if (poll != null && poll.senderId != null) {
            isMyPoll = userId.equals(poll.senderId);
        }

        return isMyPoll;
    }

    /**
     * Walks contentLayout's children in display order and emits
     * {"pollId","userId","items":[{"pollItemNo","pollAnswer"},...]}. The items array is attached
     * before filling; org.json stores the reference, so later puts appear in the output. Example:
     * one objective answer gives items [{"pollItemNo":1,"pollAnswer":"2"}]. Throws JSONException
     * from put.
     */
    private String buildVoteJson() throws JSONException {

        JSONObject map = new JSONObject();

        map.put("pollId", poll.pollId);
        map.put("userId", userId);

        JSONArray itemArray = new JSONArray();
        map.put("items", itemArray);
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            View v = contentLayout.getChildAt(i);
            int itemType = getItemViewType(v);

            // For objective items, the pair's first value is the item number and its second the
            // answer text. A view with no question is skipped.
            if (itemType == 3) {
                ItemPollObjective objective = (ItemPollObjective) v;
                TTTalkContent.Poll.ObjectiveQuestion question = objective.getQuestion();
                if (question == null) {
                    continue;
                }

                Pair<Integer, String> optionPair = question.getSelectedAnswer();

                // A missing selection shows a dialog with the question name and aborts the whole
                // vote, so no partial answer set is sent.
                if (optionPair == null) {

                    String message = getResources().getString(R.string.poll_message_invalidate, question.name);
                    DialogHelper.create(activity, 4278190080L, message, null).show();

                    return null;
                }

                JSONObject pollItem = new JSONObject();
                pollItem.put("pollItemNo", optionPair.first);
                pollItem.put("pollAnswer", optionPair.second);
                itemArray.put(pollItem);

            } else if (itemType == 2) {

                // For subjective items, the item number comes from the question and the answer
                // text from the view. Empty text aborts like a missing selection.
                ItemPollSubjective subjective = (ItemPollSubjective) v;
                TTTalkContent.Poll.PollQuestion question = subjective.getQuestion();
                if (question == null) {
                    continue;
                }

                String voteText = subjective.getVoteAnswerText();
                if (TextUtils.isEmpty(voteText)) {

                    String message = getResources().getString(R.string.poll_message_invalidate, question.name);
                    DialogHelper.create(activity, 4278190080L, message, null).show();

                    return null;
                }

                JSONObject pollItem = new JSONObject();
                pollItem.put("pollItemNo", question.itemNo);
                pollItem.put("pollAnswer", voteText);
                itemArray.put(pollItem);

            } else if (itemType == 1) {

                // VS items are encoded like objective ones, from the selected-answer pair.
                ItemPollVSObjective vsObjective = (ItemPollVSObjective) v;
                TTTalkContent.Poll.VsQuestion question = vsObjective.getQuestion();

                if (question == null) {
                    continue;
                }

                Pair<Integer, String> optionPair = question.getSelectedAnswer();
                if (optionPair == null) {

                    String message = getResources().getString(R.string.poll_message_invalidate, question.name);
                    DialogHelper.create(activity, 4278190080L, message, null).show();

                    return null;
                }

                JSONObject pollItem = new JSONObject();
                pollItem.put("pollItemNo", optionPair.first);
                pollItem.put("pollAnswer", optionPair.second);
                itemArray.put(pollItem);
            }
        }

        return map.toString();
    }

    /**
     * Static, so it is shared by all instances. It is set in onCreateView, which must run before
     * addPollItems or addPollItemsAnimated inflate anything.
     */
    private static LayoutInflater layoutInflater = null;

    /**
     * Stores the group id and the parcelled poll with the preview flag false. onCreate reads them
     * back under the same keys.
     */
    public static PollDetailPage newInstance(String groupId, TTTalkContent.Poll poll) {
        Bundle args = new Bundle();
        args.putBoolean("tttalk_fragment_poll_preview", false);
        args.putString("tttalk_fragment_group_id", groupId);
        args.putParcelable("tttalk_fragment_poll", poll);
        PollDetailPage fragment = new PollDetailPage();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the compose JSON under the key the normal factory uses for the parcelable. onCreate
     * reads the value as a string or a parcelable according to the preview flag, so the flag and
     * the value type must match.
     */
    public static PollDetailPage newPreviewInstance(String groupId, String previewJson) {
        Bundle args = new Bundle();
        args.putBoolean("tttalk_fragment_poll_preview", true);
        args.putString("tttalk_fragment_group_id", groupId);
        args.putString("tttalk_fragment_poll", previewJson);
        PollDetailPage fragment = new PollDetailPage();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a poll from compose JSON. Sender fields come from the current session, isVoted is
     * false, isMyPoll is true and state is 1. Missing dates default to 0. Any exception, such as a
     * missing "opts" array from getJSONArray, makes the whole result null.
     */
    private TTTalkContent.Poll parsePreviewPoll(String jsonText) {

        TTTalkContent.Poll poll = null;

        try {
            poll = new TTTalkContent.Poll();

            JSONObject rootJson = new JSONObject(jsonText);
            poll.title = rootJson.optString("pollTitle");
            poll.content = rootJson.optString("pollContent");
            poll.startDatetime = rootJson.optLong("startDatetime", 0L);
            poll.endDatetime = rootJson.optLong("endDatetime", 0L);
            poll.senderId = userId;
            poll.senderName = AppConfig.UserSession.getUserName();
            poll.senderPhoto = AppConfig.UserSession.getThumbUrl();
            poll.isVoted = false;
            poll.isMyPoll = true;
            poll.state = 1;

            JSONArray itemsJson = rootJson.optJSONArray("items");
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);

                String itemTypeText = itemJson.optString("pollItemType");
                // PollItemParser turns the type text into a code. A code other than 1, 2 or 3
                // leaves question null, and the item is dropped.
                int itemType = PollItemParser.parseItemType(itemTypeText);

                // 1: VS objective, 2: subjective, 3: objective; other types are skipped
                TTTalkContent.Poll.PollQuestion question = null;
                switch (itemType) {
                    case 1: {

                        TTTalkContent.Poll.VsQuestion vsQuestion =
                                new TTTalkContent.Poll.VsQuestion();

                        vsQuestion.itemNo = itemJson.optInt("pollItemNo");
                        vsQuestion.name = itemJson.optString("pollItemName");

                        JSONArray jaOpts = itemJson.getJSONArray("opts");
                        for (int k = 0; k < jaOpts.length(); k++) {
                            JSONObject jsonOpt = jaOpts.getJSONObject(k);

                            TTTalkContent.Poll.PollChoice choice =
                                    new TTTalkContent.Poll.PollChoice();
                            choice.id = jsonOpt.optInt("pollOptNo");
                            choice.content = jsonOpt.optString("pollOptContent");
                            // A checkYn of 1 marks the choice selected. Missing answer counts and
                            // rates default to 0.
                            choice.selected = jsonOpt.optInt("checkYn") == 1;
                            choice.answerCount = jsonOpt.optInt("pollAnswerCnt", 0);
                            choice.answerRate = jsonOpt.optInt("pollAnswerRt", 0);

                            vsQuestion.addChoice(choice);
                        }

                        question = vsQuestion;
                    }
                    break;
                    case 2: {
                        // Subjective items keep their preset answer text from "pollAnswer";
                        // missing fields become empty strings through optString.
                        TTTalkContent.Poll.PollOption option = new TTTalkContent.Poll.PollOption();

                        option.itemNo = itemJson.optInt("pollItemNo");
                        option.name = itemJson.optString("pollItemName");
                        option.answer = itemJson.optString("pollAnswer");

                        question = option;
                    }
                    break;
                    case 3: {
                        TTTalkContent.Poll.ObjectiveQuestion objectiveQuestion = new TTTalkContent.Poll.ObjectiveQuestion();
                        objectiveQuestion.itemNo = itemJson.optInt("pollItemNo");
                        objectiveQuestion.name = itemJson.optString("pollItemName");

                        JSONArray jaOpts = itemJson.getJSONArray("opts");
                        for (int k = 0; k < jaOpts.length(); k++) {
                            JSONObject jsonOpt = jaOpts.getJSONObject(k);

                            TTTalkContent.Poll.PollChoice choice = new TTTalkContent.Poll.PollChoice();
                            choice.id = jsonOpt.optInt("pollOptNo");
                            choice.content = jsonOpt.optString("pollOptContent");
                            choice.selected = jsonOpt.optInt("checkYn") == 1;
                            choice.answerCount = jsonOpt.optInt("pollAnswerCnt", 0);
                            choice.answerRate = jsonOpt.optInt("pollAnswerRt", 0);

                            objectiveQuestion.addChoice(choice);
                        }

                        question = objectiveQuestion;
                    }
                    break;
                }

                // Recognised items are added in the same order they appear in the JSON.
                if (question != null) {
                    poll.addItem(question);
                }
            }

        } catch (Exception e) {
            poll = null;
            Logger.error("PollDetailFragment", "parseCompose - Exception=" + e.getMessage(), e);
        }

        return poll;
    }

    /**
     * Creates a non-cancelable dialog only when none is showing. Dismissing it clears the field,
     * so the next call creates a new one.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.create(activity);
            loadingDialog.setContentView(R.layout.layout_loading);
            loadingDialog.setCancelable(false);
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadingDialog = null;
                }
            });
            loadingDialog.show();
        }
    }

    /**
     * Inflates one view per question by type, with no parent. pollState 1 shows vote controls, 2
     * shows results, and any other value falls to the preview branch. Unknown question types are
     * skipped. Images load only when the poll image feature is on.
     */
    private void addPollItems(TTTalkContent.Poll poll) {
        for (TTTalkContent.Poll.PollQuestion question : poll.getQuestions()) {
            int questionType = question.getType();
            // 1: VS objective, 2: subjective, 3: objective
            switch (questionType) {
                case 1: {

                    TTTalkContent.Poll.VsQuestion vsObjective =
                            (TTTalkContent.Poll.VsQuestion) question;

                    ItemPollVSObjective item =
                            (ItemPollVSObjective) layoutInflater.inflate(R.layout.item_poll_vs_objective, null);
                    item.setQuestion(vsObjective);
                    item.setSectionTitle(vsObjective.name);

                    if (AppConfig.AppFeatures.isPollImageEnabled()) {
                        // VS items load the images of their first and second choices.
                        item.loadImages(imageRequestManager, vsObjective.getFirstChoice().imageUrl, vsObjective.getSecondChoice().imageUrl);
                    }

                    switch (pollState) {
                        default: {
                            item.showPreview(vsObjective);
                        }
                        break;
                        case 2: {
                            item.showResult(vsObjective);
                        }
                        break;
                        case 1: {
                            item.showVote(vsObjective);
                        }
                        break;
                    }

                    contentLayout.addView(item);
                }
                break;
                case 2: {

                    TTTalkContent.Poll.PollOption subjective =
                            (TTTalkContent.Poll.PollOption) question;

                    ItemPollSubjective item =
                            (ItemPollSubjective) layoutInflater.inflate(R.layout.item_poll_subjective, null);
                    item.setQuestion(subjective);
                    item.setSectionTitle(subjective.name);
                    item.setOnClickSubjective(subjectiveListener);

                    if (AppConfig.AppFeatures.isPollImageEnabled()) {
                        item.loadImage(imageRequestManager, question.imageUrl);
                    }

                    switch (pollState) {
                        default: {
                            item.showPreview(subjective);
                        }
                        break;
                        case 2: {
                            item.showResult(subjective);
                        }
                        break;
                        case 1: {
                            item.showVote(subjective);
                        }
                        break;
                    }

                    contentLayout.addView(item);
                }
                break;
                case 3: {

                    TTTalkContent.Poll.ObjectiveQuestion objective =
                            (TTTalkContent.Poll.ObjectiveQuestion) question;

                    ItemPollObjective item =
                            (ItemPollObjective) layoutInflater.inflate(R.layout.item_poll_objective, null);
                    item.setQuestion(objective);
                    item.setChoiceTitle(objective.choiceTitle);
                    item.setSectionTitle(objective.name);

                    if (AppConfig.AppFeatures.isPollImageEnabled()) {
                        item.loadImage(imageRequestManager, question.imageUrl);
                    }

                    // Objective items get one choice view per choice, numbered by the choice id,
                    // in the same display mode as the parent.
                    for (TTTalkContent.Poll.PollChoice choice : objective.getChoices()) {
                        ItemPollOptChoice choiceItem =
                                (ItemPollOptChoice) layoutInflater.inflate(R.layout.item_poll_opt_choice, null);

                        choiceItem.setOptNumber(choice.id);
                        switch (pollState) {
                            default: {
                                choiceItem.showPreview(choice);
                            }
                            break;
                            case 2: {
                                choiceItem.showResult(choice);
                            }
                            break;
                            case 1: {
                                choiceItem.showVote(choice);
                            }
                            break;
                        }

                        item.addChoice(choiceItem);
                    }

                    contentLayout.addView(item);
                }
                break;
            }
        }
    }

    /**
     * Follows addPollItems but always draws results and loads no images. Objective titles come
     * from getResultChoiceTitle. Each item gets a layout animation so its children slide in after
     * a vote.
     */
    private void addPollItemsAnimated(TTTalkContent.Poll poll) {
        for (TTTalkContent.Poll.PollQuestion question : poll.getQuestions()) {
            int questionType = question.getType();
            switch (questionType) {
                case 1: {

                    TTTalkContent.Poll.VsQuestion vsObjective =
                            (TTTalkContent.Poll.VsQuestion) question;

                    ItemPollVSObjective item =
                            (ItemPollVSObjective) layoutInflater.inflate(R.layout.item_poll_vs_objective, null);
                    item.setQuestion(vsObjective);
                    item.setSectionTitle(vsObjective.name);

                    item.showResult(vsObjective);
                    item.setLayoutAnimation(createItemLayoutAnimation());

                    contentLayout.addView(item);
                }
                break;
                case 2: {

                    TTTalkContent.Poll.PollOption subjective =
                            (TTTalkContent.Poll.PollOption) question;

                    ItemPollSubjective item =
                            (ItemPollSubjective) layoutInflater.inflate(R.layout.item_poll_subjective, null);
                    item.setQuestion(subjective);
                    item.setSectionTitle(subjective.name);
                    item.setOnClickSubjective(subjectiveListener);

                    item.showResult(subjective);

                    item.setLayoutAnimation(createItemLayoutAnimation());

                    contentLayout.addView(item);
                }
                break;
                case 3: {

                    TTTalkContent.Poll.ObjectiveQuestion objective =
                            (TTTalkContent.Poll.ObjectiveQuestion) question;

                    ItemPollObjective item =
                            (ItemPollObjective) layoutInflater.inflate(R.layout.item_poll_objective, null);
                    item.setQuestion(objective);
                    item.setChoiceTitle(objective.getResultChoiceTitle());
                    item.setSectionTitle(objective.name);

                    item.setLayoutAnimation(createItemLayoutAnimation());

                    for (TTTalkContent.Poll.PollChoice choice : objective.getChoices()) {
                        ItemPollOptChoice choiceItem =
                                (ItemPollOptChoice) layoutInflater.inflate(R.layout.item_poll_opt_choice, null);

                        choiceItem.setOptNumber(choice.id);
                        choiceItem.showResult(choice);
                        item.addChoice(choiceItem);
                    }

                    contentLayout.addView(item);
                }
                break;
            }
        }
    }

    /**
     * Each child fades in over 50 ms while sliding from one own width to the right into place over
     * 350 ms; the two share one interpolator. An AnimationSet lasts as long as its longest child,
     * so the 0.5 delay staggers children by 0.5 × 350 = 175 ms.
     */
    private LayoutAnimationController createItemLayoutAnimation() {
        AnimationSet set = new AnimationSet(true);

        Animation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(50);
        set.addAnimation(alpha);

        Animation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );

        translate.setDuration(350);
        set.addAnimation(translate);

        return new LayoutAnimationController(set, 0.5f);
    }

    /**
     * Returns the result of hiding the keyboard while the fragment is added, and false otherwise.
     */
    @Override
    public boolean isLoadMoreEnabled() {
        if (isAdded()) {
            return ViewUtils.hideKeyboard(activity);
        }
        return false;
    }

    /**
     * Replaces any earlier listener; passing null silences all callbacks.
     */
    public void setListener(PollDetailListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reads the arguments set by newInstance or newPreviewInstance. The activity is captured first
     * because the session, channel manager and image manager are built from it or from this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = getActivity();
        this.imageRequestManager = ImageLoader.withFragment(this);
        this.pollTracker = Session.getInstance(activity);
        this.pollRepository = ChannelManager.getInstance(activity);

        Bundle args = getArguments();
        this.groupId = args.getString("tttalk_fragment_group_id");
        this.isPreview = args.getBoolean("tttalk_fragment_poll_preview", false);

        if (isPreview) {
            String previewJson = args.getString("tttalk_fragment_poll");
            // An empty preview string leaves poll null, and onCreateView then binds only the title
            // bar.
            if (!TextUtils.isEmpty(previewJson)) {
                poll = parsePreviewPoll(previewJson);
            }
        } else {
            this.poll = (TTTalkContent.Poll) args.getParcelable("tttalk_fragment_poll");
        }

        // Base time for the remaining-time text in getPollStatusText.
        this.loadStartTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.poll_detail_fragment, container, false);
        // Kept statically for the item inflation done later in addPollItems and
        // addPollItemsAnimated.
        layoutInflater = inflater;
        if (Logger.enabled) {
            Logger.debug("PollDetailFragment", "onCreateView - create view of NoticeListFragment");
        }

        titleLayout = ViewFinder.find(v, R.id.layout_title);

        titleText = (TextView) ViewFinder.find(titleLayout, R.id.title_title_text);
        titleLeftButton = (Button) ViewFinder.find(titleLayout, R.id.title_left_button);
        titleRightButton = (Button) ViewFinder.find(titleLayout, R.id.title_right_button);
        titleLeftButton.setOnClickListener(clickListener);
        titleRightButton.setOnClickListener(clickListener);

        // The menu is only offered on own polls that are waiting or running
        if (isPreview || (!isMyPoll() || (poll.state != 1 && poll.state != 2))) {
            titleRightButton.setVisibility(View.INVISIBLE);
        } else {
            titleRightButton.setBackgroundResource(R.drawable.btn_title_more_selector);
            titleRightButton.setVisibility(View.VISIBLE);
        }

        titleText.setText(R.string.poll_title);

        TTTalkContent.Group group = null;
        if (!TextUtils.isEmpty(groupId)) {
            group = talkContentStore.getGroupInfo(groupId);
        }

        // When the group is known, the title background takes its colour; otherwise the layout
        // default stays.
        if (group != null) {
            ViewFinder.find(titleLayout, R.id.title_background).
                    setBackgroundColor(AppConfig.parseColor(group.groupColor));
        }

        // With no poll, every view field past the title bar stays null, and no request is
        // scheduled.
        if (poll == null) {
            return v;
        }

        errorSnackBar = (SnackBar) ViewFinder.find(v, R.id.error_snack_bar);
        scrollView = (ScrollView) ViewFinder.find(v, R.id.scroll_view);

        contentLayout = (ViewGroup) ViewFinder.find(v, R.id.layout_content);

        View headerLayout = ViewFinder.find(v, R.id.layout_header);
        pollTitleView = (TextView) ViewFinder.find(headerLayout, R.id.poll_title);
        pollContentView = (TextView) ViewFinder.find(headerLayout, R.id.poll_content);
        pollPeriodView = (TextView) ViewFinder.find(headerLayout, R.id.poll_period);
        senderNameView = (TextView) ViewFinder.find(headerLayout, R.id.poll_sender_name);
        userPhotoView = (ImageView) ViewFinder.find(headerLayout, R.id.user_photo_image);
        pollDdaysView = (TextView) ViewFinder.find(headerLayout, R.id.poll_ddays);
        voteCountLayout = ViewFinder.find(headerLayout, R.id.layout_vote_count);

        voteCountText = (TextView) ViewFinder.find(headerLayout, R.id.txt_vote_count);
        unvoteCountText = (TextView) ViewFinder.find(headerLayout, R.id.txt_unvote_count);

        voteCountText.setOnClickListener(clickListener);
        unvoteCountText.setOnClickListener(clickListener);

        pollTitleView.setText(poll.title);
        pollContentView.setText(poll.content);
        senderNameView.setText(poll.senderName);

        String overviewStartText = StringFormatter.formatDateTime(activity, new Date(poll.startDatetime));
        String overviewEndText = StringFormatter.formatDateTime(activity, new Date(poll.endDatetime));

        // The period is shown only for a positive start time, so preview JSON without dates leaves
        // it blank.
        if (poll.startDatetime > 0) {
            pollPeriodView.setText(String.format("%s ~ %s", overviewStartText, overviewEndText));
        }

        ImageLoader.loadUserThumb(imageRequestManager, UrlBuilder.getThumbUrl(poll.senderPhoto), userPhotoView);

        submitLayout = ViewFinder.find(v, R.id.layout_submit);
        submitButton = (Button) ViewFinder.find(v, R.id.btn_poll_submit);
        submitButton.setOnClickListener(clickListener);

        // Preview hides the vote counts and forces read-only mode. It shows submit labelled send
        // and the stopped text. It builds items at once from the local poll, with no server
        // request.
        if (isPreview) {
            voteCountLayout.setVisibility(View.INVISIBLE);

            pollState = 3;
            submitLayout.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.action_poll_send);

            if (Logger.enabled) {
                Logger.debug("PollDetailFragment", "onCreateView - mIsPreView=TRUE");
            }

            pollDdaysView.setText(R.string.poll_stopped);

            addPollItems(poll);

        } else {

            // Without preview, the mode comes from the parcelled poll. Items are not built here
            // but by the detail response, which also recomputes the mode.
            pollState = getPollState(poll);

            if (pollState == 1) {
                submitLayout.setVisibility(View.VISIBLE);
            } else {
                submitLayout.setVisibility(View.GONE);
            }

            if (Logger.enabled) {
                Logger.debug("PollDetailFragment", "onCreateView - mPollState=" + pollState
                        + ", isVoted=" + poll.isVoted + ", state=" + poll.state);
            }
            pollDdaysView.setText(getPollStatusText(poll));

            // The detail request goes out after 300 ms and is stored in httpTask, so retry taps
            // are ignored while it runs.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    httpTask = UrlBuilder.requestPollDetail(activity, 1, poll.pollId, userId, pollHttpCallback);
                }
            }, 300);
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Logger.enabled) {
            Logger.info("PollDetailFragment", "onResume- Fragment PollDetailFragment");
        }

        // The poll id is tracked on every resume, but only when a poll with an id was loaded.
        if (poll != null && poll.pollId != null) {
            pollTracker.track(poll.pollId);
        }
    }

    @Override
    public int getInvalidId() {
        return 27;
    }
}
