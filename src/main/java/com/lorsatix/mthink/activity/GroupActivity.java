/*
 * Hosts the group screens (group list, group detail, group menu, member picker, post list and
 * group info) as a stack of fragments inside one activity, managed by a PaneManager. The static
 * start methods put a launch-type extra on the Intent, and onCreate reads it to choose which
 * fragments to push first. Fragment listeners push further pages or start other activities, and
 * back requests from fragments all go through onBackPressed. Group info (when real names are off)
 * and group settings first load the group through ChannelManager. They record the request in
 * pendingAction, and loadListener opens it through openPendingPage once the load finishes.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneManager;
import com.lorsatix.mthink.ui.PaneManager;

import app.chat.ActivityStack;
import app.chat.ChannelManager;
import config.AppConfig;
import dialog.DialogHelper;
import dialog.ErrorDialogs;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import logging.Logger;
import app.response.ErrorResponse;
import app.settings.SettingsStore2;

import java.util.ArrayList;

/**
 * 그룹 관련.
 * - 그룹 목록
 * - 그룹
 */
public class GroupActivity extends TTTalkActivity {
    /**
     * Intent extra key for the launch type. The start methods write 0, 9 or 10 under it, and
     * onCreate switches on those values.
     */
    private static String launchExtraKey = "group_launch_group";
    /**
     * Value for pendingAction that makes openPendingPage start group settings.
     */
    private static int settingsMode = 10;
    /**
     * Value for pendingAction that makes openPendingPage push the group info page.
     */
    private static int detailMode = 20;

    private PaneManager pageStack = null;
    private ChannelManager groupLoader = null;
    private Context context = null;
    private String currentGroupId = null;
    /**
     * Holds settingsMode or detailMode until a group load finishes. It starts at 0, which matches
     * neither branch in openPendingPage.
     */
    private int pendingAction = 0;
    /**
     * True once a group load has succeeded and not been reset since. Info and settings requests
     * then open at once without reloading.
     */
    private boolean loadingFlag = false;
    private LoadingDialog loadingDialog = null;

    /**
     * Pops pages until only the bottom one is left. The loop count is the size taken before any
     * pop, and each pass does nothing once isSinglePage is true. For example, with 3 pages there
     * are two pops and the third pass is skipped.
     */
    private void popAllPages() {
        int pageCount = pageStack.size();
        for (int ii = 0; ii < pageCount; ++ii) {
            if (pageStack.isSinglePage() == false) {
                TalkFragment topPage = pageStack.topPage();
                // Pages reporting id 0 are popped with the default transition, and any other page
                // is popped with zero animation resources.
                if (topPage.getInvalidId() == 0) {
                    pageStack.popDefault();
                } else {
                    pageStack.popTop(0, 0);
                }
            }
        }
    }

    /**
     * Keeps the soft keyboard hidden (SOFT_INPUT_STATE_ALWAYS_HIDDEN | SOFT_INPUT_ADJUST_NOTHING).
     */
    private void setAdjustResize() {
        getWindow().setSoftInputMode(51);
    }

