/*
 * Shows the detail screen for one notice. The notice id and title come from the arguments that
 * newInstance builds, and onCreateView wires the title bar and body views, then sends the detail
 * request whose replies go to httpCallback. On success the title, sender, relative time, read
 * count, body and attachments are filled in, and an unread notice is marked read in the local
 * store and in the unread counter. On failure the app ends, the screen closes through
 * NoticeDetailCallback, or a retry snackbar appears. Attachments are downloaded through
 * DownloadManager after confirmation, and the title's more button deletes the notice on the
 * server. loadingDialog and httpTask are shared across these callbacks, and the DownloadManager
 * listener registered in onCreate is removed in onDestroy.
 */
package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.common.Session;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.HeaderNoticeDetatil;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;
import com.lorsatix.mthink.ui.view.webview.ScrollTouchView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import chat.DownloadManager;
import app.chat.ChannelManager;
import config.AppConfig;
import dialog.DialogHelper;
import dialog.LoadingDialogs;
import dialog.ErrorDialogs;
import dialog.LoadingDialog;
import api.RequestCallback;
import api.HttpTaskUtil;
import api.HttpTasks;
import api.UrlBuilder;
import logging.Logger;
import picker.OptionPicker;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.NoticeDetailResponse;
import app.response.ResponseStatus;
import app.settings.SettingsStore2;
import util.StringFormatter;

// 공지사항 상세화면
public class NoticeDetailFragment extends PageFragment {
    /**
     * Host activity captured in onCreate. Every dialog, request and singleton lookup in this class
     * uses it, so it must be set before onCreateView runs.
     */
    private Activity activity = null;

    private View titleLayout = null;
    private TextView titleText = null;
    private Button titleLeftButton = null;
    private Button titleRightButton = null;
    private TextView noticeTitleText = null;
    private TextView noticeSenderText = null;
    private TextView noticeDateText = null;
    private TextView readCountText = null;
    private SnackBar errorSnackBar = null;

    /**
     * Notice to show, read from the arguments. It is null when the key is missing, and it is used
     * for the detail request, the session's current notice and deletion.
     */
    private String noticeId = null;
    /**
     * Title shown in the title bar. Its default is the side_menu_notice string, and an empty value
     * leaves that string in place.
     */
    private String noticeTitle = null;

    /**
     * Receiver for close and delete events. It may be null, so every call site checks it first.
     */
    private NoticeDetailCallback listener;
    private Session session = null;
    /**
     * Local store used to mark this notice read after loading and deleted after a successful
     * delete request.
     */
    private ChannelManager localUserStore = null;
    /**
     * Holds the unread notice counter, which onSuccess lowers by one for an unread notice.
     */
    private AppConfig.AppSettings appSettings = AppConfig.AppSettings.getInstance();
    /**
     * User id read once when the fragment is constructed and reused for every detail request,
     * including retries.
     */
    private final String userKey = AppConfig.UserSession.getUserId();
    /**
     * Handle of the latest detail request. isHttpTaskRunning checks it so that a retry tap cannot
     * start a second request while one is in flight.
     */
    private HttpTasks.HttpTask httpTask = null;
    /**
     * Reference time set in onCreate, against which the notice timestamp is formatted as a
     * relative time.
     */
    private long startTime = 0;
    /**
     * Loading dialog shared by onStart, onSuccess and onFailure. Null means none is showing; its
     * dismiss listener resets it to null so that the next onStart can create a fresh one.
     */
    private LoadingDialog loadingDialog = null;

    private HeaderNoticeDetatil headerView;
    private ScrollTouchView scrollView;

    /**
     * The ContentStore singleton is fetched here and the result is discarded.
     */
    public NoticeDetailFragment() {
        super();
        TTTalkContent.ContentStore.getInstance();
    }



