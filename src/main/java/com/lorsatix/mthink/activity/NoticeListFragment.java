/*
 * Shows a paged, searchable list of notices for one category; the user can select notices to
 * delete, delete all or mark all as read, and title-bar buttons open settings, a QR ticket page
 * and a self-check page. loadNotices sends the search text and category path to
 * UrlBuilder.fetchNotices, and its callback then either replaces or appends to mNoticeList, which
 * the ParallaxRecyclerAdapter and its delegate draw. mHttpTask holds the latest list request, so
 * refresh, load-more and retry do nothing while it runs. mCheckedList holds the selected ids and
 * drives the animated bottom bar. Push, channel and feed events add, remove or mark notices
 * through listeners registered in onCreate and removed in onDestroy.
 */
package com.lorsatix.mthink.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import app.chat.BackgroundTask;
import app.chat.ChannelManager;
import config.AppConfig;
import dialog.DialogHelper;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import api.HttpTasks;
import api.HttpTaskUtil;
import api.UrlBuilder;
import api.RequestCallback;
import logging.Logger;
import push.PushManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.NoticeListResponse;
import app.response.ResponseStatus;
import app.response.TicketResponse;
import app.response.WebPageResponse;
import app.settings.SettingsStore2;
import util.StringFormatter;
import util.ViewUtils;
import picker.OptionPicker;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 목적  : Notice 정보를 제공하는 Fragment
 */
public class NoticeListFragment extends PageFragment {
    // Logging
    static final String TAG = "NoticeListFragment";

    // Notice
    static final int REQ_CODE_NOTICE_INIT = 0;

    /**
     * Each request code goes through fetchNotices and comes back to the callback. INIT (0) and
     * REFRESH (1) clear and refill the list, and MORE (2) appends a page. The failed code is also
     * stored in the snack bar, where the retry reads it to choose which request to send again.
     */
    static final int REQ_CODE_NOTICE_REFRESH = 1;

    static final int REQ_CODE_NOTICE_MORE = 2;

    /**
     * Stays null until setCallback is called. While it is null, item clicks only log a warning and
     * the back branch of the left title button does nothing.
     */
    private NoticeCallback mCallback = null;

    /**
     * Set in onCreate by casting getActivity(), so the hosting activity must be a TTTalkActivity.
     * It is the context for every dialog, request and web view opened here.
     */
    TTTalkActivity mActivity = null;
    private LayoutInflater mInflater = null;
    private LinearLayoutManager mLayoutManager = null;

    private View mTitleLayout = null;
    private TextView mTitleTextView = null;
    private Button mLeftMenuButton = null;
    private Button mSubLeftMenuButton = null;
    private Button mSubRightMenuButton = null;
    private Button mRightMenuButton = null;

    private ViewGroup mStatusLayout = null;
    private View mLoadingView = null;
    private SnackBar mSnackBar = null;
    private LoadState mLoadState = null;
    private SwipeRefreshLayout mSwipeLayout = null;
    private RecyclerView mRecyclerView = null;

    private View mButtonsLayout = null;
    private Button mDeleteButton = null;
    private Button mCancelButton = null;

    /**
     * Built in onCreateView around mNoticeList itself. Every change to that list must be followed
     * by a notify call on this adapter before the screen shows it.
     */
    private ParallaxRecyclerAdapter<TTTalkContent.Notice> mAdapter = null;
    /**
     * Holds the notices in display order. Whole pages of 20 arrive from the server, and the next
     * page number is derived from this list's size.
     */
    private ArrayList<TTTalkContent.Notice> mNoticeList = new ArrayList<>();
    /**
     * Holds the ids of the notices ticked in edit mode, keyed by noticeId, so check state survives
     * view recycling. Being a set, a notice ticked twice is stored once. When this set empties
     * through unticking, the bottom bar hides.
     */
    private HashSet<String> mCheckedList = new HashSet<>();
    private AppConfig.AppSettings mSession = AppConfig.AppSettings.getInstance();
    /**
     * Read from the arguments in onCreate. When it is false the title layout is hidden and the
     * title views are never looked up.
     */
    private boolean mHasTitle = false;
    /**
     * The category path sent with list, delete-all and read-all requests. onCreate uses a fixed
     * default when no category argument was given.
     */
    private String mNoticePath = null;
    private String mNoticeTitle = null;
    private PushManager mPushManager = null;
    ChannelManager mMessageManager = null;
    /**
     * The most recent list request. isHttpTaskRunning checks it so that a new refresh or load-more
     * does not start while one is still running. Explicit reloads, such as a search, cancel it
     * first.
     */
    private HttpTasks.HttpTask mHttpTask = null;
    /**
     * Taken once in onCreate and passed with each item timestamp to formatRelativeTime, so
     * relative times are measured against fragment creation, not against the moment a row is
     * drawn.
     */
    private long mCreatedTime = 0;

    private EditText mSearchEditText = null;
    /**
     * Set to true on any touch of the search box. isLoadMoreEnabled clears it when it hides the
     * keyboard, so the keyboard is hidden only once per focus.
     */
    private boolean mIsEditTextFocused = false;
    /**
     * Guards setBottomBarVisible. A show or hide call that arrives during an animation is dropped,
     * not queued.
     */
    private boolean animating = false;

    /*
     * Create Notice List Fragment With Title
     * */
    public static NoticeListFragment newInstance() {
        // The key stored here is read back in onCreate, which defaults to false when the key is
        // absent.
        Bundle bundle = new Bundle();
        bundle.putBoolean("tttalk_fragment_title_has", true);

        NoticeListFragment f = new NoticeListFragment();
        f.setArguments(bundle);

        return f;
    }

    /*
     * Create Notice List Fragment With Title, Notice Title and Notice Category
     * */
    public static NoticeListFragment newInstanceWithTitle(String title, String path) {
        // The title replaces the default title text in onCreateView when it is not empty. The path
        // becomes mNoticePath for every server call.
        Bundle bundle = new Bundle();
        bundle.putBoolean("tttalk_fragment_title_has", true);
        bundle.putString("tttalk_fragment_notice_title", title);
        bundle.putString("tttalk_fragment_notice_category", path);

        NoticeListFragment f = new NoticeListFragment();
        f.setArguments(bundle);

        return f;
    }

    /*
     * Create Notice List Fragment (also shows the title)
     * */
    public static NoticeListFragment newInstanceWithoutTitle() {
        // Stores the same single argument as newInstance, so the resulting fragment is set up the
        // same way.
        Bundle bundle = new Bundle();
        bundle.putBoolean("tttalk_fragment_title_has", true);

        NoticeListFragment f = new NoticeListFragment();
        f.setArguments(bundle);

        return f;
    }

    /**
     * @interface Notice Callback
     */
    public interface NoticeCallback {
        /**
         * Open Notice
         *
         * @param fragment fragment {@link NoticeListFragment }
         * @param item     item {@link TTTalkContent.Notice}
         * @param title    title of the notice list
         */
        void onShowNoticeContent(NoticeListFragment fragment, TTTalkContent.Notice item, String title);

