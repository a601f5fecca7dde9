/*
 * Shows a paged list of polls in two categories, running (category 0) and ended (category 1),
 * either for one group or, when no group id is passed, for the whole list. Each load goes through
 * requestPolls, which disables pull-to-refresh and hands the shared httpCallback to UrlBuilder.
 * That callback fills or extends the shared polls list, which the ParallaxRecyclerAdapter reads
 * through adapterDelegate. Push messages and the ChannelManager callbacks (onPollCreated,
 * onPollUpdated, onPollClosed) edit the same list later. The httpTask field holds the last started
 * request, and most user actions are refused while it is still running. onCreate must run before
 * onCreateView, because the view code needs the activity, the group id and the title flag it sets.
 */
package com.lorsatix.mthink.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import app.chat.BackgroundTask;
import app.chat.ChannelManager;
import config.AppConfig;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import util.StringFormatter;
import logging.Logger;
import api.HttpTaskUtil;
import api.HttpTasks;
import api.UrlBuilder;
import api.RequestCallback;
import push.PushManager;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponsePollDetail;
import app.response.ResponsePollList;
import android.animation.ObjectAnimator;

import java.util.ArrayList;

/**
 * 设投票列表Fragment<br>
 * 添加TitleBar，但默认不显示<br>
 * <br>
 */
public class PollListFragment extends PageFragment {

    /**
     * Tag for every Logger call in this class.
     */
    private static final String TAG = "PollListFragment";

    /**
     * The three request codes are 0, 1 and 2. The shared callback switches on them, and the snack
     * bar stores them as its error code so that its retry action can tell which load failed.
     */
    private static final int REQ_CODE_POLL_LIST = 0;
    private static final int REQ_CODE_POLL_REFRESH = REQ_CODE_POLL_LIST + 1;
    private static final int REQ_CODE_POLL_MORE = REQ_CODE_POLL_REFRESH + 1;

    /**
     * Serves as both the page size sent to the server and the more-pages test: a response with at
     * least 20 polls shows the load-more footer, while 13 polls hides it.
     */
    private static final int PAGE_COUNT = 20;
    
    // 0=进行中; 1=已结束;
    private int category = 0;

    /**
     * Set through setListener. While it is null, row clicks, the write button and the close button
     * do nothing.
     */
    private OnPollActionListener listener = null;

    private TTTalkActivity activity = null;
    private LayoutInflater inflater = null;
    private LinearLayoutManager layoutManager = null;

    private TextView titleView = null;
    private Button leftButton = null;
    private Button rightButton = null;
    
    // 进行中
    private TextView processTab = null;
    // 已结束
    private TextView endTab = null;

    private ViewGroup statusContainer = null;
    private View loadingView = null;

    // 写投票按钮
    private Button writePollButton = null;
    private SnackBar snackBar = null;
    private LoadState loadState = null;
    private SwipeRefreshLayout refreshLayout = null;
    private RecyclerView recyclerView = null;
    private ParallaxRecyclerAdapter<TTTalkContent.Poll> adapter = null;

    // 投票数据集合
    private ArrayList<TTTalkContent.Poll> polls = new ArrayList<TTTalkContent.Poll>();
    private PushManager pushManager = null;
    /**
     * Read once when the fragment is constructed and sent with each poll detail request made for a
     * push message.
     */
    private final String currentUserId = AppConfig.UserSession.getUserId();
    private boolean hasTitle = false;
    private String groupId = null;

    // 通过GroupId 获取圈子对象
    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
    /**
     * The fragment registers itself with this manager in onCreate and unregisters in onDestroy.
     * Its refresh() is called only when the stored count of polls not yet joined changes.
     */
    private ChannelManager pollNotifier = null;
    private RequestManager glideManager = null;

    // 保存未参与投票数量的设置
    private AppConfig.AppSettings userSettings = AppConfig.AppSettings.getInstance();
    /**
     * The last request started by requestPolls. isHttpTaskRunning checks it to refuse overlapping
     * loads, and onCreateView cancels it before reloading.
     */
    private HttpTasks.HttpTask httpTask = null;
    // Progress View
    private LoadingDialog progressDialog = null;
    /**
     * Set in onCreate and used only in a debug log line in onBindViewHolder.
     */
    private long timestampNow  = 0;