    /**
     * The bundle keys must match the keys onCreate reads. A fragment built without this factory
     * has no arguments, and onCreate would fail on them.
     */
    public static NoticeDetailFragment newInstance(String feedId, String feedTitle) {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_notice_id", feedId);
        args.putString("tttalk_fragment_notice_title", feedTitle);
        NoticeDetailFragment fragment = new NoticeDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(NoticeDetailCallback listener) {
        this.listener = listener;
	}


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Reads the arguments and prepares the shared singletons. It also records startTime, so
     * relative times count from when the screen was created, not from when the reply arrived.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (Logger.enabled)
            Logger.debug("NoticeDetailFragment", "onCreate - FeedDetailFragment create");

        noticeId = args.getString("tttalk_fragment_notice_id", null);
        noticeTitle = args.getString("tttalk_fragment_notice_title", getString(R.string.side_menu_notice));

        activity = getActivity();
        // DownloadManager is initialised with the activity before attachmentListener is
        // registered. onDestroy undoes both steps.
        DownloadManager.getInstance().init(activity);
        downloadManager.addListener(attachmentListener);
        session = Session.getInstance(activity);
        localUserStore = ChannelManager.getInstance((activity));
        startTime = System.currentTimeMillis();
    }

    /**
     * Inflates the layout, wires the title buttons and the attachment handler, and then starts the
     * detail request. The request is sent at the end so that every view the callbacks touch is
     * already bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notice_detail_fragment, container, false);

        if (Logger.enabled)
            Logger.debug("NoticeDetailFragment", "onCreateView - create view of ChattListFragment");

        titleLayout = ViewFinder.find(v, R.id.layout_title);
        titleText = (TextView) ViewFinder.find(titleLayout, R.id.title_title_text);
        titleLeftButton = (Button) ViewFinder.find(titleLayout, R.id.title_left_button);
        titleRightButton = (Button) ViewFinder.find(titleLayout, R.id.title_right_button);
        // The right title button is forced visible with the more icon, and its taps go to
        // clickListener, which opens the delete menu.
        titleRightButton.setVisibility(View.VISIBLE);
        titleRightButton.setBackgroundResource(R.drawable.btn_title_more_selector);
        titleRightButton.setOnClickListener(clickListener);
        titleLeftButton.setOnClickListener(clickListener);
		// The generic notice title is set first, so an empty noticeTitle still leaves readable
		// text.
		titleText.setText(R.string.side_menu_notice);
        if (!TextUtils.isEmpty(noticeTitle))
            titleText.setText(noticeTitle);

        errorSnackBar = (SnackBar) ViewFinder.find(v, R.id.error_snack_bar);
		noticeTitleText = (TextView) ViewFinder.find(v, R.id.notice_title_text);
		noticeSenderText = (TextView) ViewFinder.find(v, R.id.notice_sender_text);
		noticeDateText = (TextView) ViewFinder.find(v, R.id.notice_atetime_text);
		readCountText = (TextView) ViewFinder.find(v, R.id.notice_txt_read_count);
		headerView = (HeaderNoticeDetatil) ViewFinder.find(v, R.id.notice_detail_header_layout);
        scrollView = (ScrollTouchView) ViewFinder.find(v, R.id.notice_scroll_touchview);
        readCountText.setOnClickListener(clickListener);
        // The scroll view is attached to the header's content view so that scrolling the body and
        // the header is handled together.
        scrollView.attachWebView(headerView.contentView);
        headerView.setOnDetailListener(new HeaderNoticeDetatil.OnDetailListener() {
            @Override
            public void onFileClick(View view, final TTTalkContent.NoticeDetail.NoticeFile file) {
                try {
                    // When downloads are disabled, an information dialog is shown and nothing else
                    // happens.
                    if (!AppConfig.AppFeatures.isDownloadEnabled()) {
                        DialogHelper.create(activity, 4278190080L, R.string.download_disable_message, null).show();
                        return;
                    }

                    DialogHelper.create(activity, 4278190335L, R.string.feed_deatil_download_file_question, new DialogHelper.ConfirmListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Only the positive button downloads. Any button, including negative,
                            // reaches the dismiss at the end.
                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                // On API 23 and above, when the Permissions.b check returns false,
                                // a permission request is shown with a settings dialog built from
                                // the permission strings.
                                if (Build.VERSION.SDK_INT >= 23 && !Permissions.b(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    String writePermission[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    Permissions.Options options = new Permissions.Options();
                                    String content = String.format(getResources().getString(R.string.permission_content),
                                            getResources().getString(R.string.permission_external_stroage));
                                    options.setSettingsDialogTitle(getResources().getString(R.string.permission_title));
                                    options.setSettingsText(getResources().getString(R.string.settings_title));
                                    options.setSettingsDialogMessage(content);
                                    Permissions.check(activity, writePermission, null, options, new PermissionHandler() {
                                        @Override
                                        public void onGranted() {
                                        }
                                    });

                                    // The download is not started in this path, and onGranted does
                                    // nothing, so the user must tap the file again after granting
                                    // access.
                                    return;
                                }

                                try {
                                    // A file that DownloadManager already reports as downloaded is
                                    // not fetched again. Download exceptions are only logged, and
                                    // the dialog still closes.
                                    if (!downloadManager.isDownloaded(file))
                                        downloadManager.download(file);
                                } catch (Exception ex) {
                                    Logger.error("NoticeDetailFragment", "onDialogClick - Exception=" + ex.getMessage(), ex);
                                }
                            }
                            dialog.dismiss();
                        }
                    }).show();
                } catch (Exception ex) {
                    Logger.error("NoticeDetailFragment", "onClickFileAttached - Exception=" + ex.getMessage(), ex);
                }
            }
        });


		// Sends the detail request with task id 0. Its result comes back through httpCallback,
		// either as parseResponse followed by onSuccess or as onFailure.
		httpTask = UrlBuilder.requestNoticeDetail(activity, 0, userKey,
                noticeId, SettingsStore2.getInstance(activity).getMqttClientId(), httpCallback);

        return v;
	}

    /**
     * Obtained when the fragment is constructed. onCreate registers attachmentListener on it, and
     * onDestroy releases it and unregisters the listener.
     */
    private DownloadManager downloadManager = DownloadManager.getInstance();
    /**
     * Listener registered on DownloadManager. Both progress and completion events are received and
     * ignored.
     */
    private DownloadManager.DownloadListener attachmentListener = new DownloadManager.DownloadListener() {

        @Override
        public void onProgress(TTTalkContent.NoticeDetail.NoticeFile file, int percentage) {
        }

        @Override
        public void onComplete(TTTalkContent.NoticeDetail.NoticeFile file) {
        }
    };

