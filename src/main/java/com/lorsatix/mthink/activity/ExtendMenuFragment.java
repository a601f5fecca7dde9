/*
 * Shows the extend menus of one menu type from the content store in a drag-sortable list, and
 * opens each menu's target when it is tapped. The menu type comes in through the fragment
 * arguments in onCreate. onCreateView then uses it to pick the title and to load the menus. The
 * right title button switches edit mode, which the drop listener and the row factory both check.
 * Pressing it while leaving edit mode writes each menu's list position back as its stored order
 * and tells ChannelManager. The `menus` list is shared state: it backs the adapter, the row
 * factory and the order save.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.sortlist.DragSortListView;

import java.util.ArrayList;

import adapter.SettingListAdapter;
import dialog.DialogHelper;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import app.chat.ChannelManager;
import logging.Logger;
import api.UrlBuilder;
import api.RequestCallback;
import app.settings.SettingsStore2;
import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.TicketResponse;
import util.StringFormatter;

public class ExtendMenuFragment extends PageFragment {
    /**
     * Notified when the left title button is pressed; may stay null, in which case the press does
     * nothing.
     */
    private ExtendMenuBackListener backListener = null;
    private LayoutInflater inflater = null;
    private Activity activity = null;

    private View titleLayout = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private DragSortListView listView = null;

    /**
     * Created in onCreateView over `menus`; setEditMode and the drop listener depend on it, so
     * they must not run before the view exists.
     */
    private DragSortListView.DragSortAdapter<TTTalkContent.ExtendMenu> menuAdapter = null;
    private TTTalkContent.ContentStore menuStore = TTTalkContent.ContentStore.getInstance();
    /**
     * Filled in onCreateView. Positions in this list are used both to render rows and as the order
     * values that saveMenuOrder writes.
     */
    private ArrayList<TTTalkContent.ExtendMenu> menus = new ArrayList<TTTalkContent.ExtendMenu>();

    /**
     * Read by the drop listener, the row factory and the title click handler; changed only through
     * setEditMode.
     */
    private boolean editMode = false;
    /**
     * Default used when the argument is absent. A value of 10 selects the notice title and notice
     * launch, 20 selects the link title, and any other value uses the link-type dispatch.
     */
    private int menuType = 10;

    /**
     * Builds one update per menu, keyed by that menu's code URI, and applies them as a single
     * batch. Failures surface as the declared exceptions, which the title click handler catches.
     */
    private void saveMenuOrder() throws OperationApplicationException, RemoteException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < menus.size(); ++i) {
            TTTalkContent.ExtendMenu apply = menus.get(i);

            ContentValues values = new ContentValues();
            // Order is the list index. For example, menus [A, B, C] store A=0, B=1 and C=2.
            values.put("extend_menu_order", Integer.valueOf(i));

            operations.add(ContentProviderOperation
                    .newUpdate(TTTalkContent.ExtendMenu.buildCodeUri(apply.menuCode))
                    .withValues(values)
                    .build());
        }

        // With no menus there is nothing to write, so the provider is not called.
        if (!operations.isEmpty()) {
            activity.getContentResolver().applyBatch("com.lorsatix.mthink.khu.store.provider", operations);
        }
    }

    /**
     * The type is stored in the arguments bundle rather than a field, so the framework restores it
     * when it recreates the fragment.
     */
    public static ExtendMenuFragment newInstance(int menuType) {
        ExtendMenuFragment fragment = new ExtendMenuFragment();
        Bundle args = new Bundle();
        args.putInt("tttalk_fragment_extnend_menu_type", menuType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Dragging is allowed only in edit mode. The data set is refreshed so that every visible row
     * re-runs the row factory and shows or hides its drag handle.
     */
    private void setEditMode(boolean enable) {
        editMode = enable;
        listView.setDragEnabled(editMode);

        if (!editMode) {
            rightButton.setText(R.string.action_edit);
            menuAdapter.notifyDataSetChanged();
        } else {
            rightButton.setText(R.string.action_done);
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void setBackListener(ExtendMenuBackListener listener) {
        backListener = listener;
    }

    @Override
    public int getInvalidId() {
        return 32;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        final Bundle args = getArguments();
        if (Logger.enabled) Logger.debug("ExtendMenuListFragment", "onCreate - ExtendMenuListFragment create");

        // The key must match the one written by newInstance; otherwise the default of 10 applies.
        menuType = args.getInt("tttalk_fragment_extnend_menu_type", 10);
    }

    /**
     * Handles both title buttons. The left one hands control back to the host, and the right one
     * toggles edit mode.
     */
    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int clickedId = v.getId();
            if (clickedId == R.id.title_left_button) {
                if (backListener != null) backListener.onBackClick(ExtendMenuFragment.this);
            } else if (clickedId == R.id.title_right_button) {
                // Saving happens only on the press that leaves edit mode. Menus reordered by
                // dragging are written before the mode flips.
                if (!menus.isEmpty() && editMode) {
                    try {
                        saveMenuOrder();
                        ChannelManager.getInstance(activity).updateExtendMenuOrder(menuType);
                    } catch (Exception e) {
                        Logger.error("ExtendMenuListFragment",
                                "onClick.applyChannelOrder - Exception=" + e.getMessage(), e);
                    }
                }
                // Runs even when saving threw, so the screen still leaves edit mode after a logged
                // failure.
                setEditMode(!editMode);
            }
        }
    };

    /**
     * Routes a tapped menu by menu type and then by its numeric link type. Rows without a menu
     * code are ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            TTTalkContent.ExtendMenu item = (TTTalkContent.ExtendMenu) adapterView.getItemAtPosition(position);
            if (item != null && item.menuCode != null) {
                // Notice menus open NoticeActivity for the category given by the menu code, named
                // by the menu name.
                if (menuType == 10) {
                    NoticeActivity.launchWithCategory(activity, item.menuName, item.menuCode);
                } else {
                    // linkType is stored as text and parsed here. Link types other than 10, 30 and
                    // 40 fall through the switch and do nothing.
                    int linkType = Integer.parseInt(item.linkType);
                    switch (linkType) {
                        case 10:
                            // Links with this custom scheme first need a ticket from the server
                            // before the web view can open them.
                            if (item.linkText.startsWith("mthinkslo://")) {
                                UrlBuilder.requestTicket(activity, 0, new RequestCallback() {
                                    // Created together with the callback, so onStart, onSuccess
                                    // and onFailure all work on the same dialog.
                                    final LoadingDialog loading = LoadingDialogs.create(activity);
                                    @Override
                                    public void onStart(int reqKey, String url) {
                                        // The dialog cannot be cancelled, which keeps further taps
                                        // out until the ticket request ends.
                                        loading.setCancelable(false);
                                        loading.show();
                                    }

                                    @Override
                                    public void onSuccess(int reqKey, String url, BaseResponse response) {
                                        if (loading.isShowing()) loading.dismiss();
                                        TicketResponse ticketRes = (TicketResponse) response;
                                        // drop the "mthinkslo://" scheme and append the ticket as a query parameter
                                        String targetUrl = item.linkText.substring(12)
                                                + StringFormatter.getQuerySeparator(item.linkText)
                                                + "ticket=" + ticketRes.ticket;
                                        TTTalkWebview.open(activity, item.menuName, targetUrl);
                                    }

                                    @Override
                                    public void onFailure(int i, int i2, ErrorResponse errorResponse) {
                                        if (loading.isShowing()) loading.dismiss();
                                        try {
                                            Dialog errorConfirm = DialogHelper.create(activity, 0xff000000L, errorResponse.message,
                                                    new DialogHelper.ConfirmListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                            );
                                            errorConfirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                }
                                            });
                                            errorConfirm.show();
                                        } catch (Exception e) {
                                            Logger.error("ExtendMenuListFragment",
                                                    "onHttpSendFailure - Exception=" + e.getMessage(), e);
                                        }
                                    }

                                    @Override
                                    public BaseResponse parseResponse(int code, String subCode, String rawResponse) {
                                        // Supplies the typed response that onSuccess expects.
                                        return BaseResponse.parseAs(TicketResponse.class, rawResponse);
                                    }
                                });
                            } else {
                                // Links without the custom scheme are opened in the web view as
                                // they are.
                                TTTalkWebview.open(activity, item.menuName, item.linkText);
                            }
                            break;
                        // Starts an installed app whose package name is in linkText, preferring
                        // its TV launcher entry. If no launch intent exists, it opens downloadUrl;
                        // if any step throws, it opens the market page for that package.
                        case 40:
                            try {
                                PackageManager pm = activity.getPackageManager();
                                Intent intent = null;
                                // TV용 앱이 있으면...
                                try {
                                    intent = pm.getLeanbackLaunchIntentForPackage(item.linkText);
                                } catch (NoSuchMethodError e) {
                                    // 대응하지 않음
                                }
                                if (intent == null) {
                                    intent = pm.getLaunchIntentForPackage(item.linkText);
                                }
                                if (intent != null) {
                                    // Starts the app in its own task and brings an existing task
                                    // to the front instead of stacking it onto this one.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                    startActivity(intent);
                                } else {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.downloadUrl));
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                Logger.error("ExtendMenuListFragment",
                                        "[LINK_TYPE_APPLICATION] - Exception=" + e.getMessage(), e);
                                String app = "market://details?id=" + item.linkText;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app));
                                startActivity(intent);
                            }
                            break;
                        // Hands linkText to whatever activity handles ACTION_VIEW for that URI.
                        case 30:
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.linkText));
                            activity.startActivity(intent);
                            break;
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the title bar and creates the drag-sort list in code. The list is added to
        // list_container in the inflated layout.
        final View fragmentView = inflater.inflate(R.layout.extendmenu_list_fragment, container, false);

        this.inflater = inflater;
        titleLayout = ViewFinder.find(fragmentView, R.id.layout_title);
        titleLayout.setVisibility(View.VISIBLE);

        ViewFinder.find(titleLayout, R.id.title_background);

        titleText = (TextView) ViewFinder.find(titleLayout, R.id.title_title_text);
        leftButton = (Button) ViewFinder.find(titleLayout, R.id.title_left_button);
        rightButton = (Button) ViewFinder.find(titleLayout, R.id.title_right_button);
        leftButton.setOnClickListener(titleClickListener);
        rightButton.setOnClickListener(titleClickListener);
        styleButton(rightButton, R.string.action_edit);
        rightButton.setVisibility(View.INVISIBLE);

        SettingsStore2 prefsStore = SettingsStore2.getInstance(activity);
        // Menu types other than 10 and 20 keep the layout's default title text.
        if (menuType == 20) {
            titleText.setText(prefsStore.getLinkSection());
        } else if (menuType == 10) {
            titleText.setText(prefsStore.getNoticeSection());
        }

        // Used as a one-pixel line between rows; see setDividerHeight below.
        ColorDrawable divider = new ColorDrawable(activity.getResources().getColor(R.color.color_divider));

        // onCreateView can run again for the same fragment instance, so the list is cleared first
        // to avoid duplicate menus.
        menus.clear();
        menus.addAll(menuStore.getExtendMenus(menuType));
        // Reordering needs two menus at least; with fewer the button stays hidden.
        rightButton.setVisibility(menus.size() > 1 ? View.VISIBLE : View.INVISIBLE);

        // The handle id must match the drag handle view inside item_list_extend_menu, which
        // ExtendMenuViewHolder looks up by the same id.
        listView = new DragSortListView(activity, R.id.menu_drag_handle);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Dragging starts disabled and is turned on only by setEditMode(true).
        listView.setDragEnabled(false);
        listView.setOnItemClickListener(itemClickListener);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalFadingEdgeEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setSelector(android.R.color.transparent);
        listView.setDragEnabled(false);
        listView.setDivider(divider);
        listView.setDividerHeight(1);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setHeightCollapsed(1);
        // Drops only reorder the list in memory. The stored order changes when the right button
        // leaves edit mode.
        listView.setDropListener(dropListener);

        // Rows are produced by menuViewFactory rather than by the adapter itself.
        menuAdapter = new DragSortListView.DragSortAdapter<TTTalkContent.ExtendMenu>(activity, menus);
        menuAdapter.setViewProvider(menuViewFactory);
        listView.setAdapter(menuAdapter);

        ViewGroup parent = (ViewGroup) ViewFinder.find(fragmentView, R.id.list_container);
        parent.addView(listView);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Moves a dragged menu from one position to another. For example, from=0 and to=2 on [A, B, C]
     * removes A to give [B, C], then inserts it at 2 to give [B, C, A].
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Drops are ignored outside edit mode, even if the list reports one.
            if (!editMode) return;
            if (from != to) {
                TTTalkContent.ExtendMenu item = menuAdapter.getItem(from);
                if (item != null) {
                    menuAdapter.remove(item);
                    menuAdapter.insert(item, to);
                    // Keeps the single-choice check mark on the moved row instead of on whatever
                    // row now sits at its old position.
                    listView.moveCheckState(from, to);
                }
            }
        }
    };

    /**
     * Used only as a holder object stored in a ListView row's tag. It caches the row's views so
     * recycled rows skip the lookups.
     */
    private static class ExtendMenuViewHolder extends RecyclerView.ViewHolder {
        public TTTalkContent.ExtendMenu menu;
        public View dragHandle;
        public TextView nameText;

        public ExtendMenuViewHolder(View rootView) {
            super(rootView);

            dragHandle = ViewFinder.find(rootView, R.id.menu_drag_handle);
            nameText = (TextView) ViewFinder.find(rootView, R.id.menu_name_text);
        }
    }

    /**
     * Renders one menu row, reusing convertView and its tagged holder when the list supplies one.
     */
    private SettingListAdapter.ListItemViewProvider menuViewFactory = new SettingListAdapter.ListItemViewProvider() {
        @Override
        public View getView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
            ExtendMenuViewHolder viewHolder = null;
            View view = null;
            if (convertView == null) {
                // New rows are inflated with the inflater kept from onCreateView, so rows cannot
                // be built before that method has run.
                view = inflater.inflate(R.layout.item_list_extend_menu, parent, false);
                viewHolder = new ExtendMenuViewHolder(view);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ExtendMenuViewHolder) convertView.getTag();
            }

            // Reads from `menus` by position, so it relies on this list matching the adapter's
            // order.
            TTTalkContent.ExtendMenu menu = menus.get(position);
            viewHolder.menu = menu;

            if (menu != null) {
                if (editMode) {
                    viewHolder.dragHandle.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so the handle takes no space when not in edit
                    // mode.
                    viewHolder.dragHandle.setVisibility(View.GONE);
                }
                viewHolder.nameText.setText(menu.menuName);
            }

            return view;
        }
    };

    /**
     * Implemented by the host to leave this screen. The fragment passes itself so the host can
     * tell which page asked.
     */
    public interface ExtendMenuBackListener {
        void onBackClick(ExtendMenuFragment fragment);
    }
}
