/*
 * Shows calendar events that match a search query in a list backed by a cursor adapter. search()
 * creates the adapter on its first call, clears the list for queries under two characters, and
 * otherwise shows the spinner and starts the adapter's filter. CursorAdapter's filter calls
 * runQueryOnBackgroundThread on a worker thread to fetch matching events from the content store,
 * then posts a main-thread step that hides the spinner and either drops the footer or switches it
 * to its empty state. The fragment listens to ChannelManager from onCreate to onDestroy, and the
 * edit and delete callbacks rerun the last query.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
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

import app.chat.BackgroundTask.FeedListener;
import app.chat.ChannelManager;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.EventEntity;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.EventEntity;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;

import java.util.Calendar;

import logging.Logger;
import util.DensityUtils;
import util.StringFormatter;

public class SearchCalendarFragment extends BaseFragment
{
	/**
	 * Footer row added under the results, in either the loading state or the empty state.
	 */
	private LoadState loadMoreView = null;

	/**
	 * Kept from onCreateView so newView can inflate a row if the superclass returns none.
	 */
	private LayoutInflater inflater = null;
	private SearchActivity activity = null;

	private UiListView listView = null;
	private SearchCalendarAdapter adapter = null;

	private View loadingLayout = null;

	private ContentStore store = ContentStore.getInstance();

	private ChannelManager syncManager = null;

	/**
	 * Last query of two or more characters, used for highlighting, for the detail screen and for
	 * reruns after edits or deletes; shorter queries leave it unchanged.
	 */
	private String query = null;

	/**
	 * One Calendar shared by every bindView call, reset with setTimeInMillis before each read.
	 */
	private Calendar calendar = Calendar.getInstance();

	public static SearchCalendarFragment newInstance()
	{
		SearchCalendarFragment fragment = new SearchCalendarFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.activity = (SearchActivity) getActivity();

		System.currentTimeMillis();
		this.syncManager = ChannelManager.getInstance(this.activity);
		this.syncManager.addListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.search_calendar_fragment, container, false);
		this.inflater = inflater;

		this.loadMoreView = (LoadState) inflater.inflate(R.layout.load_state, null);

		ProgressBar progressBar = (ProgressBar) ViewFinder.find(v, R.id.loading_progress);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		// The spinner sits one sixth of the way down the screen, e.g. a 1920 px tall screen gives
		// a 320 px top margin.
		int topMargin = DensityUtils.getScreenHeight(getResources()) / 6;
		params.setMargins(0, topMargin, 0, 0);

		this.loadingLayout = ViewFinder.find(v, R.id.layout_loading);
		this.loadingLayout.setVisibility(View.INVISIBLE);

		this.listView = (UiListView) ViewFinder.find(v, R.id.list_view);
		this.listView.setOnItemClickListener(this.itemClickListener);
		// The list stays hidden until the first search() call creates the adapter and makes it
		// visible.
		this.listView.setVisibility(View.GONE);
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Any drag or fling hides the soft keyboard; only the idle state leaves it alone.
				if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					SearchCalendarFragment.this.activity.hideSoftInput();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});
		return v;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters before the views go, so edit or delete callbacks no longer arrive for this
		// fragment.
		this.syncManager.removeListener(this);

		// changeCursor(null) closes the current result cursor; the adapter is null if search() was
		// never called.
		if(this.adapter != null)
			this.adapter.replaceCursor(null);

		this.listView.setAdapter(null);
	}

	private void showLoading()
	{
		if(this.loadingLayout.getVisibility() != View.VISIBLE)
			this.loadingLayout.setVisibility(View.VISIBLE);
	}

	private void hideLoading()
	{
		this.loadingLayout.setVisibility(View.INVISIBLE);
	}


	@Override
	public void search(CharSequence query )
	{
		try
		{
			// The adapter is created with no cursor on the first search; rows appear once the
			// filter delivers a cursor.
			if(this.adapter == null)
			{
				if(this.listView.getVisibility() != View.VISIBLE)
					this.listView.setVisibility(View.VISIBLE);
				this.adapter = new SearchCalendarAdapter(this.activity, R.layout.item_list_search_calendar, null);
				this.listView.setAdapter(this.adapter);
			}

			// A one-character query such as "a" empties the list and removes the footer without
			// starting a query, and this.query keeps the previous value.
			if(query.length() < 2)
			{
				this.adapter.replaceCursor(null);

				if(this.listView.getFooterViewsCount() > 0)
					this.listView.removeFooterView(this.loadMoreView);
			}
			else
			{
				this.query = query.toString();
				showLoading();

				// The filter runs asynchronously, so the spinner shown above is hidden later by
				// the runnable posted from runQueryOnBackgroundThread.
				this.adapter.getFilter().filter(this.query);

				// The footer count check keeps the footer from being added twice when queries
				// follow each other.
				if(this.listView.getFooterViewsCount() == 0)
				{
					this.listView.addFooterView(this.loadMoreView);
					this.loadMoreView.showLoading();
				}
			}

		}
		catch(Exception e)
		{
			Logger.error("SearchCalendarFragment", "search - Exception=[" + e.getMessage() + "]", e);
		}
	}

	@Override
	public void onMessageEdited(FeedListener taskContext, TTTalkContent.CalendarEvent event)
	{
		// Skips the rerun once the fragment is no longer attached, as search() touches its views.
		if(!isAdded()) return;

		search(this.query);
	}

	@Override
	public void onMessageDeleted(FeedListener taskContext, TTTalkContent.CalendarEvent event)
	{
		if(!isAdded()) return;

		search(this.query);
	}
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			SearchCalendarFragment.this.hideKeyboard();

			// The tag is the CalendarViewHolder set in newView; rows without one are logged and
			// ignored.
			CalendarViewHolder holder = (CalendarViewHolder) view.getTag();

			if(holder == null)
			{
				Logger.warn("SearchCalendarFragment", "onItemClick - position=" + position + ", holder is NULL Excepton");
				return;
			}

			EventEntity event = holder.event;
			// Opens the event's feed by type and id and passes the query along for highlighting
			// there.
			FeedDetailActivity.startSearch(SearchCalendarFragment.this.activity, event.feedType, event.feedId, SearchCalendarFragment.this.query);
		}
	};

	/**
	 * Holds one row's text views plus the event last bound to it, stored as the row view's tag for
	 * bindView and the click listener.
	 */
	private static class CalendarViewHolder extends RecyclerView.ViewHolder
	{
		public EventEntity event = null;

		public TextView senderText = null;
		public TextView dateText = null;
		public TextView nameText = null;

		public CalendarViewHolder(View itemView)
		{
			super(itemView);
			this.senderText = (TextView) ViewFinder.find(itemView, R.id.event_sender_text);
			this.nameText = (TextView) ViewFinder.find(itemView, R.id.event_name_text);
			this.dateText = (TextView) ViewFinder.find(itemView, R.id.event_date_text);
		}
	}

	private class SearchCalendarAdapter extends ResourceCursorAdapter
	{
		public SearchCalendarAdapter(Activity context, int layout, Cursor c)
		{
			// The false argument turns off automatic requery; new results only arrive through
			// changeCursor or the filter.
			super(context, layout, c, false);
		}

		/**
		 * Swaps in the new cursor and closes the old one; always returns true.
		 */
		public boolean replaceCursor(Cursor cursor)
		{
			changeCursor(cursor);
			return true;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			CalendarViewHolder holder = (CalendarViewHolder)view.getTag();
			Resources res = SearchCalendarFragment.this.getResources();

			// Maps the current cursor row to an EventEntity; the holder keeps it so a click can
			// open that event.
			EventEntity event = TTTalkContent.fromCursor(cursor, EventEntity.class);
			holder.event = event;

			holder.nameText.setText(StringFormatter.highlightSnippet(SearchCalendarFragment.this.query, event.title, 256));

			// In the else branch userName is empty, so the ternary there always yields the
			// unknown-user string.
			if(!TextUtils.isEmpty(event.userName))
			{
				holder.senderText.setText(StringFormatter.highlight(SearchCalendarFragment.this.query, event.userName));
			}
			else
			{
				holder.senderText.setText(!TextUtils.isEmpty(event.userName) ? event.userName : res.getString(R.string.user_unknown));
			}

			// Compares day-of-year of start and end: an event from 09:00 to 11:00 on one day gives
			// equal values and takes the first branch.
			SearchCalendarFragment.this.calendar.setTimeInMillis(event.eventStart);
			int fromDay = SearchCalendarFragment.this.calendar.get(Calendar.DAY_OF_YEAR);

			SearchCalendarFragment.this.calendar.setTimeInMillis(event.eventEnd);
			int toDay = SearchCalendarFragment.this.calendar.get(Calendar.DAY_OF_YEAR);

			// Same day: the end is shown as a time only
			if(fromDay == toDay)
			{
				String time1 = StringFormatter.formatDateTime(context, event.eventStart);
				String time2 = StringFormatter.formatTime(context, event.eventEnd);
				holder.dateText.setText(String.format("%s ~ %s", time1, time2));
			}
			else
			{
				// Start and end fall on different days, so both are shown as full date and time.
				String time1 = StringFormatter.formatDateTime(context, event.eventStart);
				String time2 = StringFormatter.formatDateTime(context, event.eventEnd);
				holder.dateText.setText(String.format("%s ~ %s", time1, time2));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// The superclass inflates the layout passed to the constructor; the holder is created
			// once per view and reused on every later bind.
			View view = super.newView(context, cursor, parent);

			if(view == null)
				view = SearchCalendarFragment.this.inflater.inflate(R.layout.item_list_search_calendar, null);

			CalendarViewHolder holder = new CalendarViewHolder(view);
			view.setTag(holder);
			return view;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(final CharSequence query)
		{
			// A detached fragment gets no query; the filter then sets a null cursor and the list
			// empties.
			if( !isAdded() ) return null;
			
			String queryString = "";
			if(query != null)
				queryString = query.toString();

			final  Cursor result = SearchCalendarFragment.this.store.searchEventFeeds(queryString);
			// This method runs on a worker thread, so the spinner and footer updates are posted to
			// the main thread.
			TTTalkApplication.MainHandler.post(new Runnable() {
				@Override
				public void run()
				{
					SearchCalendarAdapter.this.notifyDataSetChanged();
					SearchCalendarFragment.this.hideLoading();

					// With rows and a footer present, the footer is removed; with rows and no
					// footer, nothing changes; with zero rows the footer stays.
					int count = result.getCount();

					// With zero rows the footer says that nothing was found.
					if(count > 0 && SearchCalendarFragment.this.listView.getFooterViewsCount() > 0)
						SearchCalendarFragment.this.listView.removeFooterView(SearchCalendarFragment.this.loadMoreView);
					else if(count == 0)
						SearchCalendarFragment.this.loadMoreView.showEmpty();
				}
			});
			return result;
		}
	}
}
