/*
 * Builds and drives a side navigation menu: a list whose header shows the signed-in user's name,
 * department and photo, and whose rows are BaseRequest items grouped into sections for feeds,
 * notices, groups, channels, links, settings and logout. LoadMenuTask reads groups, channels and
 * extra menus from the shared content store in doInBackground, then rebuilds menuItems in a fixed
 * section order in onPostExecute. ChannelManager callbacks, registered in onCreate and removed in
 * onDestroy, either rerun that task or refresh one badge row in place. Row clicks, and the
 * header's QR and barcode actions, are passed to a MenuActionListener or opened as web pages and
 * dialogs.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import app.chat.BackgroundTask;
import app.chat.BackgroundTask.FeedListener;
import app.chat.ChannelManager;
import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.TicketResponse;
import app.settings.SettingsStore2;
import settings.UserSettings;
import config.AppConfig.AppFeatures;
import config.AppConfig.AppSettings;
import config.AppConfig.UserSession;
import util.DensityUtils;
import util.StringFormatter;
import logging.Logger;
import api.UrlBuilder;
import api.RequestCallback;
import adapter.SettingListAdapter;
import dialog.DialogHelper;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.HeaderSlidingMenu;
import com.lorsatix.mthink.ui.view.UiListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that owns the menu list, its adapter and the menuItems list that every create* helper
 * appends to.
 */
public class SlidingMenuFragment extends RequestTypes
{
    /**
     * Log tag shared by the click handlers and the item creators.
     */
    private static String TAG = "SlidingMenuFragment";
    /**
     * Receiver for every navigation event; each dispatch checks it for null, so leaving it unset
     * makes clicks do nothing.
     */
    private MenuActionListener actionListener = null;
    /**
     * Kept from onCreateView so menuEventListener can inflate rows later.
     */
    private LayoutInflater inflater = null;
    private HeaderSlidingMenu headerView = null;
    private TextView qrCodeText = null;
    private UiListView menuList = null;
    private SettingListAdapter menuAdapter = null;
    private Activity activity = null;
    /**
     * Shared content store read for the current user's contact and, inside LoadMenuTask, for
     * groups, channels and extra menus.
     */
    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
    private SettingsStore2 session = null;
    /**
     * Supplies the per-section row limits used by the isPast*Limit helpers.
     */
    private UserSettings limits = null;
    private RequestManager requestManager = null;
    /**
     * Passed to every LoadMenuTask this fragment starts.
     */
    private FeedListener dataSource = new FeedListener();
    /**
     * Backing rows of the menu, rebuilt from scratch on each LoadMenuTask run; findChannelById
     * also searches it.
     */
    private ArrayList<BaseRequest> menuItems = new ArrayList<BaseRequest>();
    /**
     * Source of the feed and notice badge counts shown on rows.
     */
    private AppSettings badgeCounts = AppSettings.getInstance();


