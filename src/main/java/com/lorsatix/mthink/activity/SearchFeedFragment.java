/*
 * Shows feed search results in a list and keeps them up to date. search() creates the adapter
 * lazily and either clears it for queries under two characters or starts its filter. The adapter's
 * runQueryOnBackgroundThread fetches a cursor from the content store and posts a main-thread step
 * that hides the spinner and updates the footer. bindView fills each row from that cursor through
 * a view holder stored in the row's tag, and a row tap opens the detail screen with the same
 * query. Edit and delete callbacks from ChannelManager re-run the last query. The listener
 * registered in onCreate is removed in onDestroy, which also drops the cursor and recycles pooled
 * bitmaps.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.BackgroundTask;
import app.chat.ChannelManager;
import app.chat.ProfileViewer;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;

import config.AppConfig;
import logging.Logger;
import api.UrlBuilder;
import util.DensityUtils;
import util.StringFormatter;

public class SearchFeedFragment extends BaseFragment {
    private LoadState loadStateView = null;
    private LayoutInflater inflater = null;
    private SearchActivity activity = null;
    private UiListView listView = null;
    private SearchFeedAdapter adapter = null;
    private View loadingLayout = null;

    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
    private ChannelManager feedManager = null;
    /**
     * Holds bitmaps taken from row photos for the profile viewer. They are recycled in onDestroy,
     * so none may be used after the fragment is destroyed.
     */
    private ImageLoader.BitmapPool bitmapPool = new ImageLoader.BitmapPool();
    private RequestManager requestManager = null;

    /**
     * Only set for queries of two or more characters. Typing "ab" and then "a" keeps "ab" here, so
     * highlighting, re-searches and the detail screen keep using "ab".
     */
    private String query = null;
    /**
     * Fixed "now" for every row's relative time, so all rows are measured against the same instant
     * for the fragment's whole life.
     */
    private long createdTime = 0;

    public static SearchFeedFragment newInstance() {
        SearchFeedFragment fragment = new SearchFeedFragment();
        return fragment;
    }

    /**
     * Created once per row view in newView and kept in the view's tag, so bindView and the click
     * listener can reach the child views without looking them up again.
     */
    private static class SearchFeedViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView photo = null;
        public TextView userName = null;
        public TextView recipientText = null;
        public TextView dateTime = null;
        public TextView titleText = null;
        public TextView contentText = null;
        public View bookmarkIcon = null;
        public View attachFileIcon = null;
        public TextView attachFileCount = null;
        public View attachLocationIcon = null;
        public View attachCalendarIcon = null;

        /**
         * Set on every bind, so a recycled row always carries the event it currently shows; the
         * click listener reads it.
         */
        public TTTalkContent.CalendarEvent feedItem = null;

        public SearchFeedViewHolder(View itemView) {
            super(itemView);

            photo = (CircleImageView)ViewFinder.find(itemView, R.id.user_photo_image);
            userName = (TextView)ViewFinder.find(itemView, R.id.user_name_text);
            recipientText = (TextView)ViewFinder.find(itemView, R.id.recipient_text);
            dateTime = (TextView)ViewFinder.find(itemView, R.id.datetime_text);
            titleText = (TextView)ViewFinder.find(itemView, R.id.title_text);
            contentText = (TextView)ViewFinder.find(itemView, R.id.content_text);
            bookmarkIcon = ViewFinder.find(itemView, R.id.bookmark_icon);
            attachFileIcon = ViewFinder.find(itemView, R.id.attach_file_icon);
            attachFileCount = (TextView)ViewFinder.find(itemView, R.id.attach_file_count);
            attachLocationIcon = ViewFinder.find(itemView, R.id.attach_location_icon);
            attachCalendarIcon = ViewFinder.find(itemView, R.id.attach_calendar_icon);
        }
    }

    @Override
    public void onMessageEdited(BackgroundTask.FeedListener registeredFeedListener, TTTalkContent.CalendarEvent feedItem) {
        if (!isAdded()) {
            return;
        }

        // Re-runs the stored query so that an edited message is shown again with its current
        // content.
        search(query);
    }

    @Override
    public void onMessageDeleted(BackgroundTask.FeedListener registeredFeedListener, TTTalkContent.CalendarEvent feedItem) {
        if (!isAdded()) {
            return;
        }

        // Re-runs the stored query so that a deleted message drops out of the results.
        search(query);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast means the host must be a SearchActivity; hideSoftInput and the detail launch
        // rely on it.
        activity = (SearchActivity)getActivity();
        requestManager = ImageLoader.withFragment(this);

        createdTime = System.currentTimeMillis();
        feedManager = ChannelManager.getInstance(activity);
        // Paired with removeListener in onDestroy; without that, the manager would keep calling a
        // destroyed fragment.
        feedManager.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView =
                inflater.inflate(R.layout.search_feed_fragment, container, false);

        this.inflater = inflater;

        // 검색결과 목록의 하단에 메시지를 보여줄 뷰
        loadStateView = (LoadState)inflater.inflate(R.layout.load_state, null);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((ProgressBar) ViewFinder.find(fragmentView, R.id.loading_progress)).getLayoutParams();
        // Pushes the spinner down by one sixth of the screen height, e.g. 320 px on a 1920 px
        // screen.
        params.setMargins(0, DensityUtils.getScreenHeight(getResources()) / 6, 0, 0);

        loadingLayout = ViewFinder.find(fragmentView, R.id.layout_loading);
        loadingLayout.setVisibility(View.INVISIBLE);

        listView = (UiListView)ViewFinder.find(fragmentView, R.id.list_view);
        listView.setOnItemClickListener(itemClickListener);
        // Hidden until the first search creates the adapter and makes the list visible.
        listView.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state other than idle (0) means the user is scrolling or flinging, so the
                // keyboard is hidden to show more results.
                if (scrollState != 0) {
                    activity.hideSoftInput();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        feedManager.removeListener(this);

        if (adapter != null) {
            // changeCursor closes the old cursor, so results from the store are not leaked.
            adapter.replaceCursor(null);
        }
        listView.setAdapter(null);
        bitmapPool.clear();
    }

    @Override
    public void search(CharSequence query) {
        try {
            // The adapter is built on the first search, which needs the views from onCreateView,
            // so search must not be called before them.
            if (adapter == null) {
                if (listView.getVisibility() != View.VISIBLE) {
                    listView.setVisibility(View.VISIBLE);
                }
                adapter = new SearchFeedAdapter(activity, R.layout.item_list_search_feed, null);
                listView.setAdapter(adapter);
            }

            // Queries of zero or one character clear the list and remove the footer without
            // querying. Any exception, for example from a null query, is logged here and not
            // thrown.
            if (query.length() < 2) {
                adapter.replaceCursor(null);

                if (listView.getFooterViewsCount() > 0) {
                    listView.removeFooterView(loadStateView);
                }

            } else {
                this.query = query.toString();
                showLoading();

                // The filter runs the query through runQueryOnBackgroundThread off the main thread
                // and then swaps in the new cursor.
                adapter.getFilter().filter(this.query);

                // The footer shows a loading message until the posted step in
                // runQueryOnBackgroundThread either removes it or switches it to empty.
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(loadStateView);
                    loadStateView.showLoading();
                }
            }
        } catch (Exception e) {
            Logger.error("SearchFeedFragment", "search - Exception=[" + e.getMessage() + "]", e);
        }
    }

    private void showLoading() {
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.INVISIBLE);
    }

    private class SearchFeedAdapter extends ResourceCursorAdapter {
        public SearchFeedAdapter(Activity activity, int layoutResId, Cursor cur) {
            // False turns off automatic requery, so new data comes in only through the filter or
            // replaceCursor.
            super(activity, layoutResId, cur, false);
        }

        public boolean replaceCursor(Cursor cursor) {
            changeCursor(cursor);

            return true;
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            SearchFeedViewHolder holder = (SearchFeedViewHolder)view.getTag();
            // Builds the event from the current cursor row; every other field of the row is read
            // from it except the content snippet.
            final TTTalkContent.CalendarEvent event = TTTalkContent.fromCursor(cursor, TTTalkContent.EventEntity.class);
            holder.feedItem = event;
            final Resources resources = getResources();

            // A new listener is set on every bind so that it captures this row's event. The
            // profile opens only if the sender is a known contact and a bitmap can be taken from
            // the photo view.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CircleImageView photoImage = (CircleImageView)v;
                    TTTalkContent.ContactInfo contactInfo = contentStore.getUser(event.senderId);
                    if (contactInfo != null) {
                        Bitmap bitmap = bitmapPool.getDrawableBitmap(event.senderId, photoImage);
                        if (bitmap != null) {
                            ProfileViewer profileViewer = ProfileViewer.getInstance();
                            profileViewer.attach(activity);
                            profileViewer.showProfile(requestManager, photoImage, bitmap, contactInfo);
                        }
                    }
                }
            });

            // Shows the default thumb first, then loads the sender's thumb into the same view,
            // which replaces any image left from an earlier row.
            ImageLoader.loadUserThumb(requestManager, UrlBuilder.getThumbUrl(event.thumbUrl), holder.photo);

            TTTalkContent.FeedRecipient recpt = null;
            int recptCount = event.recipients.size();

            // With no recipients the text is cleared and a warning is logged.
            if (recptCount > 0) {
                recpt = event.getPrimaryRecipient();
                String recptName = "";

                if (!TextUtils.isEmpty(recpt.recipientName)) {
                    recptName = recpt.recipientName;
                } else {
                    recptName = resources.getString(R.string.user_unknown);
                }
                // When real names are on and the recipient is of type 0, the contact's name
                // replaces the stored recipient name, if the contact is known.
                if (AppConfig.AppFeatures.isShowRealName() && recpt.recipientType == 0) {
                    TTTalkContent.ContactInfo contactInfo = TTTalkContent.ContentStore.getInstance().getUser(recpt.recipientId);

                    if (contactInfo != null) {
                        recptName = StringFormatter.formatName(contactInfo.userName, contactInfo.realName);
                    }
                }

                if (recptCount == 1) {
                    holder.recipientText.setText(recptName);
                } else {
                    // With several recipients only the primary one is named, plus the rest as a
                    // count: for 3 recipients this passes the name and 2.
                    holder.recipientText.setText(
                            resources.getString(R.string.recipient_display_name, recptName, (recptCount - 1)));
                }
            } else {
                holder.recipientText.setText("");
                Logger.warn("SearchFeedFragment", "onBindViewHolder - recpts is 0");
            }
            if (!TextUtils.isEmpty(event.getDisplayName())) {
                // The sender name is highlighted with the current query; an empty name falls to
                // the unknown-user string.
                holder.userName.setText(StringFormatter.highlight(SearchFeedFragment.this.query, event.getDisplayName()));
            } else {
                holder.userName.setText((!TextUtils.isEmpty(event.getDisplayName())) ? event.getDisplayName() : resources.getString(R.string.user_unknown));
            }
            holder.dateTime.setText(StringFormatter.formatRelativeTime(activity, event.createDate, createdTime));
            holder.bookmarkIcon.setVisibility((event.bookmark) ? View.VISIBLE : View.INVISIBLE);

            if (!TextUtils.isEmpty(event.title)) {
                holder.titleText.setVisibility(View.VISIBLE);
                // GONE instead of INVISIBLE lets the content text move up when there is no title.
                holder.titleText.setText(StringFormatter.highlight(SearchFeedFragment.this.query, event.title));
            } else {
                holder.titleText.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(event.sumupText)) {
                // Checks sumupText but shows the text from column 8 of the cursor, cut to a
                // snippet around the query with a limit of 640.
                String convertedText = cursor.getString(8);
                holder.contentText.setText(StringFormatter.highlightSnippet(SearchFeedFragment.this.query, convertedText, 640));
            } else {
                holder.contentText.setText("");
            }

            // The count is shown only together with the file icon; both are GONE for events
            // without files.
            if (event.hasFiles()) {
                holder.attachFileIcon.setVisibility(View.VISIBLE);
                holder.attachFileCount.setVisibility(View.VISIBLE);
                holder.attachFileCount.setText(
                        Integer.toString(event.getFileCount()));
            } else {
                holder.attachFileIcon.setVisibility(View.GONE);
                holder.attachFileCount.setVisibility(View.GONE);
            }

            holder.attachLocationIcon.setVisibility(
                    (event.hasPlace()) ? View.VISIBLE : View.GONE);

            holder.attachCalendarIcon.setVisibility(
                    (event.hasEventStart()) ? View.VISIBLE : View.GONE);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            // Falls back to inflating the row layout directly if the superclass returns no view.
            if (view == null) view = inflater.inflate(R.layout.item_list_search_feed, null);
            view.setTag(new SearchFeedViewHolder(view));

            return view;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Returns null without querying once the fragment is detached, so no database work is
            // done for a dead screen.
            if (!isAdded()) {
                return null;
            }

            // A null constraint is searched as an empty string.
            final Cursor result = contentStore.searchFeeds(
                    (constraint == null) ? "" : constraint.toString());

            // Runs on the filter's worker thread, so the view changes are posted to the main
            // thread. When the posted step runs, result holds the rows found: with rows the footer
            // is removed, and with none it shows the empty message.
            TTTalkApplication.MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SearchFeedAdapter.this.notifyDataSetChanged();

                    hideLoading();

                    // With no rows the footer says that nothing was found.
                    if ((result.getCount() > 0) && (listView.getFooterViewsCount() > 0)) {
                        listView.removeFooterView(loadStateView);
                    } else if (result.getCount() == 0) {
                        loadStateView.showEmpty();
                    }
                }
            });

            return result;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hideKeyboard();
            SearchFeedViewHolder holder = (SearchFeedViewHolder)view.getTag();
            // A row without a holder tag is logged and ignored instead of opening the detail
            // screen.
            if (holder == null) {
                Logger.warn("SearchFeedFragment", "onItemClick - position=" + position + ", holder is NULL Excepton");
                return;
            }

            TTTalkContent.CalendarEvent feedItem = holder.feedItem;

            // Passes the query so that the detail screen can work with the same search term.
            FeedDetailActivity.startSearch(activity, feedItem.feedType, feedItem.feedId, query);
        }
    };
}