    /**
     * 그룹 정보로 시작.
     * @param activity Parent activity.
     * @param groupId  Group id.
     */
    public static void startWithGroupId(Activity activity, String groupId) {
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing GroupActivity in the task be reused, with any
        // activities above it cleared. The launch type 0 makes onCreate open the group detail page
        // for groupId.
        Intent intent = new Intent(activity, GroupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(launchExtraKey, 0);
        intent.putExtra("tttalk_fragment_group_id", groupId);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    /**
     * 그룹 유형으로 시작.
     * @param activity  Parent activity.
     * @param groupType Group type.
     */
    public static void startWithGroupType(Activity activity, int groupType) {
        Intent intent = new Intent(activity, GroupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Launch type 9 makes onCreate show the group list filtered by groupType.
        intent.putExtra(launchExtraKey, 9);
        intent.putExtra("tttalk_fragment_group_type", groupType);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    /**
     * 기본 설정으로 시작.
     * @param activity Parent activity.
     */
    public static void startDefault(Activity activity) {
        Intent intent = new Intent(activity, GroupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Launch type 10 makes onCreate push the group list with type 20 and then the group menu
        // on top of it.
        intent.putExtra(launchExtraKey, 10);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    /**
     * Runs the action stored in pendingAction for currentGroupId, so both must be set before
     * calling. It is called directly when loadingFlag is already true, or from loadListener after
     * a load.
     */
    private void openPendingPage() {
        if (pendingAction == detailMode) {
            // 그룹 정보
            GroupInfoFragment groupInfo = GroupInfoFragment.newGroupInstance(currentGroupId);
            // Closing the info page goes through onBackPressed, so it is popped like any other
            // page.
            groupInfo.setCloseListener(new GroupInfoFragment.GroupInfoListener() {
                @Override
                public void onClose(GroupInfoFragment infoFragment) {
                    onBackPressed();
                }
            });
            pageStack.pushPage(groupInfo, R.anim.slide_from_bottom, R.anim.hold);
        } else if (pendingAction == settingsMode) {
            // 설정 관련
            SettingsActivity.startGroupSettings(GroupActivity.this, currentGroupId);
        }
    }

    /*============================================================================================*/
    /*** Override(Implement) methods */
    /*============================================================================================*/

    @Override
    public void onPreload() {
        // Closes the whole activity with the reverse of the slide used by the start methods. Back
        // on the last page and a closed group both lead here.
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected int getLayoutId() {
        // pageStack is created here, not in onCreate. onCreate calls pageStack.bindViews right
        // after super.onCreate, so this method must have run by then.
        pageStack = new OnePaneManager(this);
        return pageStack.getLayoutId();
    }

    @Override
    public int getInvalidId() {
        return 30;
    }

    /*============================================================================================*/
    /*** Public methods */
    /*============================================================================================*/

    public String getCurrentGroupId() {
        // A top page reporting id 0 is taken to be the group detail page and cast to it. Any other
        // page, or a top page not yet added, gives null.
        TalkFragment topPage = pageStack.topPage();

        if (topPage != null && topPage.isAdded() && topPage.getInvalidId() == 0) {
            GroupDetailFragment groupDetail = (GroupDetailFragment)topPage;
            return groupDetail.getGroupId();
        } else {
            return null;
        }
    }

    @Override
    public void onBackPressed() {

        TalkFragment topPage = pageStack.topPage();
        // Leaving any page other than those reporting 7 or 16 clears loadingFlag. The next info or
        // settings request then loads the group again.
        if (topPage.getInvalidId() != 7 && topPage.getInvalidId() != 16) {
            loadingFlag = false;
        }

        // Back is ignored entirely while the top page has refresh disabled.
        if (topPage.isRefreshEnabled()) {
            // On the last page the activity is closed through onPreload instead of popping, which
            // would leave an empty stack.
            if (pageStack.isSinglePage()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPreload();
                    }
                });
            } else {
                setAdjustResize();
                // Unless the page is at position 2, a page with load-more enabled is popped via a
                // post to the main handler. The pop then runs after the work already queued
                // instead of inside this call.
                if (topPage.isLoadMoreEnabled() && topPage.getPosition() != 2) {
                    TTTalkApplication.MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pageStack.popDefault();
                        }
                    });
                } else {
                    pageStack.popDefault();
                }
            }
        }
    }

    /*============================================================================================*/
    /*** Override(Implement) methods */
    /*============================================================================================*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading dialog is made non-cancelable, so it stays up until loadListener dismisses
        // it on success or failure.
        loadingDialog = LoadingDialogs.create(this);
        loadingDialog.setCancelable(false);
        context = this;
        groupLoader = ChannelManager.getInstance(this);
        groupLoader.setLoadListener(loadListener);
        setAdjustResize();

        // Views are bound only after super.onCreate, which sets the layout id supplied by
        // getLayoutId.
        pageStack.bindViews();

        Intent intent = getIntent();
        // A missing launch extra defaults to 9, the list by group type. A missing group type in
        // that branch defaults to 10.
        int launchType = intent.getIntExtra(launchExtraKey, 9);

        if (launchType == 0) {
            // 목록 -> 그룹
            currentGroupId = intent.getStringExtra("tttalk_fragment_group_id");
            GroupDetailFragment groupDetail = GroupDetailFragment.newInstance(currentGroupId);
            groupDetail.setListener(detailListener);
            pageStack.pushPage(groupDetail, 0, 0);
        } else if (launchType == 9) {
            // 그룹 유형별 목록
            int groupType = intent.getIntExtra("tttalk_fragment_group_type", 10);
            GroupBrowserFragment groupList = GroupBrowserFragment.newInstance(groupType);
            groupList.setListener(listListener);
            pageStack.pushPage(groupList, 0, 0);
        } else if (launchType == 10) {
            // 그룹목록 + 그룹 메뉴
            GroupBrowserFragment groupList = GroupBrowserFragment.newInstance(20);
            groupList.setListener(listListener);
            pageStack.pushPage(groupList, 0, 0);
            // The menu is pushed after the list, so it shows first and back returns to the list.
            GroupMenuFragment groupMenu = GroupMenuFragment.newInstance();
            groupMenu.setListener(menuListener);
            pageStack.pushPage(groupMenu, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the load listener so ChannelManager does not keep calling into this finished
        // activity.
        if (groupLoader != null && loadListener != null) {
            groupLoader.removeLoadListener(loadListener);
        }
        // Dismisses a still-visible loading dialog before the activity's window is destroyed.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /*============================================================================================*/
    /*** Listeners */
    /*============================================================================================*/

    /**
     * 그룹 목록 Listener.
     */
    private GroupBrowserFragment.GroupListListener listListener = new GroupBrowserFragment.GroupListListener() {
        @Override
        public void onAddGroup(GroupBrowserFragment groupListFragment) {
            // 그룹 메뉴
            GroupMenuFragment groupMenu = GroupMenuFragment.newInstance();
            groupMenu.setListener(menuListener);
            pageStack.pushPage(groupMenu, R.anim.slide_from_bottom, R.anim.hold);
        }

        @Override
        public void onGroupClick(GroupBrowserFragment groupListFragment, String groupId) {
            // 그룹
            GroupDetailFragment groupDetail = GroupDetailFragment.newInstance(groupId);
            groupDetail.setListener(detailListener);
            pageStack.pushPage(groupDetail, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onBack(GroupBrowserFragment groupListFragment) {
            onBackPressed();
        }
    };

    /**
     * 그룹 Listener.
     */
    private GroupDetailFragment.GroupDetailListener detailListener = new GroupDetailFragment.GroupDetailListener() {
        @Override
        public void onShowGroupInfo(GroupDetailFragment groupDetailFragment, String groupId) {
            // 그룹 정보 보기
            if (AppConfig.AppFeatures.isShowRealName()) {
                GroupInfoFragment groupInfo = GroupInfoFragment.newGroupInstance(groupId);
                groupInfo.setCloseListener(new GroupInfoFragment.GroupInfoListener() {
                    @Override
                    public void onClose(GroupInfoFragment infoFragment) {
                        onBackPressed();
                    }
                });
                pageStack.pushPage(groupInfo, R.anim.slide_from_bottom, R.anim.hold);
            } else {
                currentGroupId = groupId;
                pendingAction = detailMode;
                // When loadingFlag is still true from an earlier successful load, the page opens
                // immediately without showing the loading dialog.
                if (loadingFlag) {
                    openPendingPage();
                } else {
                    loadingFlag = true;
                    loadingDialog.show();
                    // The listener is registered again before each load, because onCreate's
                    // registration may have been removed. loadGroup then runs even if groupLoader
                    // is null.
                    if (groupLoader != null) {
                        groupLoader.setLoadListener(loadListener);
                    }
                    groupLoader.loadGroup(groupId);
                }
            }
        }

        @Override
        public void onFeedClicked(GroupDetailFragment groupDetail, String groupId, TTTalkContent.CalendarEvent feed) {
            // 피드(댓글보기)
            FeedDetailActivity.startInGroup(GroupActivity.this, groupId, feed.feedType, feed.feedId);
        }

        @Override
        public void onChatClicked(GroupDetailFragment groupDetail, String groupId) {
            // 채팅
            ChattActivity.startChat(GroupActivity.this, groupId);
        }

        @Override
        public void onClose(GroupDetailFragment groupDetail) {
            // 그룹 닫기
            onBackPressed();
        }

        @Override
        public void onGroupEvent(GroupDetailFragment groupDetailFragment) {
        }

        @Override
        public void onShowPosts(GroupDetailFragment groupDetail, String groupId) {
            // 게시판
            PostListFragment postList = PostListFragment.newInstance(groupId);
            // Post callbacks start feed detail with type 0 or the compose screen with the chosen
            // time. Closing the post list pops it through onBackPressed.
            postList.setListener(new PostListFragment.PostListListener() {
                @Override
                public void onEventClicked(PostListFragment postListFragment, PostListFragment.EventItem post) {
                    FeedDetailActivity.startFeed(GroupActivity.this, 0, post.feedId);
                }

                @Override
                public void onComposeClicked(PostListFragment postListFragment, String groupId, long time) {
                    FeedComposeActivity.startComposeWithTime(GroupActivity.this, groupId, time);
                }

                @Override
                public void onClose(PostListFragment postListFragment) {
                    onBackPressed();
                }

            });
            pageStack.pushPage(postList, R.anim.slide_from_bottom, R.anim.hold);
        }

        @Override
        public void onComposeFeed(GroupDetailFragment groupDetail, String groupId) {
            // 피드 작성
            FeedComposeActivity.startCompose(GroupActivity.this, groupId);
        }

        @Override
        public void onComposePoll(GroupDetailFragment groupDetail, String groupId) {
            // 투표 작성
            PollActivity.launchForGroup(GroupActivity.this, groupId);
        }

        @Override
        public void onGroupClosed(GroupDetailFragment groupDetailFragment, String groupId) {
            try {
                // The count comes from ActivityStack for this group id. With 0, the pages close at
                // once. Otherwise the close is posted with a 500 ms delay. Either way, a single
                // page closes the activity, and more pages are popped down to the bottom one.
                int groupBackCount = ActivityStack.getInstance().getCountOf(groupId);
                if (groupBackCount == 0) {
                    if (pageStack.isSinglePage()) {
                        onPreload();
                    } else {
                        popAllPages();
                    }
                } else {
                    TTTalkApplication.MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pageStack.isSinglePage()) {
                                onPreload();
                            } else {
                                popAllPages();
                            }
                        }
                    }, 500L);
                }
            } catch (Exception e) {
                Logger.error("GroupActivity", "onGroupClosed - Exception=" + e.getMessage(), e);
            }
        }