        /**
         * HomeButton Click (뒤로가기)
         *
         * @param fragment fragment {@link NoticeListFragment}
         */
        void onBacktoHome(NoticeListFragment fragment);


    }

    /**
     * ---------------------------  Logic  -------------------------------
     **/

    // 공지사항 목록아이템
    private static class NoticeViewHolder extends RecyclerView.ViewHolder {
        // 공지를 보내는 사람
        public TextView mSender;
        // 공지사항 제목
        public TextView mNotice;
        // 공지사항 시간
        public TextView mTime;
        // 공지사항 첨부파일 옵션
        public TextView mAttach;
        public ImageView mAttachIcon;

        // 공지사항 선택후 삭제용
        public View mCheckLayout;
        public CheckBox mCheck;

        /**
         * Set in onBindViewHolder to the notice at that position. The item click listener reads it
         * and ignores the click while it is still null.
         */
        private TTTalkContent.Notice mItem = null;

        public NoticeViewHolder(View view) {
            super(view);

            // Looks up each row child once, so binding only sets text, visibility and check state.
            mSender = (TextView) ViewFinder.find(view, R.id.notice_sender_text);
            mNotice = (TextView) ViewFinder.find(view, R.id.notice_title_text);
            mTime = (TextView) ViewFinder.find(view, R.id.notice_atetime_text);
            mAttach = (TextView) ViewFinder.find(view, R.id.notice_attach_file_text);
            mAttachIcon = (ImageView) ViewFinder.find(view, R.id.notice_attach_file_icon);
            mCheck = (CheckBox) ViewFinder.find(view, R.id.notice_item_chk);
            mCheckLayout = ViewFinder.find(view, R.id.notice_item_chk_layout);
        }
    }

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Reached when the user pulls the list down. The swipe layout is disabled while
            // loadNotices runs and enabled again in its callback.
            if (Logger.enabled)
                Logger.debug(TAG, "onRefresh - isRefreshing=" + mSwipeLayout.isRefreshing());

            // When a request is already running the pull is ignored and the refresh spinner is
            // left as it is.
            if (isHttpTaskRunning()) return;

            // Show Refresh Bar
            mSwipeLayout.setRefreshing(true);