    /**
     * Maps a tapped row's type code to one MenuActionListener call: 3 and 4 open a list (10 and
     * 20), 14 and 15 select a section (20 and 10), 8 is the notice click, 1 and 2 hand over the
     * row's group, 7 its channel, and 6 a menu-item click; 13 and any other code fall through to
     * onMenuItemSelected.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The header and footer are added with addHeaderView(view) and addFooterView(view),
            // which give those positions null data, so tapping them ends up in the null branch
            // below.
            BaseRequest menuItem = (BaseRequest) parent.getItemAtPosition(position);

            if (menuItem == null)
            {
                Logger.warn(TAG, "onItemClick - menuItem is NULL");
                return;
            }

            switch (menuItem.type)
            {
                case 3:
                    if (actionListener != null)
                    {
                        actionListener.onOpenList(SlidingMenuFragment.this, 10);
                    }
                    break;
                case 4:
                    if (actionListener != null)
                    {
                        actionListener.onOpenList(SlidingMenuFragment.this, 20);
                    }
                    break;
                case 6:
                {
                    if (actionListener != null)
                    {
                        actionListener.onMenuItemClicked(SlidingMenuFragment.this, menuItem);
                    }
                    break;
                }
                case 1:
                {
                    // Type 1 rows are built by createBasicGroupItem as GroupRequest, so the cast
                    // matches the group row kind.
                    GroupRequest groupItem = (GroupRequest) menuItem;
                    if (actionListener != null)
                    {
                        actionListener.onGroupClicked(SlidingMenuFragment.this, groupItem.group);
                    }
                    break;
                }
                case 2:
                {
                    // Type 2 rows come from createGroupItem as GroupDetailRequest; same group
                    // callback, different row class.
                    GroupDetailRequest groupItem = (GroupDetailRequest) menuItem;
                    if (actionListener != null)
                    {
                        actionListener.onGroupClicked(SlidingMenuFragment.this, groupItem.group);
                    }
                    break;
                }
                case 7:
                {
                    // Only type 7 rows carry a channel; findChannelById relies on the same type
                    // code.
                    ChannelRequest channelItem = (ChannelRequest)menuItem;
                    if (actionListener != null)
                    {
                        actionListener.onChannelOpened(SlidingMenuFragment.this, channelItem.channel);
                    }
                    break;
                }
                case 8:
                {
                    if (actionListener != null)
                    {
                        actionListener.onNoticeClicked(SlidingMenuFragment.this);
                    }
                    break;
                }
                case 13:
                    if (actionListener != null)
                    {
                        actionListener.onMenuItemSelected(SlidingMenuFragment.this, view, menuItem);
                    }
                    break;
                case 14:
                    if (actionListener != null)
                    {
                        actionListener.onSectionSelected(SlidingMenuFragment.this, 20);
                    }
                    break;
                case 15:
                    if (actionListener != null)
                    {
                        actionListener.onSectionSelected(SlidingMenuFragment.this, 10);
                    }
                    break;
                default:
                {
                    if (actionListener != null)
                    {
                        actionListener.onMenuItemSelected(SlidingMenuFragment.this, view, menuItem);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Handles the header's QR text, which fetches a ticket and opens a web page with it, and the
     * user-profile click, which shows the user number as a barcode dialog for two specific package
     * names.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(final View v)
        {
            // Both the header and the footer share this listener, so clicks are told apart by view
            // id; views matching neither id do nothing.
            final int viewID = v.getId();
            if (viewID == R.id.qr_code_text)
            {
                // Becomes true when the QR flow may go straight to the ticket request: on API
                // levels below 23, when the permissions helper returns true for the camera string,
                // or when the package name contains a particular fragment.
                boolean chk = false;
                if (Build.VERSION.SDK_INT >= 23) // Marshmallow
                {
                    if (com.nabinbhandari.android.permissions.Permissions.b(activity, "android.permission.CAMERA"))
                    {
                        chk = true;
                    }
                    else if(activity.getPackageName().contains("com.lorsatix.mthink.cu"))
                    {
                        chk = true;
                    }
                }
                else
                {
                    chk = true;
                }

                // When chk is false the API level must already be 23 or higher, so the else branch
                // always asks for the camera permission.
                if (chk)
                {
                    // Requests a ticket from the server; the callback shows a blocking loading
                    // dialog for the duration of the request and opens a web view with the ticket
                    // on success.
                    UrlBuilder.requestTicket(activity, 0, new RequestCallback()
                    {
                        // Created when the callback object is built, so onStart, onSuccess and
                        // onFailure all act on this one dialog.
                        final LoadingDialog loading = LoadingDialogs.create(activity);
                        @Override
                        public void onStart(int requestCode, String url)
                        {
                            // Non-cancelable, so the user cannot dismiss the spinner while the
                            // request runs; onSuccess or onFailure closes it.
                            loading.setCancelable(false);
                            loading.show();
                        }

                        @Override
                        public BaseResponse parseResponse(int requestCode, String url, String body)
                        {
                            // Parses the body as TicketResponse, which is why onSuccess can cast
                            // the response back to that class.
                            return BaseResponse.parseAs(TicketResponse.class, body);
                        }

                        @Override
                        public void onSuccess(int requestCode, String url, BaseResponse response)
                        {
                            if(loading.isShowing())
                            {
                                loading.dismiss();
                            }
                            TicketResponse resp = (TicketResponse)response;
                            String qrUrl;

                            // Same package-name check as the chk decision: one build opens a fixed
                            // portal page with a fixed title, the others open the server's QR page
                            // under a different title.
                            if(activity.getPackageName().contains("com.lorsatix.mthink.cu"))
                            {
                                qrUrl = "https://campus.example/portal/pages/include/tcontrol.jsp?PAGE_ID=p01" + "&ticket=" + resp.ticket;
                                TTTalkWebview.open(activity, "QR체크인", qrUrl);
                            }
                            else
                            {
                                qrUrl = "mthinkslo://" + UrlBuilder.buildUrl("/web/conn/qr");
                                // the query separator is chosen on the prefixed url, the prefix itself is cut off again
                                qrUrl = qrUrl.substring(12) + StringFormatter.getQuerySeparator(qrUrl) + "ticket=" + resp.ticket;
                                TTTalkWebview.open(activity, "전자출입등록", qrUrl);
                            }

                        }

                        @Override
                        public void onFailure(int requestCode, int status, ErrorResponse response)
                        {
                            // Closing the loading dialog first keeps it from sitting under the
                            // error dialog.
                            if(loading.isShowing())
                            {
                                loading.dismiss();
                            }
                            try
                            {
                                // Shows the server's error message; the confirm button only
                                // dismisses it, and any exception while building or showing the
                                // dialog is logged instead of thrown.
                                Dialog dialog = DialogHelper.create(activity, 4278190080L, response.message, new DialogHelper.ConfirmListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dlg, int choice)
                                    {
                                        dlg.dismiss();
                                    }
                                });

                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                {
                                    public void onDismiss(DialogInterface dialogInterface)
                                    {

                                    }
                                });
                                dialog.show();
                            }
                            catch (Exception e)
                            {
                                Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                            }
                        }
                    });
                }
                else if (Build.VERSION.SDK_INT >= 23) // Marshmallow
                {
                    // Builds the rationale and settings-dialog texts from resources, with the
                    // camera action name filled into the permission message.
                    String[] permissions = {"android.permission.CAMERA"};
                    com.nabinbhandari.android.permissions.Permissions.Options options = new com.nabinbhandari.android.permissions.Permissions.Options();
                    String rationale = String.format(activity.getResources().getString(R.string.permission_content), activity.getResources().getString(R.string.action_camera));
                    options.setSettingsDialogTitle(activity.getResources().getString(R.string.permission_title));
                    options.setSettingsText(activity.getResources().getString(R.string.settings_title));
                    options.setSettingsDialogMessage(rationale);

                    com.nabinbhandari.android.permissions.Permissions.check(activity, permissions, null, options, new com.nabinbhandari.android.permissions.PermissionHandler()
                    {
                        @Override
                        public void onGranted()
                        {
                            // Once the permission is granted, the click is replayed on the QR text
                            // so the whole check runs again and reaches the ticket request.
                            clickListener.onClick(qrCodeText);
                        }
                    });
                }
            }
            else if (viewID == R.id.header_user_profile)
            {
                // The barcode dialog is limited to two exact package names; for every other
                // package this click does nothing.
                if (activity.getPackageName().equals("com.lorsatix.mthink.kuh")
                        || activity.getPackageName().equals("com.lorsatix.mthink.qa"))
                {
                    try
                    {
                        // Barcode size comes from the screen width minus one twelfth, with height
                        // at 40% of the width: a 1080 px wide screen gives 1080 - 90 = 990 px wide
                        // and (int)(990 * 0.4) = 396 px high.
                        int deviceWidth = DensityUtils.getScreenWidth(activity.getResources());
                        int width = (deviceWidth - (deviceWidth / 12));
                        int height = (int) (width * 0.4);
                        // The user number is the barcode payload and is also shown as text under
                        // the image.
                        String content = session.getUserNo();
                        com.google.zxing.MultiFormatWriter writer = new com.google.zxing.MultiFormatWriter();
                        // Encodes as CODE_39; a WriterException, for example when the content
                        // cannot be encoded, is only printed, and no dialog appears.
                        com.google.zxing.common.BitMatrix bit = writer.encode(content, com.google.zxing.BarcodeFormat.CODE_39, width, height);

                        com.journeyapps.barcodescanner.BarcodeEncoder renderer = new com.journeyapps.barcodescanner.BarcodeEncoder();
                        Bitmap bitmap = renderer.createBitmap(bit);

                        Logger.debug(TAG, "mOnClickListener.onClick - [R.layout.header_sliding_menu]");
                        LoadingDialog dialog = new LoadingDialog.Builder(activity, R.layout.dialog_barcode)
                            .build();

                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setBarcodeImage(bitmap);
                        dialog.setBarcodeText(content);

                        // The subtitle is added only when the store has a contact for the
                        // signed-in user; otherwise the dialog shows just the barcode and number.
                        TTTalkContent.ContactInfo contact = contentStore.getUser(UserSession.getUserId());
                        if (contact != null)
                        {
                            dialog.setSubtitle(String.format("%s / %s", session.getUserRealName(), contact.deptName));
                        }

                        dialog.show();
                    }
                    catch (com.google.zxing.WriterException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Row renderer for the list: it reuses recycled row views through a MenuViewHolder kept in the
     * view tag, draws the badge for the two badge kinds, then binds the section header and the
     * item line.
     */
    private SettingListAdapter.ListItemViewProvider menuEventListener = new SettingListAdapter.ListItemViewProvider()
    {
        @Override
        public View getView(ListAdapter adapter, int position, View convertView, ViewGroup parent)
        {
            MenuViewHolder viewHolder;
            // New rows are inflated and tagged once; recycled rows get their holder back from the
            // tag, so every field set below must be reset for each item.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_list_sliding_menu, null);
                viewHolder = new MenuViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (MenuViewHolder) convertView.getTag();
            }

            final BaseRequest menuItem = (BaseRequest) adapter.getItem(position);
            // Stored on the holder so findViewHolderByType can later find the visible row of a
            // given badge kind.
            viewHolder.menuItem = menuItem;
            // Both badges are hidden first because a recycled row may still show a badge from the
            // item it held before.
            viewHolder.itemBadge.setVisibility(View.GONE);
            viewHolder.sectionBadge.setVisibility(View.GONE);

            // connectTimeout serves as the badge kind here: 1 is the unread-feed row, set in
            // onPostExecute, and 5 is the first notice row.
            int type = menuItem.connectTimeout;
            if (type == 1)
            {
                int count = badgeCounts.getFeedBadge();
                if (count > 0)
                {
                    viewHolder.itemBadge.setVisibility(View.VISIBLE);
                    // formatCount turns the count into the badge text; a count of zero or less
                    // hides the badge instead.
                    viewHolder.itemBadge.setText(StringFormatter.formatCount(count));
                }
                else
                {
                    viewHolder.itemBadge.setVisibility(View.GONE);
                }
            }
            else if (type == 5)
            {
                int count = badgeCounts.getNoticeCount();
                if (count > 0)
                {
                    viewHolder.sectionBadge.setVisibility(View.VISIBLE);
                    viewHolder.sectionBadge.setText(StringFormatter.formatCount(count));
                }
                else
                {
                    viewHolder.sectionBadge.setVisibility(View.GONE);
                }
            }

            // The section header is bound first; it appears only on rows whose url holds a section
            // title, which onPostExecute sets on the first row of each section.
            viewHolder.bindSection(menuItem);

            // Rows flagged secure get a plus button that reports the row through
            // onMenuItemClicked, separate from the row's own click.
            if (menuItem.secure)
            {
                viewHolder.plusButton.setVisibility(View.VISIBLE);
                viewHolder.plusButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (actionListener != null)
                        {
                            actionListener.onMenuItemClicked(SlidingMenuFragment.this, menuItem);
                        }
                    }
                });
            }
            else
            {
                viewHolder.plusButton.setVisibility(View.GONE);
                // Clearing the listener stops a recycled row from firing the plus action of its
                // previous item.
                viewHolder.plusButton.setOnClickListener(null);
            }

            viewHolder.bindItem(menuItem);
            return convertView;
        }
    };

    /**
     * Factory that uses the empty constructor; no arguments are passed, so all state is set up in
     * the lifecycle methods.
     */
    public static SlidingMenuFragment newInstance()
    {
        SlidingMenuFragment fragment = new SlidingMenuFragment();
        return fragment;
    }

    public SlidingMenuFragment()
    {

    }

    /**
     * A connect event only refreshes the unread-feed badge row.
     */
    @Override
    public void onConnected(FeedListener dataSource)
    {
        refreshBadge(1);
    }

    @Override
    public void onChannelsLoaded(FeedListener dataSource, TTTalkContent.Channel[] items)
    {
        // The rebuild uses the fragment's own dataSource, not the one passed in.
        new LoadMenuTask(this.dataSource).execute();
    }

    /**
     * Updates the online flag of a channel that is already in the menu and redraws the list so
     * updateOnlineIcon picks up the new state; a null subscriber or a channel not among the listed
     * rows is ignored.
     */
    @Override
    public void onLoginResult(String subscriber, boolean status)
    {
        if (subscriber == null)
        {
            return;
        }
        TTTalkContent.Channel channel = findChannelById(subscriber);
        if (channel != null)
        {
            channel.online = status;
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPollUpdated(FeedListener dataSource, TTTalkContent.Poll result)
    {
        // refreshBadge handles only kinds 1 and 5, so for 4 it finds the row, if one is visible,
        // and changes nothing.
        refreshBadge(4);
    }

    /**
     * Only the values 9, 10, 16 and 17 rebuild the menu; every other value is ignored.
     */
    @Override
    public void onUnreadCount(int count)
    {
        switch (count)
        {
            case 9:
            case 10:
            case 16:
            case 17:
                new LoadMenuTask(dataSource).execute();
                break;
        }
    }

    @Override
    public void onCountChanged(FeedListener dataSource, int type)
    {
        new LoadMenuTask(this.dataSource).execute();
    }

    @Override
    public void onLoadStarted(FeedListener dataSource)
    {
        new LoadMenuTask(this.dataSource).execute();
    }

    /**
     * Load completion and name changes both refresh the notice badge row (kind 5).
     */
    @Override
    public void onLoadFinished(FeedListener dataSource)
    {
        refreshBadge(5);
    }

    @Override
    public void onNameChanged(FeedListener dataSource, String channel)
    {
        refreshBadge(5);
    }

    @Override
    public void onRemoved(FeedListener dataSource, String subscriber)
    {
        refreshBadge(1);
    }

    @Override
    public void onQuestionsLoaded(FeedListener dataSource, TTTalkContent.Group[] items)
    {
        new LoadMenuTask(this.dataSource).execute();
    }

    @Override
    public void onMenusLoaded(FeedListener dataSource, TTTalkContent.ExtendMenu[] menus)
    {
        new LoadMenuTask(this.dataSource).execute();
    }

    /**
     * Refreshes the header from the first contact whose userId matches the session user; the
     * thumbnail path goes through UrlBuilder.buildUrl before loading. If no contact matches, the
     * header stays as it was.
     */
    @Override
    public void onItemsLoaded(FeedListener dataSource, TTTalkContent.ContactInfo[] items)
    {
        String userId = session.getUserId();
        for (TTTalkContent.ContactInfo item : items)
        {
            if (userId.equals(item.userId))
            {
                headerView.nameText.setText(item.userName);
                headerView.detailText.setText(item.deptName);
                String thumbUrl = UrlBuilder.buildUrl(item.thumbUrl);
                ImageLoader.loadUserThumb(requestManager, thumbUrl, headerView.thumbView);
                break;
            }
        }
    }

    @Override
    public void onDisconnected(FeedListener dataSource)
    {
        refreshBadge(4);
    }

    /**
     * Always true for this fragment.
     */
    @Override
    public boolean isRefreshEnabled()
    {
        return true;
    }

    /**
     * Replaces any earlier listener; pass null to stop receiving menu events.
     */
    public void setActionListener(MenuActionListener listener)
    {
        actionListener = listener;
    }

    /**
     * Updates one badge in place without rebuilding the list: it finds the first visible row whose
     * badge kind matches and sets that row's badge from the current count. Nothing happens when
     * the fragment is not attached, when no such row is on screen, or when type is neither 1 nor
     * 5.
     */
    public void refreshBadge(int type)
    {
        if (!isAdded())
        {
            return;
        }
        MenuViewHolder viewHolder = findViewHolderByType(type);
        if (viewHolder != null)
        {
            // Same rules as menuEventListener: kind 1 uses the feed count on the item badge, kind
            // 5 uses the notice count on the section badge, and a count of zero or less hides the
            // badge.
            if (type == 1)
            {
                int count = badgeCounts.getFeedBadge();
                if (count > 0)
                {
                    viewHolder.itemBadge.setVisibility(View.VISIBLE);
                    viewHolder.itemBadge.setText(StringFormatter.formatCount(count));
                }
                else
                {
                    viewHolder.itemBadge.setVisibility(View.GONE);
                }
            }
            else if (type == 5)
            {
                int count = badgeCounts.getNoticeCount();
                if(count > 0)
                {
                    viewHolder.sectionBadge.setVisibility(View.VISIBLE);
                    viewHolder.sectionBadge.setText(StringFormatter.formatCount(count));
                }
                else
                {
                    viewHolder.sectionBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Captures the activity and the singletons every later step uses, and registers for
     * ChannelManager events; onDestroy removes the same registration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        session = SettingsStore2.getInstance(activity);
        limits = UserSettings.getInstance(activity);
        requestManager = ImageLoader.withFragment(this);
        ChannelManager.getInstance(activity).addListener(this);
    }

    /**
     * Inflates the fragment layout and builds the header and a 10 dp footer spacer. It adds them
     * to the list before any adapter exists and wires the row renderer and click handler. The
     * first load starts in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View convertView = inflater.inflate(R.layout.sliding_menu_fragment, container, false);
        // Kept for menuEventListener, which inflates rows with this same inflater.
        this.inflater = inflater;

        headerView = (HeaderSlidingMenu)inflater.inflate(R.layout.header_sliding_menu, null);
        // The header gets the shared click listener, whose profile branch reacts only to the
        // header_user_profile id.
        headerView.setOnClickListener(clickListener);

        /* QR CODE */
        qrCodeText = (TextView) ViewFinder.find(headerView, R.id.qr_code_text);
        // The QR entry is shown only when the enter option is on; its label is replaced for the
        // one package whose QR flow opens the fixed portal page.
        if (SettingsStore2.getInstance(activity).isEnterUnivOption())
        {
            qrCodeText.setVisibility(View.VISIBLE);
            qrCodeText.setOnClickListener(clickListener);
            if(activity.getPackageName().contains("com.lorsatix.mthink.cu"))
            {
                qrCodeText.setText("QR체크인");
            }
        }
        else
        {
            qrCodeText.setVisibility(View.GONE);
        }

        // A blank 10 dp white spacer added as the list footer.
        View footerView = new View(activity);
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(10.0F)));
        footerView.setBackgroundResource(R.color.color_white);
        footerView.setOnClickListener(clickListener);

        menuList = (UiListView) ViewFinder.find(convertView, R.id.menu_list);
        menuList.setDividerHeight(0);
        menuList.setOnGetListViewEventListener(menuEventListener);
        menuList.addHeaderView(headerView);
        menuList.addFooterView(footerView);
        menuList.setOnItemClickListener(itemClickListener);

        if (Logger.enabled)
        {
            Logger.info("MTHINK", "onCreateView - create FragmentTemp View");
        }

        return convertView;
    }

    /**
     * Unregisters from ChannelManager to match the addListener in onCreate, so events stop
     * reaching a destroyed fragment.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ChannelManager.getInstance(activity).removeListener(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Fills the header from the stored contact of the signed-in user, then starts the first menu
     * load. It needs headerView and menuList from onCreateView.
     */
    @Override
    public void onViewCreated(View contentView, Bundle savedInstanceState)
    {
        super.onViewCreated(contentView, savedInstanceState);

        TTTalkContent.ContactInfo contact = contentStore.getUser(UserSession.getUserId());
        if (contact != null)
        {
            headerView.nameText.setText(contact.userName);
            headerView.detailText.setText(contact.deptName);
            String thumbUrl = contact.thumbUrl;
            // The thumbnail is loaded only when the contact has a path; onItemsLoaded later
            // overwrites the header when the contact list arrives.
            if (thumbUrl != null)
            {
                thumbUrl = UrlBuilder.buildUrl(thumbUrl);
                ImageLoader.loadUserThumb(requestManager, thumbUrl, headerView.thumbView);
            }
        }

        new LoadMenuTask(dataSource).execute();
    }

    /**
     * Tells a section loop to stop after the row at index size: a show count of 3 breaks at index
     * 2, after three rows, and a show count of 0 or 1 still keeps the first row. The other three
     * helpers apply the same rule to their own counts.
     */
    private boolean isPastChannelLimit(int size)
    {
        return size >= (limits.getChannelShowCount() - 1);
    }

    private boolean isPastGroupLimit(int size)
    {
        return size >= (limits.getGroupShowCount() - 1);
    }

    private boolean isPastLinkLimit(int size)
    {
        return size >= (limits.getLinkShowCount() - 1);
    }

    private boolean isPastNoticeLimit(int size)
    {
        return size >= (limits.getNotiShowCount() - 1);
    }

    /**
     * Scans only the list's currently attached child views, so rows scrolled off screen are never
     * found; header and footer have no MenuViewHolder tag and are skipped.
     */
    private MenuViewHolder findViewHolderByType(int type)
    {
        for (int i = 0; i < menuList.getChildCount(); i++)
        {
            View view = menuList.getChildAt(i);
            MenuViewHolder viewHolder = (MenuViewHolder)view.getTag();
            if (viewHolder != null && viewHolder.menuItem.connectTimeout == type)
            {
                return viewHolder;
            }
        }

        return null;
    }

    /**
     * Builds a work-group row and appends it to menuItems itself, so callers fix the row order
     * simply by the order of their calls. When member counts are enabled and positive, the label
     * gets the count, e.g. group "Design" with 5 members becomes "Design(5)".
     */
    private BaseRequest createGroupItem(TTTalkContent.Group group)
    {
        Logger.debug(TAG, "groupCount= "+group.memberCount);
        BaseRequest menuItem;
        if (AppFeatures.isGroupCountEnabled() && group.memberCount > 0)
        {
            String name = String.format("%s(%d)", group.groupName, group.memberCount);
            GroupDetailRequest groupItem = new GroupDetailRequest(name);
            groupItem.group = group;
            menuItems.add(groupItem);
            menuItem = groupItem;
        }
        else
        {
            GroupDetailRequest groupItem = new GroupDetailRequest(group.groupName);
            groupItem.group = group;
            menuItems.add(groupItem);
            menuItem = groupItem;
        }

        return menuItem;
    }

    /**
     * Same labeling rule as createGroupItem, but builds the GroupRequest row kind used by the
     * basic-group section.
     */
    private BaseRequest createBasicGroupItem(TTTalkContent.Group group)
    {
        BaseRequest menuItem;

        if (AppFeatures.isGroupCountEnabled() && group != null && group.memberCount > 0)
        {
            String name = String.format("%s(%d)", group.groupName, group.memberCount);
            GroupRequest groupItem = new GroupRequest(name);
            groupItem.group = group;
            menuItems.add(groupItem);
            menuItem = groupItem;
        }
        else
        {
            GroupRequest groupItem = new GroupRequest(group.groupName);
            groupItem.group = group;
            menuItems.add(groupItem);
            menuItem = groupItem;
        }

        return menuItem;
    }

    /**
     * Turns an extra menu into a paged row and appends it. menuType 10 gets a page size of 999;
     * any other type parses linkType as the page size, so a non-numeric linkType throws
     * NumberFormatException out of onPostExecute.
     */
    private BaseRequest createExtendMenuItem(TTTalkContent.ExtendMenu menu)
    {
        PagedRequest menuItem = new PagedRequest(menu.menuName);
        if (menu.menuType == 10)
        {
            menuItem.pageSize = 999;
        }
        else
        {
            menuItem.pageSize = Integer.parseInt(menu.linkType);
        }
        // Carries the menu's link text, code and download URL on the row for whoever handles its
        // click.
        menuItem.token = menu.linkText;
        menuItem.body = menu.menuCode;
        menuItem.header = menu.downloadUrl;
        menuItems.add(menuItem);
        return menuItem;
    }

    /**
     * Channel rows keep the channel object so clicks and online-state updates can reach it.
     */
    private BaseRequest createChannelItem(TTTalkContent.Channel channel)
    {
        ChannelRequest menuItem = new ChannelRequest(channel.channelName);
        menuItem.channel = channel;
        menuItems.add(menuItem);
        return menuItem;
    }

    /**
     * Searches the channel rows currently in menuItems by channelId, so channels cut off by the
     * channel limit are not found; id must not be null.
     */
    private TTTalkContent.Channel findChannelById(String id)
    {
        for (BaseRequest baseItem : menuItems)
        {
            if (baseItem.type == 7)
            {
                ChannelRequest newItem = (ChannelRequest)baseItem;
                TTTalkContent.Channel newChannel = newItem.channel;
                if (id.equals(newChannel.channelId))
                {
                    return newChannel;
                }
            }
        }
        return null;
    }

    /**
     * Holds the looked-up child views of one menu row plus the item bound to it; it serves only as
     * the ListView tag here.
     */
    private static class MenuViewHolder extends RecyclerView.ViewHolder
    {
        private View sectionLayout = null;
        private ImageView sectionIcon = null;
        private TextView sectionText = null;
        private TextView sectionBadge = null;
        private TextView plusButton = null;
        private ImageView itemIcon = null;
        private TextView itemText = null;
        private TextView itemBadge = null;
        private ImageView nextIcon = null;
        private BaseRequest menuItem = null;

        public MenuViewHolder(View itemView)
        {
            super(itemView);
            sectionLayout = ViewFinder.find(itemView, R.id.section_layout);
            sectionIcon = (ImageView) ViewFinder.find(itemView, R.id.section_icon);
            sectionText = (TextView) ViewFinder.find(itemView, R.id.section_text);
            sectionBadge = (TextView) ViewFinder.find(itemView, R.id.section_item_badge_text);
            plusButton = (TextView) ViewFinder.find(itemView, R.id.btn_plus_button);
            itemIcon = (ImageView) ViewFinder.find(itemView, R.id.item_icon_image);
            itemText = (TextView) ViewFinder.find(itemView, R.id.item_item_text);
            itemBadge = (TextView) ViewFinder.find(itemView, R.id.item_badge_text);
            nextIcon = (ImageView) ViewFinder.find(itemView, R.id.item_next_icon);
        }

        /**
         * A channel whose channelState is 0 always shows the off icon, whatever its online flag.
         */
        private void updateOnlineIcon(TTTalkContent.Channel channel)
        {
            if (channel.channelState == 0)
            {
                nextIcon.setImageResource(R.drawable.ic_online_off);
            }
            else if (channel.online == true)
            {
                nextIcon.setImageResource(R.drawable.ic_online_on);
            }
            else
            {
                nextIcon.setImageResource(R.drawable.ic_online_off);
            }
        }

        /**
         * Binds the icon, label and trailing indicator. An icon resource equal to
         * PageFragment.lastSelected hides the icon. The five "show all" and notice codes (3, 4, 8,
         * 14, 15) get a next arrow with no margins and a different text color, channel rows (7)
         * get margins and the online icon, and every other type hides the trailing view.
         */
        public void bindItem(BaseRequest menuItem)
        {
            if (menuItem.writeTimeout != PageFragment.lastSelected)
            {
                itemIcon.setImageResource(menuItem.writeTimeout);
                itemIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                itemIcon.setVisibility(View.GONE);
            }
            itemText.setText(menuItem.key);
            // Text color is reset for every bind so a recycled row loses the color set for the
            // special types below.
            itemText.setTextColor(-16777216);

            switch(menuItem.type)
            {
            case 3:
            case 4:
            case 8:
            case 14:
            case 15:
                nextIcon.setVisibility(View.VISIBLE);
                nextIcon.setImageResource(R.drawable.ic_next_ind);
                RelativeLayout.LayoutParams plusParams = (RelativeLayout.LayoutParams) nextIcon.getLayoutParams();
                plusParams.setMargins(0, 0, 0, 0);
                nextIcon.setLayoutParams(plusParams);
                itemText.setTextColor(-65536);
                break;
            case 7:
                {
                    nextIcon.setVisibility(View.VISIBLE);
                    // Channel rows reuse the same trailing view for the online dot, so margins are
                    // set here and reset to 0 in the branch above.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)nextIcon.getLayoutParams();
                    params.setMargins(DensityUtils.dpToPx(5.0F), 0, DensityUtils.dpToPx(10.0F), 0);
                    nextIcon.setLayoutParams(params);
                    ChannelRequest request = (ChannelRequest)menuItem;
                    updateOnlineIcon(request.channel);
                    break;
                }
                default:
                    nextIcon.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * The section header shows only when url is non-empty; onPostExecute puts a section title
         * in url only on the first row of each section, and the settings row.
         */
        public void bindSection(BaseRequest menuItem)
        {
            if (menuItem.readTimeout != PageFragment.lastSelected)
            {
                sectionIcon.setVisibility(View.VISIBLE);
                sectionIcon.setImageResource(menuItem.readTimeout);
            }
            else
            {
                sectionIcon.setVisibility(View.GONE);
            }
            if (! TextUtils.isEmpty(menuItem.url))
            {
                sectionText.setText(menuItem.url);
                sectionLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                sectionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the whole menu: doInBackground reads the five source lists from the content store,
     * and onPostExecute clears menuItems and appends the sections in a fixed order before the
     * adapter is created or notified.
     */
    private class LoadMenuTask extends BackgroundTask<Void, Void, Void>
    {
        private List<TTTalkContent.Group> basicGroups;
        private List<TTTalkContent.Group> workGroups;
        private List<TTTalkContent.Channel> channels;
        private List<TTTalkContent.ExtendMenu> noticeMenus;
        private List<TTTalkContent.ExtendMenu> linkMenus;

        public LoadMenuTask(FeedListener dataSource)
        {
            super (dataSource);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Group lists are read by kind 10 (basic) and 20 (work); extra menus by kind 10
            // (notices) and 20 (links).
            basicGroups = contentStore.getGroups(10);
            workGroups = contentStore.getGroups(20);
            channels = contentStore.getChannels();
            linkMenus = contentStore.getExtendMenus(20);
            noticeMenus = contentStore.getExtendMenus(10);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            Resources res = activity.getResources();
            // The list is rebuilt from empty each run, so rows never pile up from earlier loads.
            menuItems.clear();

            SettingsStore2.getInstance(activity);
            // A saved menu list from the user session replaces the four default feed rows when it
            // has any entries.
            ArrayList<BaseRequest> menuSettings = UserSession.getMenus(activity);

            if(menuSettings != null && menuSettings.size() > 0) {
                menuItems.addAll(menuSettings);
            }else{
                DefaultRequest allPostItem = new DefaultRequest(res.getString(R.string.side_menu_all_feed));
                // connectTimeout marks the badge kind and writeTimeout the item icon; the unread
                // row below gets kind 1, which links it to the feed badge.
                allPostItem.connectTimeout = 0;
                allPostItem.writeTimeout = R.drawable.menu_ic_all_feed;
                menuItems.add(allPostItem);

                DefaultRequest myPostItem = new DefaultRequest(res.getString(R.string.side_menu_sent_feed));
                myPostItem.connectTimeout = 2;
                myPostItem.writeTimeout = R.drawable.menu_ic_my_feed;
                menuItems.add(myPostItem);

                DefaultRequest unreadPostItem = new DefaultRequest(res.getString(R.string.side_menu_unread_feed));
                unreadPostItem.connectTimeout = 1;
                unreadPostItem.writeTimeout = R.drawable.menu_ic_not_read;
                menuItems.add(unreadPostItem);

                DefaultRequest scapItem = new DefaultRequest(res.getString(R.string.side_menu_bookmark));
                scapItem.connectTimeout = 3;
                scapItem.writeTimeout = R.drawable.menu_ic_scrap_feed;
                menuItems.add(scapItem);
            }

            // 공지
            {
                // Notice rows come from the extra menus; the first row carries the notice section
                // title and icon, plus badge kind 5 for the notice count. Unlike the group loops,
                // the limit check here also runs for null entries.
                if (!noticeMenus.isEmpty())
                {
                    int index = 0;
                    for (index = 0; index < noticeMenus.size(); ++index)
                    {
                        TTTalkContent.ExtendMenu menu = noticeMenus.get(index);
                        if (menu != null)
                        {
                            BaseRequest menuItem = createExtendMenuItem(menu);
                            if (index == 0)
                            {
                                menuItem.url = session.getNoticeSection();
                                menuItem.readTimeout = R.drawable.menu_ic_notice;
                                menuItem.connectTimeout = 5;
                            }
                        }
                        if (isPastNoticeLimit(index)) {
                            break;
                        }
                    }

                    // The numbers given to the DefaultRequest constructors in this method (15, 3,
                    // 4, 8, 14) are the same values itemClickListener and bindItem switch on; here
                    // the notice "show all" row is added only when there are two or more notices.
                    if (noticeMenus.size() > 1) {
                        DefaultRequest allUrlItem = new DefaultRequest(15, res.getString(R.string.side_menu_all_show));
                        menuItems.add(allUrlItem);

                    }
                }
            }

            // 베이스 그룹
            {
                // Basic groups: the first row carries the section title and icon; the limit check
                // runs only for non-null groups, so null entries do not use up the limit.
                if (! basicGroups.isEmpty())
                {
                    int index = 0;
                    for (index = 0; index < basicGroups.size(); ++index)
                    {
                        TTTalkContent.Group group = basicGroups.get(index);
                        if (group != null)
                        {
                            BaseRequest menuItem = createBasicGroupItem(group);
                            if (index == 0) {
                                menuItem.url = session.getBaseGroupSection();
                                menuItem.readTimeout = R.drawable.menu_ic_section_basic_group;
                            }
                            if (isPastGroupLimit(index)) {
                                break;
                            }
                        }
                    }

                    if (basicGroups.size() > 1) {
                        DefaultRequest allGroupsItem = new DefaultRequest(3, res.getString(R.string.side_menu_all_show));
                        menuItems.add(allGroupsItem);
                    }
                }
            }

            // 워크 그룹
            {
                // Work groups use the group show count too, and a "show all" row follows whenever
                // the section is not empty.
                if (! workGroups.isEmpty())
                {
                    int index = 0;
                    for (index = 0; index < workGroups.size(); ++index)
                    {
                        TTTalkContent.Group group = workGroups.get(index);
                        if (group != null)
                        {
                            BaseRequest menuItem = createGroupItem(group);
                            if (index == 0)
                            {
                                menuItem.url = session.getWorkGroupSection();
                                menuItem.readTimeout = R.drawable.menu_ic_section_work_group;
                                // The first work-group row is kept without a plus button.
                                menuItem.secure = false;
                            }
                            if (isPastGroupLimit(index))
                            {
                                break;
                            }
                        }
                    }

                    {
                        DefaultRequest allGroupsItem = new DefaultRequest(4, res.getString(R.string.side_menu_all_show));
                        menuItems.add(allGroupsItem);
                    }
                }
                else if (AppFeatures.isAddGroupEnabled())
                {
                    // With no work groups but group adding enabled, a lone section row keeps the
                    // work-group header visible.
                    SectionRequest menuItem = new SectionRequest(session.getWorkGroupSection());
                    menuItem.url = session.getWorkGroupSection();
                    menuItem.readTimeout = R.drawable.menu_ic_section_work_group;
                    menuItem.secure = false;
                    menuItems.add(menuItem);
                }
            }

            // 채널
            if (AppFeatures.isChannelEnabled() && ! channels.isEmpty())
            {
                int index = 0;
                for (index = 0; index < channels.size(); ++index)
                {
                    TTTalkContent.Channel channel = channels.get(index);
                    if (channel != null)
                    {
                        BaseRequest menuItem = createChannelItem(channel);
                        if (index == 0)
                        {
                            menuItem.url = session.getChannelSection();
                            menuItem.readTimeout = R.drawable.menu_ic_section_chanel;
                        }
                    }
                    if (isPastChannelLimit(index))
                    {
                        break;
                    }
                }

                {
                    DefaultRequest allChannelsItem = new DefaultRequest(8, res.getString(R.string.side_menu_all_show));
                    menuItems.add(allChannelsItem);
                }
            }

            // 링크
            {
                // Link menus reuse the channel section icon for their header; when there are none,
                // any custom menus from the user session are added in their place.
                if (! linkMenus.isEmpty())
                {
                    int index = 0;
                    for (index = 0; index < linkMenus.size(); ++index)
                    {
                        TTTalkContent.ExtendMenu menu = linkMenus.get(index);
                        if (menu != null)
                        {
                            BaseRequest menuItem = createExtendMenuItem(menu);
                            if (index == 0) {
                                menuItem.url = session.getLinkSection();
                                menuItem.readTimeout = R.drawable.menu_ic_section_chanel;
                            }
                        }
                        if (isPastLinkLimit(index)) {
                            break;
                        }
                    }

                    if (linkMenus.size() > 1) {
                        DefaultRequest allUrlItem = new DefaultRequest(14, res.getString(R.string.side_menu_all_show));
                        menuItems.add(allUrlItem);
                    }
                }else {

                    if (UserSession.getCustomMenus() != null && UserSession.getCustomMenus().size() > 0){
                        menuItems.addAll(UserSession.getCustomMenus());
                    }
                }
            }

            {
                // The settings row always appears, with its own section header, after all content
                // sections.
                BaseRequest menuItem = new FetchRequest(res.getString(R.string.settings_title));
                menuItem.url = res.getString(R.string.settings_title);
                menuItem.readTimeout = R.drawable.menu_ic_section_setting;
                menuItem.writeTimeout = R.drawable.menu_ic_setting;
                menuItems.add(menuItem);
            }

            if (AppFeatures.isLogoutEnabled())
            {
                BaseRequest menuItem = new DeleteRequest(res.getString(R.string.settings_etc_logout));
                menuItem.writeTimeout = R.drawable.menu_ic_logout;
                menuItems.add(menuItem);
            }

            // The adapter is created on the first run over menuItems; later runs refill that list
            // and only notify the adapter.
            if (menuAdapter == null)
            {
                menuAdapter = menuList.createAdapter(activity, menuItems);
                menuList.setAdapter(menuAdapter);
            }
            else
            {
                menuAdapter.notifyDataSetChanged();
            }
            // The two group lists are emptied after the rows are built.
            basicGroups.clear();
            workGroups.clear();
        }
    }

    /**
     * Callbacks by which the host reacts to menu actions; menuType values are 10 or 20, as passed
     * by itemClickListener.
     */
    public interface MenuActionListener
    {
        void onSectionSelected(SlidingMenuFragment fragment, int menuType);
        void onMenuItemClicked(SlidingMenuFragment fragment, BaseRequest menuItem);
        void onMenuItemSelected(SlidingMenuFragment fragment, View view, BaseRequest menuItem);
        void onGroupClicked(SlidingMenuFragment fragment, TTTalkContent.Group group);
        void onNoticeClicked(SlidingMenuFragment fragment);
        void onOpenList(SlidingMenuFragment fragment, int menuType);
        void onChannelOpened(SlidingMenuFragment fragment, TTTalkContent.Channel channel);
    }
}