        @Override
        public void onCommentFeed(GroupDetailFragment groupDetailFragment, String groupId, TTTalkContent.CalendarEvent feed) {
            // 댓글 달기
            FeedDetailCommentActivity.startComment(GroupActivity.this, groupId, feed.feedType, feed.feedId);
        }

        // Works like onShowGroupInfo's load path, but the pending action is settings. A successful
        // load therefore starts SettingsActivity instead of pushing a page.
        @Override
        public void onGroupSettings(GroupDetailFragment groupDetail, String groupId) {
            // 그룹 설정
            currentGroupId = groupId;
            pendingAction = settingsMode;
            if (loadingFlag) {
                openPendingPage();
            } else {
                if (groupLoader != null) {
                    groupLoader.setLoadListener(loadListener);
                }
                loadingFlag = true;
                loadingDialog.show();
                groupLoader.loadGroup(groupId);
            }
        }

        @Override
        public void onHashTagClicked(GroupDetailFragment groupDetailFragment, String groupId) {
            // HashTag 게시판
            FeedHashTagActivity.startWithHashtag(GroupActivity.this, groupId);
        }
    };

    /**
     * 그룹 메뉴 Listener.
     */
    private GroupMenuFragment.GroupMenuListener menuListener = new GroupMenuFragment.GroupMenuListener() {
        @Override
        public void onClose(GroupMenuFragment groupMenuFragment) {
            onBackPressed(); // 그룹 메뉴 닫기
        }

        @Override
        public void onGroupChanged(GroupMenuFragment groupMenuFragment, TTTalkContent.Group group) {
            onBackPressed(); // 그룹 메뉴 닫기
        }

        @Override
        public void onMembersRequested(final GroupMenuFragment menu, ArrayList<String> added) {
            // 멤버 추가
            final MemberPickerFragment memberPicker = MemberPickerFragment.newInstanceWithAdded(added);
            // The picker takes its mode from the menu page's id.
            memberPicker.setMode(menu.getInvalidId());
            memberPicker.setListener(new MemberPickerFragment.MemberPickerListener() {
                @Override
                public void onMembersSelected(MemberPickerFragment memberPickerFragment, ArrayList<TTTalkContent.ContactInfo> memberList) {
                    // Only a non-empty selection is handed to the menu. The picker is closed
                    // through onBackPressed in both cases.
                    if (memberList.isEmpty() == false) {
                        menu.addMembers(memberList);
                    }
                    onBackPressed();
                }

                @Override
                public void onClose(MemberPickerFragment memberPickerFragment) {
                    onBackPressed();
                }
            });
            pageStack.pushPage(memberPicker, R.anim.slide_from_bottom, R.anim.hold);
        }
    };

    /**
     * Receives the result of loadGroup and finishes whatever pendingAction asked for.
     */
    private ChannelManager.LoadListener loadListener = new ChannelManager.LoadListener() {
        @Override
        public void onLoaded(int unCacheMemberCount) {
            loadingDialog.dismiss();
            // A count of 0 clears loadingFlag and shows only an error dialog, so the pending page
            // never opens. For example, after a settings tap, a count of 5 sets loadingFlag and
            // starts SettingsActivity for currentGroupId.
            if (unCacheMemberCount == 0) {
                loadingFlag = false;
                Dialog dialog = DialogHelper.create(
                        context, 4278190080L, R.string.error_empty_group_user_cache,
                        new DialogHelper.ConfirmListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                dialogInterface.dismiss();
                            }
                        }
                );
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
            } else {
                loadingFlag = true;
                openPendingPage();
            }
        }

        @Override
        public void onLoadFailed(ErrorResponse errorResponse) {
            loadingDialog.dismiss();
            // Clears loadingFlag in every failure branch, so the next request loads again even
            // when the page still opens below.
            loadingFlag = false;
            SettingsStore2 settings = SettingsStore2.getInstance(context);
            // For error code 40106, the error dialog's confirm button finishes the activity.
            if (errorResponse.code == 40106) {
                ErrorDialogs.show(context, errorResponse, new DialogHelper.ConfirmListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else if (settings.getLastCacheTimeFor(currentGroupId).equals("19700101000000")) {
                String message = errorResponse.message;
                if (TextUtils.isEmpty(message)) {
                    message = getResources().getString(R.string.error_empty_user_cache);
                }
                Dialog dialog = DialogHelper.create(
                        context, 4278190080L, message,
                        new DialogHelper.ConfirmListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                dialogInterface.dismiss();
                            }
                        }
                );
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
            } else {
                // Any other failure still runs the pending action for currentGroupId.
                openPendingPage();
            }
        }
    };
}