    /**
     * Shared by every requestPolls call. Replies are told apart by requestCode: codes 0 and 1
     * replace the list, and code 2 appends a page.
     */
    private RequestCallback httpCallback = new RequestCallback() {
        @Override
        public void onSuccess(int requestCode, String requestUri, BaseResponse response) {
            // A dialog exists only after a tab switch. Its dismiss listener nulls the field, so
            // this check skips plain loads and refreshes.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            boolean hasLoadMore = false;
            // The cast holds because parseResponse below always parses as ResponsePollList.
            ResponsePollList responseData = (ResponsePollList) response;

            switch (requestCode) {
                case REQ_CODE_POLL_REFRESH:
                case REQ_CODE_POLL_LIST:
                    // 移动到列表的最顶端
                    layoutManager.scrollToPosition(0);
                    // The list and refresh codes always request page 1, so the old rows are
                    // dropped rather than merged.
                    polls.clear();
                    polls.addAll(responseData.getPolls());
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    // Remove the loading view
                    statusContainer.removeView(loadingView);

                    // The same more-pages test as in the append branch: 20 or more new polls means
                    // another page is expected.
                    hasLoadMore = (responseData.getPollCount() >= PAGE_COUNT);
                    if (Logger.enabled) {
                        Logger.debug(TAG, "onHttpSendSuccess - [REQ_CODE_POLL_LIST] newItems=" + responseData.getPollCount()
                                + ", hasLoadMore=" + hasLoadMore);
                    }
                    // List中有投票信息时，更新加载更多状态
                    if (!updateEmptyState()) {
                        // When the list is empty, updateEmptyState has already shown the empty
                        // view in the footer, so the load-more visibility is left unset.
                        setLoadMoreVisible(hasLoadMore);
                    }

                    // 更新未参与的投票数量
                    final int lastPollCount = userSettings.getPollCount();
                    if (responseData.getNoJoinCount() != lastPollCount) {
                        userSettings.setPollCount(responseData.getNoJoinCount());
                        pollNotifier.refresh();
                    }
                    break;

                case REQ_CODE_POLL_MORE:
                    // Appends the page as received. No check is made against polls already in the
                    // list.
                    polls.addAll(responseData.getPolls());
                    // Ends the adapter's load-more state before the data change is announced.
                    adapter.finishLoadMore();
                    adapter.notifyDataSetChanged();
                    hasLoadMore = (responseData.getPollCount() >= PAGE_COUNT);
                    if (Logger.enabled) {
                        Logger.debug(TAG, "onHttpSendSuccess - [REQ_CODE_POLL_MORE] newItems=" + responseData.getPollCount()
                                + ", hasLoadMore=" + hasLoadMore);
                    }
                    setLoadMoreVisible(hasLoadMore);
                    break;
            }

            // 数据加载完成后，可进行刷新
            refreshLayout.setEnabled(true);
        }

        @Override
        public BaseResponse parseResponse(int requestCode, String requestUri, String content) {
            // Called for all three request codes, so every reply of this callback has the
            // ResponsePollList type.
            return BaseResponse.parseAs(ResponsePollList.class, content);
        }

        @Override
        public void onFailure(int requestCode, int statusCode, ErrorResponse errorResponse) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // 请求失败
            switch (requestCode) {
                case REQ_CODE_POLL_REFRESH:
                case REQ_CODE_POLL_LIST:
                    // Remove the loading view
                    if (isLoadingViewAttached()) {
                        statusContainer.removeView(loadingView);
                    }
                    refreshLayout.setRefreshing(false);
                    // After a failed refresh, the previous rows remain. The empty view appears
                    // only when none were loaded.
                    updateEmptyState();
                    break;
                case REQ_CODE_POLL_MORE:
                    adapter.finishLoadMore();
                    break;
            }
            // 数据加载完成后，可进行刷新
            refreshLayout.setEnabled(true);
            // Offers a retry. Its action reads the failed request code back from the snack bar
            // through getError, after setError below has stored it.
            showSnackBar(snackBar, R.string.error_network_not_available, R.string.action_retry, new SnackBar.OnSnackBarActionListener() {
                @Override
                public void onActionClick(final SnackBar snackBar, int errorCode) {
                    // A tap while another request is running is ignored. The snack bar is not
                    // reset, so the user can tap again later.
                    if (isHttpTaskRunning()) {
                        return;
                    }

                    // The retry starts 200 ms after the tap, posted on the snack bar view.
                    PollListFragment.this.snackBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A failed first load and a failed refresh are both retried as a
                            // refresh of page 1 in the current category. This way the spinner, not
                            // the removed loading view, shows progress.
                            switch (snackBar.getError()) {
                                case REQ_CODE_POLL_LIST:
                                case REQ_CODE_POLL_REFRESH:
                                    // 显示刷新进度条
                                    refreshLayout.setRefreshing(true);
                                    httpTask = requestPolls(category, REQ_CODE_POLL_REFRESH, 1);
                                    break;
                                case REQ_CODE_POLL_MORE:
                                    // 显示加载更多的进度条
                                    loadState.showLoading();
                                    // The next page is derived from how many polls are held. For
                                    // example, 40 polls give pageCurrent 2 and request page 3.
                                    // A row removed since still counts toward its page.
                                    final int pageCurrent = (polls.size() + PAGE_COUNT - 1) / PAGE_COUNT;

                                    httpTask = requestPolls(category, REQ_CODE_POLL_MORE, pageCurrent + 1);
                                    break;
                            }
                        }
                    }, 200);
                }
            });
            // Runs after showSnackBar, so the code is in place before any tap can reach the retry
            // action.
            snackBar.setError(requestCode);
        }
        @Override
        public void onCancel(int requestCode, String requestUri) {

        }
    };

    // 按ID查找投票，不存在时返回null
    private TTTalkContent.Poll findPollById(String uuid) {
        // A null or empty id returns null without scanning. Otherwise this is a linear scan that
        // returns the first poll with an equal pollId.
        if (!TextUtils.isEmpty(uuid)) {
            TTTalkContent.Poll pollFind = null;
            for (TTTalkContent.Poll poll : polls) {
                if (uuid.equals(poll.pollId)) {
                    pollFind = poll;
                    break;
                }
            }

            return pollFind;
        }

        return null;
    }

    // 写投票按钮出现与隐藏的动画
    private final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Tracks the last requested state of the write button, not the animator's progress.
     * animateWriteButton uses it to skip repeated requests.
     */
    private boolean floatingButtonHidden = false;

    /**
     * The footer is visible only while the last page reply held a full page, so loadMoreListener
     * treats visibility as the signal that more pages exist.
     */
    private boolean isLoadMoreVisible() {
        return loadState.getVisibility() == View.VISIBLE;
    }

    // 写投票按钮的出现与隐藏的动画
    private void animateWriteButton(final boolean hide) {
        // Repeated hide or show requests from consecutive scroll events return here, so a running
        // animation is not restarted.
        if (floatingButtonHidden == hide) {
            return;
        }
        floatingButtonHidden = hide;

        // When hidden, the button is moved down by the floating_button_animation_scope dimension
        // in pixels. When shown, its translationY goes back to 0, over 300 ms.
        final float scope = getResources().getDimension(R.dimen.floating_button_animation_scope);
        final ObjectAnimator animator =
                ObjectAnimator.ofFloat(this.writePollButton, "translationY", !floatingButtonHidden ? 0 : scope).setDuration(300);

        animator.setInterpolator(interpolator);
        // 显示时，需要处于可点击状态
        this.writePollButton.setClickable(!hide);
        animator.start();
    }

    private boolean hasGroupId() {
        return !TextUtils.isEmpty(this.groupId);
    }

    private boolean isHttpTaskRunning() {
        final boolean isRunning = HttpTaskUtil.isRunning(httpTask);
        if (isRunning) {
            Logger.warn(TAG, "isHttpTaskRunning - HttpTask is running !!!!");
        }
        return isRunning;
    }

    private boolean isLoadingViewAttached() {
        // A null parent means the loading view was removed from statusContainer or never added.
        return this.loadingView.getParent() != null;
    }

    /** 从圈子活动进入时 */
    public static PollListFragment newInstanceForGroup(String groupId) {
        // onCreate reads these keys. The group variant also turns the title bar on, which the
        // group colouring in onCreateView relies on.
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_group_id", groupId);
        args.putBoolean("tttalk_fragment_title_has", true);

        PollListFragment fragment = new PollListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** 从主页面进入的情况 */
    public static PollListFragment newInstance() {
        // With no group id, requestPolls uses the all-polls URL, and push messages for new polls
        // are accepted.
        Bundle args = new Bundle();
        args.putBoolean("tttalk_fragment_title_has", false);

        PollListFragment fragment = new PollListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 查询投票数据<br>
     * @param category 投票列表种类(0=进行中; 1=已结束)
     * @param requestCode REQ_CODE_POLL_LIST || REQ_CODE_POLL_REFRESH || REQ_CODE_POLL_MORE
     * @param page 加载的分页
     */
    private HttpTasks.HttpTask requestPolls(int category, int requestCode, int page) {
        // 禁止请求过程中，进行下拉刷新
        refreshLayout.setEnabled(false);

        // The group list and the general list take the same paging arguments. The caller stores
        // the returned task in httpTask.
        HttpTasks.HttpTask task = null;
        if (hasGroupId()) {
            task = UrlBuilder.getGroupPolls(activity, requestCode, this.groupId, category, page, PAGE_COUNT, httpCallback);

        } else {
            task = UrlBuilder.getPolls(activity, requestCode, category, page, PAGE_COUNT, httpCallback);
        }

        return task;
    }

    // 显示加载下一页数据的状态条
    private void setLoadMoreVisible(boolean more) {
        if (Logger.enabled) {
            Logger.debug(TAG, "setMoreLoad - more=" + more);
        }
        if (more) {
            loadState.setVisibility(View.VISIBLE);
        } else {
            loadState.setVisibility(View.GONE);
        }
    }

    private void markPollParticipated(TTTalkContent.Poll newPoll) {
        // Sets isVoted on the instance already in the list that has the same id. The incoming poll
        // object itself is not kept.
        TTTalkContent.Poll poll = findPollById(newPoll.pollId);
        if (poll != null) {
            poll.isVoted = true;
            adapter.notifyDataSetChanged();
        }
    }

    // 列表为空时显示空状态，返回true
    private boolean updateEmptyState() {
        // Returns true when the list is empty, after the footer switches to its empty state.
        // Otherwise it hides the footer, and the caller may then show it again for load-more.
        if (polls.isEmpty()) {
            loadState.showEmpty();
            return true;

        } else {
            loadState.hide();
            return false;
        }
    }

    private void showProgressDialog() {
        // Builds a new dialog on each tab switch. It cannot be cancelled by the user, so only the
        // http callback's dismiss closes it.
        progressDialog = LoadingDialogs.create(activity);
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialog = null;
            }
        });
        progressDialog.show();
    }

    // 新投票插入到列表顶部
    @Override
    public void onPollCreated(BackgroundTask.FeedListener listener, TTTalkContent.Poll poll) {

        // 在圈子活动页面，当前Fragment是否已经attach到窗口上（Add()）
        if (!isAdded()) {
            return;
        }

        // Only the running tab accepts new polls. A null poll or one with no id is ignored.
        if (this.category == 0 && poll != null && !TextUtils.isEmpty(poll.pollId)) {
            // Both branches insert the poll at position 0. Only when updateLoadMoreState returns
            // true and row 0 is fully visible is the list scrolled to the top, so the new row
            // comes into view.
            if (adapter.updateLoadMoreState()) {
                adapter.addItem(poll, 0);
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    layoutManager.scrollToPosition(0);
                }
            }

            else {
                adapter.addItem(poll, 0);
            }
        }
    }
    // 投票参与更新
    @Override
    public void onPollUpdated(BackgroundTask.FeedListener listener, TTTalkContent.Poll poll) {
        // 在圈子活动页面，当前Fragment是否已经attach到窗口上（Add()）
        if (!isAdded()) {
            return;
        }

        // A poll not in the list is ignored. Only its voted flag changes, and the row is redrawn
        // through notifyDataSetChanged.
        markPollParticipated(poll);
    }

    public int getCategory() {
        return this.category;
    }

    public void setListener(OnPollActionListener listener) {
        this.listener = listener;
    }

    // 投票结束 从List中删除
    @Override
    public void onPollClosed(BackgroundTask.FeedListener listener, TTTalkContent.Poll poll) {

        // 在圈子活动页面，当前Fragment是否已经attach到窗口上（Add()）
        if (!isAdded()) {
            return;
        }

        // Closed polls are removed only from the running tab. The ended tab is not updated until
        // it is loaded again.
        if (this.category == 0) {
            TTTalkContent.Poll pollFind = findPollById(poll.pollId);
            if (pollFind != null) {
                polls.remove(pollFind);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity.onEvent(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments must not be null, so the fragment has to be built through newInstance or
        // newInstanceForGroup.
        this.hasTitle = args.getBoolean("tttalk_fragment_title_has", false);
        this.groupId = args.getString("tttalk_fragment_group_id");

        // Remaining time in every row is measured from the bind time. This timestamp, taken in
        // onCreate, is only logged.
        this.timestampNow = System.currentTimeMillis();

        // The host activity must be a TTTalkActivity, or this cast fails.
        this.activity = (TTTalkActivity) getActivity();
        this.pushManager = PushManager.getInstance(this.activity);

        // Both listeners stay registered from here until onDestroy, so they can fire while no view
        // exists. This is why the poll callbacks check isAdded first.
        this.pushManager.addListener(mOnPushListener);
        this.glideManager = ImageLoader.withFragment(this);

        this.pollNotifier = ChannelManager.getInstance(this.activity);
        this.pollNotifier.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 取消未完成的任务
        HttpTaskUtil.cancel(httpTask);
        polls.clear();
        View view = inflater.inflate(R.layout.poll_list_fragment, container, false);
        this.inflater = inflater;
        this.layoutManager = new LinearLayoutManager(this.activity);

        Resources res = getResources();
        if (Logger.enabled) {
            Logger.debug(TAG, "onCreateView - create view of NoticeListFragment");
        }
        // 获取Title标题
        View layoutTitle = ViewFinder.find(view, R.id.layout_title);
        // 添加TitleBar，但默认不显示
        if (this.hasTitle) {
            this.titleView = (TextView)ViewFinder.find(layoutTitle, R.id.title_title_text);
            this.leftButton = (Button)ViewFinder.find(layoutTitle, R.id.title_left_button);
            this.rightButton = (Button)ViewFinder.find(layoutTitle, R.id.title_right_button);

            this.leftButton.setOnClickListener(this.clickListener);
            this.rightButton.setVisibility(View.INVISIBLE);
            this.titleView.setText(R.string.side_menu_poll);

        } else {
            layoutTitle.setVisibility(View.GONE);
        }
        this.refreshLayout = (SwipeRefreshLayout)ViewFinder.find(view, R.id.refresh_layout);
        this.refreshLayout.setOnRefreshListener(this.refreshListener);
        // 在新的列表布局中，显示状态栏的区域
        final int offset = (int) res.getDimension(R.dimen.title_bar_height);
        // Starts the refresh spinner one title-bar height above the top and ends it one height
        // below, so it is drawn clear of the title bar.
        this.refreshLayout.setProgressViewOffset(false, -offset, offset);
        // 数据加载完成后，可进行刷新
        this.refreshLayout.setEnabled(false);

        TTTalkContent.Group group = null;
        if (hasGroupId()) {
            group = this.contentStore.getGroupInfo(this.groupId);
            // group=null 在个人的投票列表中的逻辑
        }

        // A group is found only when a group id was passed and the content store knows it.
        // Otherwise the default title-bar colour is used for the spinner.
        if (group != null) {
            // 修改Title背景颜色
            // View的背景颜色<View android:background="@color/transparent"/>透明色
            // View的背景颜色<View android:background="#000000"/>非透明色
            View titleBackground = ViewFinder.find(layoutTitle, R.id.title_background);
            // Group图标颜色
            final int groupColor = AppConfig.parseColor(group.groupColor);
            titleBackground.setBackgroundColor(groupColor);
            this.leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
            this.refreshLayout.setColorSchemeColors(groupColor);

        } else {
            this.refreshLayout.setColorSchemeColors(res.getColor(R.color.title_bar_background_color));
        }
        this.endTab = (TextView)ViewFinder.find(view, R.id.poll_category_end);
        this.processTab = (TextView)ViewFinder.find(view, R.id.poll_category_process);
        this.endTab.setOnClickListener(this.clickListener);
        this.processTab.setOnClickListener(this.clickListener);
        // The running tab is marked selected, matching the initial category of 0.
        this.processTab.setSelected(true);

        this.writePollButton = (Button) ViewFinder.find(view, R.id.write_poll_button);
        this.writePollButton.setOnClickListener(this.clickListener);

        this.statusContainer = (ViewGroup)ViewFinder.find(view, R.id.container_status);

        // 加载View
        this.loadingView = inflater.inflate(R.layout.layout_loading, null);
        this.loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Becomes the adapter's load-more footer. It also shows the empty and loading states
        // through showEmpty, showLoading and hide.
        this.loadState = (LoadState)inflater.inflate(R.layout.load_state, this.recyclerView, false);
        // 设置显示文字的样式
        this.loadState.setTextColor(res.getColor(R.color.item_text_gray_color));
        //  设置文字的背影
        this.loadState.setTextBackgroudResource(R.color.color_feed_list_background);

        this.snackBar = (SnackBar)ViewFinder.find(view, R.id.error_snack_bar);
        this.recyclerView = (RecyclerView)ViewFinder.find(view, R.id.recycler_view);
        this.recyclerView.setLayoutManager(this.layoutManager);

        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.getItemAnimator().setAddDuration(300);
        // 构建新的RecyclerView Adapter
        this.adapter = new ParallaxRecyclerAdapter<>(this.recyclerView, polls);
        this.adapter.setHeaderEnabled(false);
        this.adapter.setLoadMoreView(loadState, loadMoreListener);
        this.adapter.setAdapterDelegate(adapterDelegate);
        // 添加滑动监听事件
        this.adapter.addOnScrollListener(this.scrollListener);

        // Adapter - Item Click
        this.recyclerView.setAdapter(adapter);
        this.adapter.setOnItemClickListener(itemClickListener);

        // Loading Image
        this.statusContainer.addView(loadingView);

        // 获取数据
        this.httpTask = requestPolls(this.category, REQ_CODE_POLL_LIST, 1);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreate.
        this.pushManager.removeListener(mOnPushListener);
        this.pollNotifier.removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int getInvalidId() {
        return 0x1D;
    }

    private static class PollViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set in onBindViewHolder so that a row click can reach its poll without looking up the
         * position.
         */
        public TTTalkContent.Poll poll = null;

        public ImageView photoView;
        public TextView nameView;
        public TextView titleView;
        public TextView stateView;
        public TextView contentView;
        public TextView dateView;

        public PollViewHolder(View view) {
            super(view);

            photoView = (ImageView)ViewFinder.find(view, R.id.user_photo_image);
            // 投票者名称
            nameView = (TextView) ViewFinder.find(view, R.id.poll_item_name);
            // 投票 标题
            titleView = (TextView) ViewFinder.find(view, R.id.poll_item_title);
            // 投票 内容
            contentView = (TextView) ViewFinder.find(view, R.id.poll_item_content);
            // 投票 日期
            dateView = (TextView) ViewFinder.find(view, R.id.poll_item_atetime);
            // 投票 参与状态
            stateView = (TextView) ViewFinder.find(view, R.id.poll_item_state);
        }
    }

    private PushManager.PushListener mOnPushListener = new PushManager.PushListener() {
        @Override
        public void onPushMessageArrived(TTTalkContent.Notification notification) {
            // 投票通知
            if (notification.type == TTTalkContent.Notification.TYPE_POLL_POST) {
                if (Logger.enabled) {
                    Logger.debug(TAG, "mOnPushListener.OnPushMessageArrived - [TYPE_POLL] notification");
                }

                // 非圈子中发送的投票
                if (category == 0 && TextUtils.isEmpty(groupId)) {
                    TTTalkContent.Poll poll = (TTTalkContent.Poll) notification.content;
                    if (poll != null && !TextUtils.isEmpty(poll.pollId)) {
                        // This request uses its own callback and is not stored in httpTask. So it
                        // never blocks refreshes or paging, and its code 0 never reaches the
                        // shared switch.
                        UrlBuilder.requestPollDetail(activity, 0, poll.pollId, currentUserId, new RequestCallback() {
                            @Override
                            public void onSuccess(int requestCode, String requestUri, BaseResponse response) {

                                if (!response.isFailed()) {
                                    ResponsePollDetail responseData = (ResponsePollDetail) response;
                                    TTTalkContent.Poll poll = responseData.getPoll();
                                    if (poll != null) {
                                        // The fetched poll goes in at position 0 with no check for
                                        // a row that already has the same id. A failed or
                                        // cancelled fetch is silently dropped.
                                        adapter.addItem(poll, 0);
                                    }
                                }
                            }

                            @Override
                            public BaseResponse parseResponse(int requestCode, String requestUri, String content) {
                                return BaseResponse.parseAs(ResponsePollDetail.class, content);
                            }

                            @Override
                            public void onFailure(int requestCode, int statusCode, ErrorResponse error) {

                            }

                            @Override
                            public void onCancel(int requestCode, String requestUri) {

                            }
                        });
                    }
                }
            }
        }
    };

    // 下拉刷新
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (Logger.enabled) {
                Logger.debug(TAG, "onRefresh - isRefreshing=" + refreshLayout.isRefreshing());
            }

            // 有未完成的Http请求
            if (isHttpTaskRunning()) {
                return;
            }
            // 显示刷新进度条
            refreshLayout.setRefreshing(true);
            // A refresh always reloads page 1 of the current category and replaces the list.
            httpTask = requestPolls(category, REQ_CODE_POLL_REFRESH, 1);
        }
    };

    private ParallaxRecyclerAdapter.OnLoadMoreListener loadMoreListener = new ParallaxRecyclerAdapter.OnLoadMoreListener() {
        @Override
        public boolean onLoadMore(RecyclerView parent) {
            // 有更多数据且没有未完成的Http请求
            if (isLoadMoreVisible() && !isHttpTaskRunning()) {
                // 显示加载更多的进度条
                loadState.showLoading();

                // This rounds the list size up to whole pages. With 40 polls, (40 + 19) / 20 = 2
                // and page 3 is requested. With 45 polls, (45 + 19) / 20 = 3 and page 4 is
                // requested.
                final int pageCurrent = (polls.size() + PAGE_COUNT - 1) / PAGE_COUNT;
                if (Logger.enabled) {
                    Logger.warn(TAG, "onLoadMore - [REQ_CODE_POLL_MORE] ItemCount=" + polls.size()
                            + ", PageCount=" + PAGE_COUNT + ", pageCurrent=" + pageCurrent);
                }
                httpTask = requestPolls(category, REQ_CODE_POLL_MORE, pageCurrent + 1);
                return true;

            } else {
                return false;
            }
        }
    };

    private ParallaxRecyclerAdapter.OnItemClickListener itemClickListener = new ParallaxRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder) {
            // The cast holds because onCreateView in the delegate only creates PollViewHolder
            // rows.
            PollViewHolder pollHolder = (PollViewHolder) holder;
            TTTalkContent.Poll pollItem = pollHolder.poll;

            // A row whose poll or pollId is missing is logged and not passed on.
            if (pollItem != null && pollItem.pollId != null) {
                if (listener != null) {
                    listener.onPollSelected(PollListFragment.this, groupId, pollItem);
                }

            } else {
                Logger.warn(TAG, "onItemClick - PollItem is NULL");
            }
        }
    };

    // 滚动事件的监听（滑动隐藏事件）
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // These fields keep state between scroll callbacks: the last first-visible position and
        // its top offset, plus whether a baseline has been recorded.
        private int lastFirstVisibleItem = 0;
        private int lastFirstVisibleTop = 0;
        private boolean initialized = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // 在滑动事件中加载更多
            adapter.updateLoadMoreState();

            // 处理写投票按钮的显示隐藏
            if (writePollButton.getVisibility() == View.VISIBLE) {

                // Find first visible item
                final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Find scroll position
                final View firstVisibleView = layoutManager.getChildAt(0);
                // The top edge of the first attached child in pixels. It becomes negative as that
                // row scrolls up and is 0 when there are no children.
                final int firstVisiblePosY = (firstVisibleView != null) ? firstVisibleView.getTop() : 0;

                boolean hideFloatingButton = false;
                boolean shouldFloatingButton = false;

                // 第一个可见项没有变化
                if (lastFirstVisibleItem == firstVisibleItem) {
                    // Within the same first row, moving up hides the button. For example, last top
                    // -10 and now -30 gives dt 20, so the button hides because 20 > 1. A 1 px
                    // change is ignored.
                    final int dt = (lastFirstVisibleTop - firstVisiblePosY);
                    // 上划为隐藏
                    hideFloatingButton = (firstVisiblePosY < lastFirstVisibleTop);
                    // 是否有差异
                    shouldFloatingButton = Math.abs(dt) > 1;

                } else if (firstVisibleItem > lastFirstVisibleItem) {
                    // 上划为隐藏
                    hideFloatingButton = true;
                    shouldFloatingButton = true;

                } else {
                    // 下划为显示
                    hideFloatingButton = false;
                    shouldFloatingButton = true;
                }
                
                // The first callback only records a baseline. The button can move from the second
                // callback onward.
                shouldFloatingButton = shouldFloatingButton && initialized;
                if (shouldFloatingButton) {
                    animateWriteButton(hideFloatingButton);
                }
                lastFirstVisibleItem = firstVisibleItem;
                lastFirstVisibleTop = firstVisiblePosY;
                initialized = true;
            }

        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            if (id == R.id.title_left_button) {
                if (listener != null) {
                    listener.onCloseRequested(PollListFragment.this);
                }

            } else if (id == R.id.write_poll_button) {
                if (listener != null) {
                    listener.onWritePollRequested(PollListFragment.this, groupId);
                }

            } else if (id == R.id.poll_category_end) {
                // 有未完成的Http请求
                if (isHttpTaskRunning()) {
                    return;
                }

                processTab.setSelected(false);
                endTab.setSelected(true);
                // Switching tabs blocks input with the progress dialog and reloads page 1. The tab
                // highlight changes before the reply arrives, even if the request later fails.
                category = 1;

                showProgressDialog();
                httpTask = requestPolls(category, REQ_CODE_POLL_LIST, 1);

            } else if (id == R.id.poll_category_process) {
                // 有未完成的Http请求
                if (isHttpTaskRunning()) {
                    return;
                }
                processTab.setSelected(true);
                endTab.setSelected(false);
                // Returns to the running tab with the same flow as the ended tab.
                category = 0;

                showProgressDialog();
                httpTask = requestPolls(category, REQ_CODE_POLL_LIST, 1);
            }
        }
    };

    private ParallaxRecyclerAdapter.AdapterDelegate adapterDelegate = new ParallaxRecyclerAdapter.AdapterDelegate() {
        @Override
        public int getItemCount() {
            // Reads the live size of polls, so the row count follows any edit to the shared list.
            return polls.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the inflater saved in onCreateView, so no row can be created before that method
            // has run.
            View rowView = inflater.inflate(R.layout.item_list_poll, null);
            return new PollViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final PollViewHolder holder = (PollViewHolder) viewHolder;
            final TTTalkContent.Poll poll = polls.get(position);
            holder.poll = poll;

            if (Logger.enabled) {
                Logger.debug(TAG, "onBindViewHolder - endDateTime=" + poll.endDatetime
                        + ", TIMESTAMP_NOW=" + timestampNow + ", left=" + (poll.endDatetime - timestampNow));
            }
            // 投票人名字
            holder.nameView.setText(poll.senderName);
            // 投票标题
            holder.titleView.setText(poll.title);
            // 投票内容
            holder.contentView.setText(poll.content);

            // 投票参与标识
            if (poll.isVoted) {
                holder.stateView.setVisibility(View.VISIBLE);
            } else {
                holder.stateView.setVisibility(View.GONE);
            }

            // 投票结束
            if (poll.state == 4 || poll.state == 5) {
                holder.dateView.setText(R.string.poll_stopped);
            }

            // 完了
            else if (poll.state == 3) {
                holder.dateView.setText(R.string.poll_complete);
            }

            // 投票 结果未积集
            else if (poll.state == 1) {
                holder.dateView.setText(R.string.poll_vote_pending);
            }

            // 投票进行中，显示剩余时间
            else {
                // Any state other than 1, 3, 4 or 5 is treated as still running. timeLeft is
                // negative once endDateTime is before the bind time.
                final long timeLeft = poll.endDatetime - System.currentTimeMillis();
                // 格式化时间
                String endTimeStr = StringFormatter.formatRemainingTime(activity, timeLeft);
                holder.dateView.setText(endTimeStr);
            }

            // The sender's thumbnail URL is built from senderPhoto and loaded through the Glide
            // manager created for this fragment in onCreate.
            ImageLoader.loadUserThumb(glideManager, UrlBuilder.getThumbUrl(poll.senderPhoto), holder.photoView);
        }
    };

    /**
     * Implemented by the host and set through setListener. For the general list, groupId is passed
     * as null.
     */
    public interface OnPollActionListener {
        void onPollSelected(PollListFragment fragment, String groupId, TTTalkContent.Poll poll);
        void onWritePollRequested(PollListFragment fragment, String groupId);
        void onCloseRequested(PollListFragment fragment);
    }
}