    @Override
    public void onDestroy() {
        // Release and unregistration are wrapped so that an exception from either still lets
        // super.onDestroy run.
        try {
            downloadManager.release(getActivity());
            downloadManager.removeListener(attachmentListener);
        } catch (Exception ignore) { }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Logger.enabled)
            Logger.info("NoticeDetailFragment", "onResume- Fragment FeedDetail");
        // Records this notice as the session's current notice on every resume, but only when an id
        // is present.
        if (!TextUtils.isEmpty(noticeId))
            session.setCurrentNotice(noticeId);
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


	/**
	 * 공지 상세 조회 HTTP 응답을 처리하는 Callback
	 * - 로딩 표시, 상세 내용 표시, 오류 처리(앱 종료, 안내 후 닫기, 재시도)를 한다.
     */
	private RequestCallback httpCallback = new RequestCallback() {

        // Creates and shows the loading dialog only if none is showing, so repeated starts do not
        // stack dialogs. The dialog cannot be cancelled, so it stays until a result arrives.
        @Override
		public void onStart(int taskId, String url) {
			if (loadingDialog == null) {
                loadingDialog = LoadingDialogs.create(activity);
                loadingDialog.setContentView(R.layout.layout_loading);
                loadingDialog.setCancelable(false);
                loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
                    public void onDismiss(DialogInterface paramDialogInterface) {
                        loadingDialog = null;
					}
				});
                loadingDialog.show();
			}
		}

		@Override
		public void onSuccess(final int taskId, String url, BaseResponse response) {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            try {

                NoticeDetailResponse notice = (NoticeDetailResponse)response;
                TTTalkContent.NoticeDetail detail = notice.getDetail();

                noticeTitleText.setText(detail.title);
                noticeSenderText.setText((detail.sender));
                noticeDateText.setText(StringFormatter.formatRelativeTime(activity, detail.timestamp, startTime));
                // A read count of zero or less shows "-". For example, 0 gives the reader string
                // with "-", while 1234 gives it with StringFormatter.formatCount(1234).
                if (detail.readCount <= 0) readCountText.setText(getResources().getString(R.string.feed_deatil_reader_count, "-"));
                else readCountText.setText(getResources().getString(R.string.feed_deatil_reader_count, StringFormatter.formatCount(detail.readCount )));

                loadNoticeBody(detail);

                // The attachment list is filled only when the notice has items, so a notice
                // without attachments leaves the header list untouched.
                if (detail.hasItems()) {
                    headerView.setFileAttach(detail.getItems());
                }

                // Only an unread notice lowers the unread counter by one and is marked read
                // locally. A notice already read changes neither.
                if(!detail.read) {
                    appSettings.adjustUnreadCount(-1);
                    localUserStore.markNoticeRead(detail.noticeId);
                }
            }catch (Exception ex) {
                Logger.error("NoticeDetailFragment", "onHttpSendSuccess - Exception=" + ex.getMessage(), ex);
            }
		}

		@Override
        public void onFailure(final int taskId, int errorType, ErrorResponse error) {
            switch (error.code) {
                // 앱을 종료해야 하는 오류
                case 40106:
                    // Any button on this dialog sends the task to the back, finishes and removes
                    // it on API 21 and above, and then kills the process.
                    ErrorDialogs.show(activity, error, new DialogHelper.ConfirmListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.moveTaskToBack(true);
                            if (Build.VERSION.SDK_INT > 20) // Lollipop And over
                                activity.finishAndRemoveTask();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    break;

                case 40123:
                case 40122:
                    // 40122 and 40123 are handled exactly like 40106 and end the process after the
                    // dialog.
                    ErrorDialogs.show(activity, error, new DialogHelper.ConfirmListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.moveTaskToBack(true);
                            if (Build.VERSION.SDK_INT > 20) // Lollipop And over
                                activity.finishAndRemoveTask();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    break;

                // 안내 후 화면을 닫는 오류
                case 40047:
                    // The loading dialog is dismissed before this dialog appears. The dialog
                    // cannot be cancelled, and only its positive button asks the listener to close
                    // this fragment.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    final Dialog dialog = DialogHelper.create(activity, 4278190080L, error.message,
                            new DialogHelper.ConfirmListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        if (listener != null)
                                            listener.onClose(NoticeDetailFragment.this);
                                    }
                                }
                            });
                    dialog.setCancelable(false);
                    dialog.show();
                    break;

                default:
                    // Shows a network error snackbar with a retry action. A retry tap is ignored
                    // while a detail request is still running; otherwise, after 200 ms, the same
                    // request is sent again with the same callback.
                    showSnackBar(errorSnackBar,
                            R.string.error_network_not_available,
                            R.string.action_retry,
                            new SnackBar.OnSnackBarActionListener() {
                                @Override
                                public void onActionClick(SnackBar snackbar, int taskId) {
                                    if (isHttpTaskRunning())
                                        return;
                                    errorSnackBar.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            httpTask = UrlBuilder.requestNoticeDetail(activity, 0, userKey,
                                                    noticeId, SettingsStore2.getInstance(activity).getMqttClientId(), httpCallback);
                                        }
                                    }, 200);
                                }
                            });
                    // The failed task id is stored on the snackbar and passed back to
                    // onActionClick as its taskId.
                    errorSnackBar.setError(taskId);
                    // 실패시
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
            }
		}

        /**
         * 공지 본문을 헤더 뷰에 표시한다. HTML이 아니면 HTML로 변환한다.
         * @param notice 표시할 공지 상세
         */
        private void loadNoticeBody(TTTalkContent.NoticeDetail notice) {
            try {
                // A notice whose html flag is false has its plain message converted with
                // StringFormatter.toHtml. An html notice is passed through unchanged.
                if (!notice.html)
                    headerView.setBody(StringFormatter.toHtml(notice.message));
                else
                    headerView.setBody(notice.message);

            } catch (Exception e) {
                Logger.error("NoticeDetailFragment", "loadDataWithFeed - Exception=" + e.getMessage(), e);
                // If setting the body throws, the message is converted to HTML anyway, whatever
                // the html flag says.
                headerView.setBody(StringFormatter.toHtml(notice.message));
            }
        }

        @Override
        public BaseResponse parseResponse(int taskId, String url, String response) {
            NoticeDetailResponse res = BaseResponse.parseAs(NoticeDetailResponse.class, response);
            try {
                if (!res.isFailed()) {
                    TTTalkContent.Notice notice = res.getDetail();
                    if (notice != null && !TextUtils.isEmpty(notice.noticeId) && !notice.read) {
                        localUserStore.markNoticeRead(noticeId);
                    }
                }
            } catch (Exception ex) {
                Logger.error("NoticeDetailFragment", "onHttpSendResponse - Exception=" + ex.getMessage(), ex);
            }

            // The parsed response is returned even when it reports failure, and errors in the
            // read-marking step are only logged.
            return res;
        }
    };



	/**
	 * Handles the title bar buttons. The left button asks the listener to close the screen, and
	 * the right one opens a menu with a single delete item.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            switch (v.getId()) {

                case R.id.title_left_button: {
                    if (listener != null)
                        listener.onClose(NoticeDetailFragment.this);
                    break;
                }

                case R.id.title_right_button: {
                    OptionPicker op = new OptionPicker(activity);
                    op.addItem(new OptionPicker.OptionItem(R.string.action_delete));
                    op.setOnSelectListener(new OptionPicker.OptionSelectListener() {
						@Override
                        public void onSelected(OptionPicker op, OptionPicker.OptionItem item) {
                            if (item.titleId == R.string.action_delete) {
                                // Deletion needs a second confirmation. Only the positive button
                                // shows a loading dialog that cannot be cancelled and sends the
                                // delete request.
                                DialogHelper.create(activity, 4278190335L, R.string.message_delete_question, new DialogHelper.ConfirmListener() {
									@Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        dialog.dismiss();
                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            // 삭제처리
                                            final LoadingDialog loading = LoadingDialogs.create(activity);
                                            loading.setCancelable(false);
                                            loading.show();
                                            UrlBuilder.deleteNotice(activity, 0, noticeId, new RequestCallback() {
                                                @Override
                                                public void onStart(int taskId, String url) {}

                                                @Override
                                                public void onSuccess(int taskId, String url, BaseResponse result) {
                                                    loading.dismiss();
                                                    // When the reply is not failed, the notice is marked
                                                    // deleted locally before the listener hears about
                                                    // it. A failed reply shows a generic server error
                                                    // dialog and keeps the screen open.
                                                    if (!result.isFailed()) {
                                                        localUserStore.markNoticeDeleted(noticeId);
                                                        // 삭제전송 성공시
                                                        if (listener != null) listener.onDeleted(noticeId);
                                                    } else {
                                                        DialogHelper.create(activity, 4278190080L, R.string.error_network_server_runtime, null).show();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int taskId, int errorType, ErrorResponse error) {
                                                    // The loading dialog is always dismissed, and the
                                                    // server's message is shown. If showing it throws,
                                                    // the error is only logged.
                                                    loading.dismiss();
                                                    try {
                                                        DialogHelper.create(activity, 4278190080L, error.message, null).show();
                                                    } catch (Exception ex) {
                                                        Logger.error("NoticeDetailFragment", "onHttpSendFailure - Exception=" + ex.getMessage(), ex);
                                                    }
                                                }

                                                @Override
                                                public BaseResponse parseResponse(int taskId, String url, String response) {
                                                    // The delete reply is parsed as a plain
                                                    // ResponseStatus, since only its failure flag is
                                                    // read.
                                                    return BaseResponse.parseAs(ResponseStatus.class, response);
                                                }
                                            });
                                        }
                                    }
                                }).show();
                            }
                        }
                    });
                    // The option menu is anchored to the title layout.
                    op.show(titleLayout, 5);

                    break;
                }
            }
		}
	};

    /**
     * Reports whether the last detail request is still running and logs a warning when it is.
     * Retry taps use it to avoid sending a second request.
     */
    private boolean isHttpTaskRunning() {
        boolean running = HttpTaskUtil.isRunning(httpTask);
        if (running)
            Logger.warn("NoticeDetailFragment", "isHttpTaskRunning - HttpTask is running !!!!");
        return running;
    }

	/**
	 * Contract implemented by whoever hosts this fragment. onClose receives the fragment itself,
	 * and onDeleted receives the deleted notice id.
	 */
	public interface NoticeDetailCallback {
        // 화면을 닫을때 호출
        void onClose(NoticeDetailFragment fragment);
        // 공지 삭제시
        void onDeleted(String feedId);
	 }

    @Override
    public int getInvalidId() {
        return 26;
    }
}