            // Always reloads from page 1, with the current search text still applied. On success
            // the list is cleared and refilled.
            mHttpTask = loadNotices(REQ_CODE_NOTICE_REFRESH, 1);
        }
    };

    private ParallaxRecyclerAdapter.OnLoadMoreListener mOnLoadMoreListener = new ParallaxRecyclerAdapter.OnLoadMoreListener() {
        @Override
        public boolean onLoadMore(RecyclerView recyclerView) {
            // Loads more only while the footer load state is visible, that is after a full page
            // arrived, and no request is pending.
            if (isLoadMoreVisible() && !isHttpTaskRunning()) {
                // Update LoadState View Layout
                mLoadState.showLoading();

                // Calc PageNumber
                int pageNumber = (mNoticeList.size() / 20);

                // Call HTTP
                if (Logger.enabled)
                    Logger.warn(TAG, "onLoadMore - [REQ_CODE_NOTICE_MORE] ItemCount=" + mNoticeList.size()
                            + ", PageCount=20, pageCurrent=" + pageNumber);

                // The next page is the number of full pages already held plus one. With 40 items,
                // 40 / 20 = 2, so page 3 is requested. With 45 items, integer division still gives
                // 2, so page 3 again.
                mHttpTask = loadNotices(REQ_CODE_NOTICE_MORE, pageNumber + 1);

                // Returns true when a request was started and false when the load-more was
                // skipped.
                return true;
            }

            return false;
        }
    };

    private ParallaxRecyclerAdapter.OnItemClickListener mOnItemClickEvent = new ParallaxRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder viewHolder) {
            // Every view holder this adapter creates is a NoticeViewHolder, which makes this cast
            // hold for each row.
            TTTalkContent.Notice item = ((NoticeViewHolder) viewHolder).mItem;

            if (item == null) {
                Logger.warn(TAG, "onItemClick - NoticeItem is NULL");
                return;
            }

            // Mark Selectable (Update)
            viewHolder.itemView.setSelected(true);
            // Marks the notice read in memory right away, so the next bind draws the row as read
            // without waiting for the server.
            item.read = true;

            if (mCallback != null) {
                // Passes the title currently shown, which may be a custom title given through
                // newInstanceWithTitle.
                mCallback.onShowNoticeContent(NoticeListFragment.this, item, mTitleTextView.getText().toString());
            } else {
                Logger.warn(TAG, "mOnItemClickEvent.onItemClick - [NAVER GET HERE] mCallback is NULL");
            }
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A single listener serves the title buttons, the search clear button and the bottom
            // bar buttons. The view id picks the branch, and several branches also require a
            // logged-in session.
            final int id = view.getId();

            // 페이지 이동
            if (AppConfig.UserSession.isLoggedIn() && id == R.id.title_sub_right_button) {

                // This branch is reached only for the settings title button while logged in.
                SettingsActivity.startSettings(mActivity);

            } else if (id == R.id.title_left_button) {

                // The left title button has two roles. With a logged-in user and the
                // isEnterUnivOption setting on, it opens the QR ticket page. Otherwise it goes
                // back home through mCallback.
                if (AppConfig.UserSession.isLoggedIn() && SettingsStore2.getInstance(mActivity).isEnterUnivOption()) {

                    // On API 23 and later, when Permissions.b returns false for the camera
                    // permission and the package name does not contain the given fragment,
                    // permission is requested first. Otherwise the ticket is fetched directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !Permissions.b(mActivity, "android.permission.CAMERA")
                            && !mActivity.getPackageName().contains("com.lorsatix.mthink.cu")
                    ) {

                        final String[] PRMS = {"android.permission.CAMERA"};

                        PermissionHandler listener = new PermissionHandler() {
                            @Override
                            public void onGranted() {
                                // After permission is granted, the same click is replayed on the
                                // left button. The check then passes and the flow reaches the
                                // ticket request.
                                mClickListener.onClick(mLeftMenuButton);
                            }
                        };

                        Permissions.Options options = new Permissions.Options();

                        String title = mActivity.getResources().getString(R.string.permission_title);
                        String content = mActivity.getResources().getString(R.string.permission_content);
                        String action = mActivity.getResources().getString(R.string.action_camera);
                        String settings = mActivity.getResources().getString(R.string.settings_title);

                        // The permission message resource takes the action name as a format
                        // argument, for example the camera action label.
                        content = String.format(content, action);

                        options.setSettingsDialogTitle(title);
                        options.setSettingsText(settings);
                        options.setSettingsDialogMessage(content);

                        // No rationale text is passed. The options supply only the title, message
                        // and button text of the settings dialog.
                        Permissions.check(mActivity, PRMS, null, options, listener);

                    } else {
                        // The loading dialog is created here but shown only in onStart, and it is
                        // dismissed in both onSuccess and onFailure.
                        final LoadingDialog dialog = LoadingDialogs.create(mActivity);

                        RequestCallback callback = new RequestCallback() {
                            @Override
                            public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                try {
                                    // Show Message
                                    Dialog dialogs = DialogHelper.create(mActivity, 4278190080L, error.message,
                                            new DialogHelper.ConfirmListener() {
                                                @Override
                                                public void onClick(DialogInterface dailog, int selection) {
                                                    dailog.dismiss();
                                                }
                                            });

                                    dialogs.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {

                                        }
                                    });

                                    dialogs.show();
                                } catch (Exception e) {
                                    Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onStart(int requestCode, String requestMethod) {
                                // The dialog is made non-cancelable, so the user cannot dismiss it
                                // by hand while the ticket request runs.
                                dialog.setCancelable(false);
                                dialog.show();
                            }

                            @Override
                            public void onSuccess(int requestCode, String requestMethod, BaseResponse response) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }

                                // QR Code Open
                                TicketResponse ticketResponse = (TicketResponse) response;

                                // The prefixed URL is used only to pick the query separator. url
                                // keeps just the built path, then gets the separator and a ticket
                                // parameter appended.
                                String schemeUrl = "mthinkslo://" + UrlBuilder.buildUrl("/web/conn/qr");
                                String url = schemeUrl.substring("mthinkslo://".length());

                                url += StringFormatter.getQuerySeparator(schemeUrl);
                                url += "ticket=" + ticketResponse.ticket;

                                // Opens the in-app web view on the ticket URL, using a fixed title
                                // string.
                                TTTalkWebview.open(mActivity, "전자출입등록", url);
                            }

                            @Override
                            public BaseResponse parseResponse(int requestCode, String requestMethod, String content) {
                                return BaseResponse.parseAs(TicketResponse.class, content);
                            }

                        };

                        // Only the response types used here are TicketResponse on success and
                        // ErrorResponse on failure. parseResponse ensures the cast in onSuccess
                        // holds.
                        UrlBuilder.requestTicket(mActivity, 0, callback);
                    }

                } else {
                    if (mCallback != null) {
                        // Hides the search keyboard if it is open before the host is asked to
                        // navigate back.
                        isLoadMoreEnabled();

                        mCallback.onBacktoHome(NoticeListFragment.this);
                    }
                }

            } else if (id == R.id.btn_delete_memeber) {
                // The search clear button empties the search box, cancels any pending request and
                // reloads page 1. The empty query then lists all notices again.
                mSearchEditText.setText("");
                HttpTaskUtil.cancel(mHttpTask);
                mHttpTask = loadNotices(REQ_CODE_NOTICE_INIT, 1);

            } else if (id == R.id.btn_cancel) {
                // Cancel leaves edit mode: it hides the bar, drops every selection and rebinds so
                // all check boxes clear.
                setBottomBarVisible(false);
                mCheckedList.clear();
                mAdapter.notifyDataSetChanged();

            } else if (id == R.id.btn_delete) {
                isLoadMoreEnabled();

                // Joins the checked ids with commas and no trailing comma. The set {a, b, c}
                // becomes "a,b,c" in the set's iteration order, which is not guaranteed to match
                // list order.
                StringBuilder builder = new StringBuilder();
                int totalCount = mCheckedList.size();
                int currentCount = 0;
                for (String noticeId : mCheckedList) {
                    currentCount++;
                    if (currentCount != totalCount) {
                        builder.append(noticeId);
                        builder.append(",");
                    } else {
                        builder.append(noticeId);
                    }
                }

                // With nothing checked the joined string is empty, and no confirmation dialog is
                // shown.
                if (TextUtils.isEmpty(builder.toString())) return;

                confirmDelete(builder.toString());

            } else if (id == R.id.title_right_button) {
                // The more menu offers delete-all and read-all. The selected item's title resource
                // id picks the confirmation to run.
                OptionPicker picker = new OptionPicker(mActivity);
                picker.addItem(new OptionPicker.OptionItem(R.string.action_delete_all));
                picker.addItem(new OptionPicker.OptionItem(R.string.action_read_all));
                picker.setOnSelectListener(new OptionPicker.OptionSelectListener() {
                    @Override
                    public void onSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                        int resId = item.titleId;
                        if (resId == R.string.action_delete_all) {
                            confirmDeleteAll();

                        } else if (resId == R.string.action_read_all) {
                            confirmReadAll();
                        }
                    }
                });
                picker.show(mTitleLayout, 5);
            } else if (AppConfig.UserSession.isLoggedIn() && id == R.id.title_sub_left_button) {
                // Unlike the ticket flow, this dialog is shown before the request and onStart is
                // left empty.
                final LoadingDialog dialog = LoadingDialogs.create(mActivity);
                dialog.setCancelable(false);
                dialog.show();

                RequestCallback callback = new RequestCallback() {
                    @Override
                    public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        try {
                            // Show Message
                            Dialog dialogs = DialogHelper.create(mActivity, 4278190080L, error.message,
                                    new DialogHelper.ConfirmListener() {
                                        @Override
                                        public void onClick(DialogInterface dailog, int selection) {
                                            dailog.dismiss();
                                        }
                                    });

                            dialogs.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                }
                            });

                            dialogs.show();
                        } catch (Exception e) {
                            Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                        }
                    }

                    @Override
                    public void onStart(int requestCode, String requestMethod) {

                    }

                    @Override
                    public void onSuccess(int requestCode, String requestMethod, BaseResponse response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // 자가진단 페이지 열기
                        WebPageResponse webPageResponse = (WebPageResponse) response;

                        // The server response supplies both the page title and the URL for the
                        // self-check page.
                        TTTalkWebview.open(mActivity, webPageResponse.title, webPageResponse.url);
                    }

                    @Override
                    public BaseResponse parseResponse(int requestCode, String requestMethod, String content) {
                        return BaseResponse.parseAs(WebPageResponse.class, content);
                    }
                };

                // parseResponse below turns the reply into a WebPageResponse, which the cast in
                // onSuccess relies on.
                UrlBuilder.requestWebPage(mActivity, 0, callback);
            }
        }
    };

    /**
     * Does nothing when no notices are loaded, so an empty list never sends a delete-all request.
     */
    private void confirmDeleteAll() {
        if (mNoticeList == null || mNoticeList.size() < 1) {
            return;
        }

        // Only the positive button sends the request. Any other choice just dismisses the dialog.
        DialogHelper.create(mActivity, 4278190335L
                , R.string.notice_delete_all_question, new DialogHelper.ConfirmListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selection) {
                        dialog.dismiss();

                        // 확인시 삭제
                        if (selection == Dialog.BUTTON_POSITIVE) {
                            final LoadingDialog loadingDialog = LoadingDialogs.create(mActivity);
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();

                            RequestCallback callback = new RequestCallback() {
                                @Override
                                public void onStart(int requestCode, String requestMethod) {
                                }

                                @Override
                                public void onSuccess(int requestCode, String requestMethod, BaseResponse response) {
                                    loadingDialog.dismiss();

                                    // On success the list is cleared locally and not reloaded, so
                                    // the screen empties without another fetch.
                                    if (!response.isFailed()) {
                                        mNoticeList.clear();
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        DialogHelper.create(mActivity,
                                                4278190080L,
                                                R.string.error_network_server_runtime,
                                                null).show();
                                    }
                                }

                                @Override
                                public BaseResponse parseResponse(int requestCode, String requestMethod, String content) {
                                    return BaseResponse.parseAs(ResponseStatus.class, content);
                                }

                                @Override
                                public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
                                    loadingDialog.dismiss();

                                    try {
                                        // Show Message
                                        Dialog dialog = DialogHelper.create(mActivity, 4278190080L, error.message, null);

                                        dialog.show();
                                    } catch (Exception e) {
                                        Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                                    }
                                }
                            };

                            // Deletes all notices in the current category path, not just those
                            // loaded on screen.
                            UrlBuilder.deleteAllNotices(mActivity, 0, mNoticePath, callback);
                        }
                    }
                }).show();
    }

    /**
     * Like delete-all, this is skipped when no notices are loaded.
     */
    private void confirmReadAll() {
        if (mNoticeList == null || mNoticeList.size() < 1) {
            return;
        }

        DialogHelper.create(mActivity, 4278190335L
                , R.string.notice_read_all_question, new DialogHelper.ConfirmListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selection) {
                        dialog.dismiss();

                        // 확인시 모두 읽음 처리
                        if (selection == Dialog.BUTTON_POSITIVE) {
                            final LoadingDialog loadingDialog = LoadingDialogs.create(mActivity);
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();

                            RequestCallback callback = new RequestCallback() {
                                @Override
                                public void onStart(int requestCode, String requestMethod) {
                                }

                                @Override
                                public void onSuccess(int requestCode, String requestMethod, BaseResponse response) {
                                    loadingDialog.dismiss();

                                    // After read-all the list is reloaded from page 1 instead of
                                    // flipping each item's read flag, so the server's read state
                                    // and unread count are shown.
                                    if (!response.isFailed()) {
                                        // 새로고침 한번
                                        mHttpTask = loadNotices(REQ_CODE_NOTICE_INIT, 1);

                                    } else {
                                        DialogHelper.create(mActivity,
                                                4278190080L,
                                                R.string.error_network_server_runtime,
                                                null).show();
                                    }
                                }

                                @Override
                                public BaseResponse parseResponse(int requestCode, String requestMethod, String content) {
                                    return BaseResponse.parseAs(ResponseStatus.class, content);
                                }

                                @Override
                                public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
                                    loadingDialog.dismiss();

                                    try {
                                        // Show Message
                                        Dialog dialog = DialogHelper.create(mActivity, 4278190080L, error.message, null);

                                        dialog.show();
                                    } catch (Exception e) {
                                        Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                                    }
                                }
                            };

                            // Marks read every notice in the current category path.
                            UrlBuilder.readAllNotices(mActivity, 0, mNoticePath, callback);
                        }
                    }
                }).show();
    }

    /**
     * Asks for confirmation before deleting the given notices.
     *
     * @param noticeIds comma separated notice ids
     */
    private void confirmDelete(String noticeIds) {
        // The ids go to DeleteConfirmListener, which sends the delete request only if the user
        // confirms.
        DialogHelper.create(mActivity, 4278190335L, R.string.message_delete_question,
                new DeleteConfirmListener(noticeIds)).show();
    }


    private ParallaxRecyclerAdapter.AdapterDelegate delegate = new ParallaxRecyclerAdapter.AdapterDelegate() {
        @Override
        public NoticeListFragment.NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from the notice item layout and wrapped in a NoticeViewHolder,
            // which the click and bind code cast back to.
            View view = mInflater.inflate(R.layout.item_list_notice, null);

            return new NoticeListFragment.NoticeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            NoticeListFragment.NoticeViewHolder noticeViewHolder = (NoticeListFragment.NoticeViewHolder) viewHolder;

            // Positions come straight from mNoticeList, so the header view must be kept out of
            // these positions by the adapter.
            final TTTalkContent.Notice item = mNoticeList.get(position);
            noticeViewHolder.mItem = item;
            noticeViewHolder.mSender.setText(item.sender);
            noticeViewHolder.mNotice.setText(item.title);
            // Example: a notice stamped five minutes before mCreatedTime is formatted relative to
            // that creation time, whatever the current clock shows.
            noticeViewHolder.mTime.setText(StringFormatter.formatRelativeTime(mActivity, item.timestamp, mCreatedTime));
            // The selected state is used to draw the read or unread look, so it must be set on
            // every bind, or recycled rows would keep the state of another notice.
            noticeViewHolder.itemView.setSelected(item.read); //  읽음, 안읽음 이미지 처리용

            // 첨부파일 유무
            int attachCount = item.getType();
            // The value from getType is used as the attachment count. A count of 3 shows the icon
            // and the text "3", and zero or less hides both.
            if (attachCount > 0) {
                noticeViewHolder.mAttachIcon.setVisibility(View.VISIBLE);
                noticeViewHolder.mAttach.setVisibility(View.VISIBLE);
                noticeViewHolder.mAttach.setText(Integer.toString(attachCount));
            } else {
                noticeViewHolder.mAttachIcon.setVisibility(View.GONE);
                noticeViewHolder.mAttach.setVisibility(View.GONE);
            }

            // 편집용 체크박스 여부
            noticeViewHolder.mCheck.setChecked(mCheckedList.contains(item.noticeId));
            // The check box is stored as the layout's tag so the shared click code can reach it.
            // The listener is set again on each bind so it holds this row's item.
            noticeViewHolder.mCheckLayout.setTag(noticeViewHolder.mCheck);
            noticeViewHolder.mCheckLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CheckBox checkBox = (CheckBox) v.getTag();
                    // Toggles the box by hand, because the tap lands on the surrounding layout,
                    // and then reads the new state.
                    checkBox.setChecked(!checkBox.isChecked());

                    if (checkBox.isChecked()) {
                        // The first tick opens edit mode by showing the bottom bar. Later ticks
                        // only add ids.
                        mCheckedList.add(item.noticeId);
                        if (Logger.enabled)
                            Logger.debug(TAG, "onCheckedChanged - add noticeId=" + item.noticeId);

                        if (!isBottomBarVisible()) {
                            // Show Bottom Bar
                            setBottomBarVisible(true);
                        }
                    } else {
                        mCheckedList.remove(item.noticeId);

                        if (Logger.enabled)
                            Logger.debug(TAG, "onCheckedChanged - remove noticeId=" + item.noticeId + ", size=" + mCheckedList.size());

                        // The bar hides only when the last selection is removed, so unticking one
                        // of several keeps edit mode open.
                        if (mCheckedList.isEmpty()) {

                            if (isBottomBarVisible()) {
                                // Hide Bottom Bar
                                setBottomBarVisible(false);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts only notices. The header and load-more footer are managed by the adapter.
            return mNoticeList.size();
        }
    };

    private PushManager.PushListener mOnPushListener = new PushManager.PushListener() {
        @Override
        public void onPushMessageArrived(TTTalkContent.Notification notification) {
            // 4: notice notification
            if (notification.type == TTTalkContent.Notification.TYPE_NOTICE_POST) {
                if (Logger.enabled)
                    Logger.debug(TAG, "mOnPushListener.OnPushMessageArrived - [TYPE_NOTICE] notification");

                // Only notice-post pushes are handled. Their content is cast to a Notice and
                // stamped with the arrival time.
                TTTalkContent.Notice item = (TTTalkContent.Notice) notification.content;
                item.timestamp = System.currentTimeMillis();

                // Inserts the new notice at the top. mAdapter exists only after onCreateView,
                // while this listener is registered in onCreate.
                mAdapter.addItem(item, 0);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Hands this fragment to the hosting activity once the activity is created.
        mActivity.onEvent(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Missing keys fall back to defaults: no title, a fixed category code, and the side-menu
        // notice string as the title.
        mHasTitle = arguments.getBoolean("tttalk_fragment_title_has", false);
        mNoticePath = arguments.getString("tttalk_fragment_notice_category", "G000");
        mNoticeTitle = arguments.getString("tttalk_fragment_notice_title", getString(R.string.side_menu_notice));

        // Registers with the channel manager and the push manager here. onDestroy removes both
        // registrations, so each one lasts for the fragment's whole life.
        mActivity = (TTTalkActivity) getActivity();
        mMessageManager = ChannelManager.getInstance(mActivity);
        mMessageManager.addListener(this);
        mPushManager = PushManager.getInstance(mActivity);
        mPushManager.addListener(mOnPushListener);

        // Taken once, so relative times stay stable across view re-creation.
        mCreatedTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedState) {
        // Http Request Result (Remove All)
        HttpTaskUtil.cancel(mHttpTask);
        // The view can be rebuilt while this fragment lives on. The old request is canceled and
        // the list emptied first, so results meant for the old views are dropped and the initial
        // load starts clean.
        mNoticeList.clear();

        View rootView = layoutInflater.inflate(R.layout.notice_list_fragment, parent, false);
        mInflater = layoutInflater;
        mLayoutManager = new LinearLayoutManager(mActivity);

        Resources resources = getResources();

        if (Logger.enabled) Logger.debug(TAG, "onCreateView - create view of NoticeListFragment");

        // Initialize Title
        mTitleLayout = ViewFinder.find(rootView, R.id.layout_title);

        // The title views are looked up only when a title is wanted. mTitleLayout is found in both
        // cases, because the else branch hides it and the logged-in code searches inside it.
        if (mHasTitle) {
            mTitleLayout = ViewFinder.find(rootView, R.id.layout_title);
            mTitleTextView = (TextView) ViewFinder.find(mTitleLayout, R.id.title_title_text);
            mLeftMenuButton = (Button) ViewFinder.find(mTitleLayout, R.id.title_left_button);
            mRightMenuButton = (Button) ViewFinder.find(mTitleLayout, R.id.title_right_button);
            mLeftMenuButton.setOnClickListener(mClickListener);
            mRightMenuButton.setOnClickListener(mClickListener);

            mRightMenuButton.setBackgroundResource(R.drawable.btn_title_more_selector);
            mRightMenuButton.setVisibility(View.VISIBLE);

            mTitleTextView.setText(R.string.side_menu_notice);
        } else {
            // With no title bar, the status container loses the top padding that left room for the
            // title.
            ViewFinder.find(rootView, R.id.container_status).setPadding(0, 0, 0, 0);

            // Hide Title
            mTitleLayout.setVisibility(View.GONE);
        }

        // A non-empty custom title replaces the default title text set above.
        if( !TextUtils.isEmpty(mNoticeTitle) ) mTitleTextView.setText(mNoticeTitle);


        // 로그인 사용자용 타이틀 버튼
        if (AppConfig.UserSession.isLoggedIn()) {

            // The logged-in setup shows the settings and more buttons and hides both left buttons.
            // The left buttons come back only when isEnterUnivOption is on.
            mSubRightMenuButton = (Button) ViewFinder.find(mTitleLayout, R.id.title_sub_right_button);
            mSubLeftMenuButton = (Button) ViewFinder.find(mTitleLayout, R.id.title_sub_left_button);

            mSubRightMenuButton.setVisibility(View.VISIBLE);
            mRightMenuButton.setVisibility(View.VISIBLE);
            mLeftMenuButton.setVisibility(View.GONE);
            mSubLeftMenuButton.setVisibility(View.GONE);

            mRightMenuButton.setBackgroundResource(R.drawable.btn_title_more_selector);

            mRightMenuButton.setOnClickListener(mClickListener);
            mSubRightMenuButton.setOnClickListener(mClickListener);


            // The settings button is styled as text on a transparent background rather than as an
            // icon.
            styleButton(mSubRightMenuButton, R.string.settings_title);
            mSubRightMenuButton.setBackgroundResource(android.R.color.transparent);

            // QR 코드, 자가진단 버튼 활성화
            if (SettingsStore2.getInstance(mActivity).isEnterUnivOption()) {
                // With the setting on, the left button becomes the QR button and the sub-left
                // button the self-check button. Both route to mClickListener, whose branches
                // require a login.
                mLeftMenuButton.setVisibility(View.VISIBLE);
                mSubLeftMenuButton.setVisibility(View.VISIBLE);

                mLeftMenuButton.setBackgroundResource(R.drawable.btn_title_qrcode_selector);
                mLeftMenuButton.setText(R.string.main_button_qrcode);
                mLeftMenuButton.setOnClickListener(mClickListener);

                mSubLeftMenuButton.setBackgroundResource(R.drawable.btn_title_self_check_selector);
                mSubLeftMenuButton.setOnClickListener(mClickListener);
            }
        }

        // Initialize Status Layout (Refresh Bar)
        mStatusLayout = (ViewGroup) ViewFinder.find(rootView, R.id.container_status);
        // A full-size loading view that goes into the status container before the first load. The
        // first success or failure of an INIT or REFRESH request removes it.
        mLoadingView = layoutInflater.inflate(R.layout.layout_loading, null);
        mLoadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));
        mSnackBar = (SnackBar) ViewFinder.find(rootView, R.id.error_snack_bar);

        // Set Refresh Layout
        mSwipeLayout = (SwipeRefreshLayout) ViewFinder.find(rootView, R.id.refresh_layout);
        mSwipeLayout.setOnRefreshListener(mOnRefreshListener);

        // The refresh spinner uses the title bar background color.
        mSwipeLayout.setColorSchemeColors(resources.getColor(R.color.title_bar_background_color));

        // Set Swipe To Refresh Range
        int length = (int) resources.getDimension(R.dimen.title_bar_height);
        // Places the spinner relative to the title bar height h: it starts at -h, hidden above,
        // and comes to rest at h, just under the title.
        mSwipeLayout.setProgressViewOffset(false, -length, length);

        // Top LayOut Search Edit Layout
        View topLayout = layoutInflater.inflate(R.layout.header_search, mRecyclerView, false);
        mSearchEditText = (EditText) ViewFinder.find(topLayout, R.id.edit_text_search);
        mSearchEditText.setHint(R.string.notice_serarch_hint);
        mSearchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the touch still reaches the edit text and it gains focus
                // normally.
                mIsEditTextFocused = true;
                return false;
            }
        });
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The search action first hides the keyboard through isLoadMoreEnabled.
                    isLoadMoreEnabled();

                    // A query that is blank after trimming is refused with a toast. Otherwise the
                    // pending request is canceled and page 1 is loaded, since loadNotices always
                    // sends the current search text.
                    if (!TextUtils.isEmpty(mSearchEditText.getText().toString().trim())) {
                        HttpTaskUtil.cancel(mHttpTask);
                        mHttpTask = loadNotices(REQ_CODE_NOTICE_INIT, 1);
                    } else {
                        String message = mActivity.getResources().getString(R.string.error_input_empty_search);
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }
        });

        // This header button clears the search and reloads the list through the shared click
        // listener.
        Button searchImageButton = (Button) ViewFinder.find(topLayout, R.id.btn_delete_memeber);
        searchImageButton.setOnClickListener(mClickListener);

        // LoadState
        mLoadState = (LoadState) layoutInflater.inflate(R.layout.load_state, mRecyclerView, false);
        // The load-state footer is inflated here and handed to the adapter as its load-more view.
        // Its visibility is what isLoadMoreVisible checks.
        mLoadState.setTextColor(resources.getColor(R.color.item_text_gray_color));
        mLoadState.setTextBackgroudResource(R.color.color_feed_list_background);

        // Initialize Buttons Layout
        mButtonsLayout = ViewFinder.find(rootView, R.id.layout_buttons);
        mDeleteButton = (Button) ViewFinder.find(rootView, R.id.btn_delete);
        mCancelButton = (Button) ViewFinder.find(rootView, R.id.btn_cancel);
        mDeleteButton.setOnClickListener(mClickListener);
        mCancelButton.setOnClickListener(mClickListener);
        // The delete and cancel bar starts hidden and appears only when the first notice is
        // ticked.
        mButtonsLayout.setVisibility(View.GONE);

        // Initialize Recycler View
        mRecyclerView = (RecyclerView) ViewFinder.find(rootView, R.id.recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // New rows, such as a pushed notice at the top, animate in over 300 ms.
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.getItemAnimator().setAddDuration(300L);

        // The adapter gets mNoticeList itself, so later clear, addAll and remove calls on the list
        // show up after a notify.
        mAdapter = new ParallaxRecyclerAdapter<TTTalkContent.Notice>(mRecyclerView, mNoticeList);
        mAdapter.setLoadMoreEnabled(false);
        mAdapter.setLoadMoreView(mLoadState, mOnLoadMoreListener);
        mAdapter.setAdapterDelegate(delegate);
        mAdapter.setHeaderView(topLayout);
        mRecyclerView.setAdapter(mAdapter);
        // The loading view is then added to the status container and the first page is requested
        // with REQ_CODE_NOTICE_INIT, the only load started automatically.
        mAdapter.setOnItemClickListener(mOnItemClickEvent);

        // Add View On StatusLayout
        mStatusLayout.addView(mLoadingView);

        // Load NoticeList Data
        mHttpTask = loadNotices(REQ_CODE_NOTICE_INIT, 1);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the push and channel registrations made in onCreate, so neither manager calls into
        // a destroyed fragment.
        mPushManager.removeListener(mOnPushListener);
        mMessageManager.removeListener(this);
    }

    /**
     * ---------------------------  NoticeTool Method  -------------------------------
     **/

    /**
     * Sets the callback for notice events.
     *
     * @param callback callback {@link NoticeCallback}
     */
    public void setCallback(NoticeCallback callback) {
        // Should be set before the user taps a notice or the back button, since both only log or
        // do nothing while it is null.
        mCallback = callback;
    }

    @Override
    public int getInvalidId() {
        return 25;
    }

    /**
     * ---------------------------  Data Load Get Interface(공지사항 초기 + 검색 + 최신화 )  -------------------------------
     **/
    private HttpTasks.HttpTask loadNotices(final int requestCode, final int pageNumber) {
        // Disable Refresh Layout
        mSwipeLayout.setEnabled(false);

        // The fixed page size of 20 is repeated in the has-more tests and the page arithmetic. All
        // of them must change together.
        final int REQ_PAGE_COUNT = 20;

        // Every call sends the current search text and mNoticePath. The requestCode given here
        // comes back in the callback and picks between replacing and appending.
        return UrlBuilder.fetchNotices(mActivity, requestCode, pageNumber, REQ_PAGE_COUNT, mSearchEditText.getText().toString(), mNoticePath, new RequestCallback() {
            @Override
            public void onSuccess(int requestCode, String requestMethod, BaseResponse response) {
                NoticeListResponse httpResponse = (NoticeListResponse) response;

                switch (requestCode) {
                    case REQ_CODE_NOTICE_INIT:
                    case REQ_CODE_NOTICE_REFRESH: {
                        // Clear previous list
                        mNoticeList.clear();
                        // INIT and REFRESH replace the whole list with the returned page, then
                        // hide the refresh spinner and remove the loading view.
                        mNoticeList.addAll(httpResponse.getNotices());

                        // 모든 부분 새로고침
                        mAdapter.notifyDataSetChanged();

                        // Hide Refresh Bar
                        mSwipeLayout.setRefreshing(false);

                        // Remove LoadingView
                        mStatusLayout.removeView(mLoadingView);

                        // A full page means more may exist. Receiving 20 shows the load-more
                        // footer, and receiving 13 hides it.
                        boolean hasLoadMore = (httpResponse.getNoticeCount() >= 20);

                        if (Logger.enabled) {
                            Logger.debug(TAG, "onHttpSendSuccess - [REQ_CODE_NOTICE_LIST] newItems="
                                    + httpResponse.getNoticeCount() + ", hasLoadMore=" + hasLoadMore);
                        }

                        // When the list is empty the footer stays on the empty message and its
                        // visibility is left unchanged. Otherwise the footer visibility follows
                        // hasLoadMore.
                        boolean empty = updateEmptyState();

                        if (!empty) {
                            setLoadMoreVisible(hasLoadMore);
                        }

                        break;
                    }

                    case REQ_CODE_NOTICE_MORE: {
                        // Add News List Items
                        mNoticeList.addAll(httpResponse.getNotices());

                        // Appends the page and ends the adapter's load-more state. A short final
                        // page then hides the footer, so no further loads fire.
                        mAdapter.finishLoadMore();
                        mAdapter.notifyDataSetChanged();

                        boolean hasMore = httpResponse.getNoticeCount() >= 20;

                        if (Logger.enabled) {
                            Logger.debug(TAG, "onHttpSendSuccess - [REQ_CODE_NOTICE_LIST] newItems="
                                    + httpResponse.getNoticeCount() + ", hasLoadMore=" + hasMore);
                        }

                        // Set LoadMore Layout Visibility
                        setLoadMoreVisible(hasMore);

                        break;
                    }

                    // The swipe layout turns back on here for every code, which pairs with the
                    // disable at the top of loadNotices.
                    default:
                        break;
                }

                // Enable Refresh Layout
                mSwipeLayout.setEnabled(true);
            }

            @Override
            public BaseResponse parseResponse(int requestCode, String requestMethod, String content) {
                // Parses the list and compares the server's unread count with the stored one
                // before the result is delivered.
                final NoticeListResponse httpResponse = new NoticeListResponse().parse(content);

                // Check unread count
                int temp = mSession.getNoticeCount();
                // The channels are reloaded only when the count differs, so an unchanged count
                // causes no reload.
                if (httpResponse.getUnreadCount() != temp) {
                    mSession.setNoticeCount(httpResponse.getUnreadCount());

                    mMessageManager.reloadChannels();
                }

                return httpResponse;
            }

            @Override
            public void onStart(int requestCode, String requestMethod) {
            }

            @Override
            public void onFailure(final int requestCode, int statusCode, ErrorResponse error) {
                switch (requestCode) {
                    case REQ_CODE_NOTICE_INIT:
                    case REQ_CODE_NOTICE_REFRESH: {

                        // Remove LoadingView
                        if (isLoadingAttached()) mStatusLayout.removeView(mLoadingView);

                        // Hide Refresh Bar
                        mSwipeLayout.setRefreshing(false);

                        // On an INIT or REFRESH failure the loading view is removed only if still
                        // attached, the spinner stops, and the footer shows the empty or loading
                        // state for whatever is already loaded.
                        updateEmptyState();

                        break;
                    }

                    case REQ_CODE_NOTICE_MORE: {
                        // Set LoadMore Failure Layout
                        mAdapter.finishLoadMore();
                        // A failed page load just ends the load-more state. The items already
                        // loaded stay.
                        break;
                    }

                    default:
                        break;
                }

                // Enable Refresh Layout
                mSwipeLayout.setEnabled(true);

                // Every failure shows a retry snack bar and then stores the failed request code in
                // it with setError, so the retry below knows what to repeat.
                showSnackBar(mSnackBar, R.string.error_network_not_available, R.string.action_retry, new SnackBar.OnSnackBarActionListener() {
                    @Override
                    public void onActionClick(final SnackBar snackBar, int type) {
                        // A retry tap is ignored while another list request is running.
                        if (isHttpTaskRunning()) return;

                        // The retry runs 200 ms later. It reads the stored code from the snack bar
                        // rather than the requestCode captured by this callback.
                        mSnackBar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                switch (snackBar.getError()) {
                                    case REQ_CODE_NOTICE_INIT:
                                    case REQ_CODE_NOTICE_REFRESH: {
                                        // Show Refresh Bar
                                        mSwipeLayout.setRefreshing(true);

                                        // Both INIT and REFRESH failures are retried as a REFRESH
                                        // from page 1, with the spinner shown.
                                        mHttpTask = loadNotices(REQ_CODE_NOTICE_REFRESH, 1);
                                        break;
                                    }

                                    case REQ_CODE_NOTICE_MORE: {
                                        // Set LoadMore Progress Layout
                                        mLoadState.showLoading();

                                        // Calc PageNumber
                                        int pageNumber = (mNoticeList.size() / 20);

                                        // Retry Http Request
                                        mHttpTask = loadNotices(REQ_CODE_NOTICE_MORE, pageNumber + 1);
                                        // A failed page load is retried with the same page
                                        // arithmetic as onLoadMore, so with 20 items page 2 is
                                        // requested again.
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }, 200);
                    }
                });

                // Update Status
                mSnackBar.setError(requestCode);
            }
        });
    }

    /**
     * ---------------------------  공지사항 Delete Interface (공지사항 삭제)  -------------------------------
     **/
    private class DeleteConfirmListener implements DialogHelper.ConfirmListener {
        /**
         * The comma-joined ids built by the delete button, sent as one request.
         */
        final String noticeIds;

        DeleteConfirmListener(String ids) {
            this.noticeIds = ids;
        }

        @Override
        public void onClick(DialogInterface dialog, int selection) {
            // The dialog is dismissed for any button. Only the positive button starts the request.
            dialog.dismiss();

            if (selection == Dialog.BUTTON_POSITIVE) {
                final LoadingDialog loadingDialog = LoadingDialogs.create(mActivity);
                loadingDialog.setCancelable(false);
                loadingDialog.show();

                // The loading dialog is handed to the callback, which dismisses it on success or
                // failure.
                UrlBuilder.deleteNotice(mActivity, 0, noticeIds, new DeleteRequestCallback(loadingDialog));
            }
        }

        /*
         * Callback of the delete request
         * */
        private class DeleteRequestCallback implements RequestCallback {
            /**
             * The same loading dialog shown by onClick, closed on either outcome.
             */
            final LoadingDialog dialog;

            DeleteRequestCallback(LoadingDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onStart(int requestCode, String requestMethod) {
            }

            @Override
            public void onSuccess(int requestCode, String requestMethod, BaseResponse response) {
                dialog.dismiss();

                // The server may reply without a transport error and still flag failure. Only a
                // reply that is not failed removes the checked rows locally and reloads the
                // channels, so unread counts shown elsewhere update.
                if (!response.isFailed()) {
                    // 선택되었던 공지 목록과 UI 삭제
                    deleteSelected(noticeIds);

                    // UnreadCount 가져와서 갯수 세팅하기
                    mMessageManager.reloadChannels();
                } else {
                    // A reply flagged as failed gets the generic server error dialog, and the
                    // checked rows stay.
                    DialogHelper.create(mActivity, 4278190080L, R.string.error_network_server_runtime, null).show();
                }
            }

            @Override
            public BaseResponse parseResponse(int requestCode, String requestMethod, String content) {
                return BaseResponse.parseAs(ResponseStatus.class, content);
            }

            @Override
            public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
                dialog.dismiss();

                try {
                    // Show Message
                    Dialog d = DialogHelper.create(mActivity, 4278190080L, error.message, null);

                    d.show();
                } catch (Exception e) {
                    Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * ---------------------------  Setter Method  -------------------------------
     **/
    /**
     * Shows or hides the load more view.
     *
     * @param more more use Condition
     */
    private void setLoadMoreVisible(boolean more) {
        if (Logger.enabled) Logger.debug(TAG, "setMoreLoad - more=" + more);

        // The footer's visibility is the flag that onLoadMore reads through isLoadMoreVisible, so
        // hiding it stops further page loads.
        if (more)
            mLoadState.setVisibility(View.VISIBLE);
        else mLoadState.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the bottom delete bar with an animation.
     *
     * @param visible visible param
     */
    private void setBottomBarVisible(final boolean visible) {
        // The bar slides through a distance equal to its own height, read from resources on every
        // call.
        final Resources resources = getResources();

        final float height = resources.getDimension(R.dimen.bottom_bar_height);

        // Calls made during a running animation are dropped. A hide requested while the show
        // animation runs leaves the bar visible.
        if (animating) return;

        animating = true;
        if (visible) {
            // Showing starts half transparent and pushed down by its height, then animates to full
            // alpha and a translation of 1 pixel over 300 ms.
            ViewCompat.setAlpha(mButtonsLayout, 0.5f);
            ViewCompat.setTranslationY(mButtonsLayout, height);

            // The bar becomes VISIBLE in onAnimationStart, so it does not appear before it is
            // placed off-screen.
            ViewCompat.animate(mButtonsLayout).alpha(1.f).translationY(1.f)
                    .setDuration(300)
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                            mButtonsLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            // Clearing the flag at the end or on cancel allows the next toggle to
                            // run.
                            animating = false;
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                            animating = false;
                        }

                    }).start();

        } else {
            ViewCompat.animate(mButtonsLayout)
                    .translationY(height)
                    .alpha(0.5f)
                    .setDuration(300)
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            animating = false;

                            // GONE is set only after the slide-out ends, so isBottomBarVisible
                            // stays true during the hide animation.
                            mButtonsLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                            // A canceled hide releases the guard but leaves the bar's visibility
                            // unchanged.
                            animating = false;
                        }

                    }).start();
        }
    }

    /**
     * ---------------------------  Few Lines Method  -------------------------------
     **/

    /**
     * Shows the empty state when the list has no items.
     *
     * @return true if the list is empty
     */
    private boolean updateEmptyState() {
        // The footer is reused for both messages. Empty shows the empty text and returns true, and
        // the caller then leaves its visibility unchanged.
        if (mNoticeList.isEmpty()) {
            mLoadState.showEmpty();

            return true;
        } else {
            // A non-empty list puts the footer back into its loading look, ready for the next
            // page.
            mLoadState.showLoading();
        }

        return false;
    }

    /**
     * Finds a notice in the list by its id.
     *
     * @param id id param
     * @return the notice, or null if not found
     */
    private TTTalkContent.Notice findNotice(String id) {
        // A linear search by noticeId that returns the first match. id must be non-null because
        // equals is called on it.
        for (TTTalkContent.Notice item : mNoticeList) {
            if (id.equals(item.noticeId)) {
                return item;
            }
        }

        return null;
    }

    private boolean isLoadMoreVisible() {
        // The footer's visibility serves as the "more pages exist" flag set by setLoadMoreVisible.
        return mLoadState.getVisibility() == View.VISIBLE;
    }

    private boolean isHttpTaskRunning() {
        // Asks HttpTaskUtil about the last stored request and logs a warning each time it is still
        // running.
        boolean retValue = HttpTaskUtil.isRunning(mHttpTask);

        if (retValue) {
            Logger.warn(TAG, "isHttpTaskRunning - HttpTask is running !!!!");
        }

        return retValue;
    }

    private boolean isLoadingAttached() {
        // The loading view counts as attached while it still has a parent. The failure path checks
        // this before removing it.
        return (mLoadingView.getParent() != null);
    }

    private boolean isBottomBarVisible() {
        // Reads the bar's visibility, which changes only at the start of a show or the end of a
        // hide.
        return (mButtonsLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Leaves the edit mode if the bottom bar is visible.
     *
     * @return false if the edit mode was closed
     */
    @Override
    public boolean isRefreshEnabled() {
        // When edit mode is open, this call closes it, clears the selections and rebinds the rows.
        if (isBottomBarVisible()) {
            // Hide Bottom Bar
            setBottomBarVisible(false);
            mCheckedList.clear();
            mAdapter.notifyDataSetChanged();

            // Returns false after closing edit mode and true when edit mode was already closed.
            return false;
        }

        return true;
    }

    /**
     * Hides the search keyboard if it was opened.
     *
     * @return true if the keyboard was hidden
     */
    @Override
    public boolean isLoadMoreEnabled() {
        // Acts only while attached and after the search box was touched. The keyboard is hidden
        // and the flag reset, so repeated calls return false.
        if (isAdded() && mIsEditTextFocused) {
            ViewUtils.hideKeyboard(mActivity, mSearchEditText);
            mIsEditTextFocused = false;

            return true;
        }

        return false;
    }

    /*
     * Removes the checked notices from the list.
     * */
    final void deleteSelected(String noticeList) {
        // Does nothing when the fragment is detached or the list is empty.
        if (!isAdded()) return;

        // 아무 것도 없을 때 삭제 클릭 할시 예외처리
        if( mNoticeList.size() < 1 ) return;

        // Each checked id is looked up. Ids no longer in the list are skipped.
        for (String noticeId : mCheckedList) {
            TTTalkContent.Notice item = findNotice(noticeId);
            if (item == null) continue;
            // An unread notice that is removed lowers the stored unread count by one, so deleting
            // two unread notices and one read notice subtracts 2.
            if (!item.read) mSession.adjustUnreadCount(-1);
            mAdapter.removeItem(item);
        }

        // Closes edit mode and clears the selections once every matching row has been removed.
        setBottomBarVisible(false);
        mCheckedList.clear();

        // Refresh all data
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A full rebind runs 500 ms later, after the adapter's remove animations.
                mAdapter.notifyDataSetChanged();
            }
        }, 500);
    }

    /**
     * Removes a deleted notice from the list.
     *
     * @param event event {@link BackgroundTask.FeedListener }
     * @param feeId id of the deleted notice
     */
    @Override
    public void onTopicChanged(BackgroundTask.FeedListener event, String feeId) {
        // Ignored while detached or while the list is empty.
        if (!isAdded()) return;

        if (mNoticeList.size() < 1) {
            return;
        }

        // Removes only the first notice whose id matches and stops there.
        for (int i = 0; i < mNoticeList.size(); i++) {
            TTTalkContent.Notice item = mNoticeList.get(i);

            if (item.noticeId.equals(feeId)) {
                mNoticeList.remove(i);

                mAdapter.notifyDataSetChanged();

                if (Logger.enabled) Logger.debug(TAG, "onNoticeDeleted - item=" + item.toString());

                break;
            }
        }

        // Edit mode is closed after the removal, even when the removed notice was not selected.
        if (isBottomBarVisible()) {
            setBottomBarVisible(false);
            mCheckedList.clear();
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Marks the notice with the given id as read.
     */
    @Override
    public void onNameChanged(BackgroundTask.FeedListener event, String feedId) {

        // The matching notices are marked read only when logged in. The adapter rebinds even when
        // nothing matched.
        if (mNoticeList != null && AppConfig.UserSession.isLoggedIn()) {
            for (int i = 0; i < mNoticeList.size(); i++) {
                TTTalkContent.Notice item = mNoticeList.get(i);

                if (item.noticeId.equals(feedId)) {
                    item.read = true;
                }
            }

            mAdapter.notifyDataSetChanged();
        }

        // The superclass handler runs in every case, including when nothing here ran.
        super.onNameChanged(event, feedId);
    }


}
