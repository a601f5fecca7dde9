/*
 * Lists chat rooms that match a search word, using a cursor adapter whose filter fetches rooms
 * from the content store on a worker thread. search() creates the adapter and list on its first
 * call, clears results for queries under two characters, and otherwise shows the spinner and
 * starts the filter. Each row's thumbnail depends on the room type: type 10 shows a group photo,
 * type 30 shows a picture composed from up to four member photos, and other rooms show the single
 * member's photo. Composed pictures are drawn by ThumbnailComposer, stored in a BitmapPool keyed
 * by room topic, and pushed to the row that is still on screen through findHolderByRoomId.
 * Relative dates in every row are measured against startTime, fixed in onCreate.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import app.chat.BackgroundTask;
import app.chat.BackgroundTask.FeedListener;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.Group;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;

import java.util.ArrayList;

import config.AppConfig;
import logging.Logger;
import api.UrlBuilder;
import util.DensityUtils;
import util.StringFormatter;

public class SearchChatFragment extends BaseFragment
{
	/**
	 * Footer row shown under the results while a query runs.
	 */
	private LoadState loadMoreView = null;

	/**
	 * Kept from onCreateView so newView can inflate a row if the superclass returns none.
	 */
	private LayoutInflater inflater = null;
	private SearchActivity activity = null;

	private UiListView listView = null;
	private SearchChatAdapter adapter = null;

	private View loadingLayout = null;

	private ContentStore store = ContentStore.getInstance();
	/**
	 * Composed group thumbnails keyed by room topic, filled by ThumbnailComposer and emptied in
	 * onDestroy.
	 */
	private ImageLoader.BitmapPool bitmapCache = new ImageLoader.BitmapPool();

	/**
	 * Image request manager obtained in onCreate and used by every thumbnail load, including the
	 * background loads in ThumbnailComposer.
	 */
	private RequestManager glideManager = null;

	/**
	 * Last search word of two or more characters, used for highlighting summaries and passed on
	 * when a room is opened.
	 */
	private String searchWord = null;
	/**
	 * Reference time for every relative date in the list, so all rows are measured against the
	 * same instant.
	 */
	private long startTime = 0L;
	/**
	 * Composed thumbnails are square, both sides equal to AppConfig.thumbSize.
	 */
	private int thumbWidth = AppConfig.thumbSize;
	private int thumbHeight = thumbWidth;
	/**
	 * One task context shared by every ThumbnailComposer this fragment starts.
	 */
	private FeedListener taskContext = new FeedListener();

	public static SearchChatFragment newInstance()
	{
		SearchChatFragment fragment = new SearchChatFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.activity = (SearchActivity) getActivity();
		this.glideManager = ImageLoader.withFragment(this);

		// Set once per fragment instance, so dates shown by later searches still count from when
		// the screen was created.
		this.startTime = System.currentTimeMillis();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.search_chat_fragment, container, false);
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
					SearchChatFragment.this.activity.hideSoftInput();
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
		
		// changeCursor(null) closes the current result cursor; the adapter is null if search() was
		// never called.
		if(this.adapter != null)
			this.adapter.replaceCursor(null);

		this.listView.setAdapter(null);
		// Drops the composed thumbnails; a new fragment instance starts with an empty cache.
		this.bitmapCache.clear();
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
				this.adapter = new SearchChatAdapter(this.activity, R.layout.item_list_search_chat, null);
				this.listView.setAdapter(this.adapter);
			}

			// A one-character query empties the list and removes the footer without querying, and
			// searchWord keeps the previous value.
			if(query.length() < 2)
			{
				this.adapter.replaceCursor(null);

				if(this.listView.getFooterViewsCount() > 0)
					this.listView.removeFooterView(this.loadMoreView);
			}
			else
			{
				this.searchWord = query.toString();
				showLoading();

				// The filter runs asynchronously; the spinner shown above is hidden by the
				// runnable posted from runQueryOnBackgroundThread.
				this.adapter.getFilter().filter(this.searchWord);

				// The footer count check keeps the footer from being added twice across searches.
				if(this.listView.getFooterViewsCount() == 0)
				{
					this.listView.addFooterView(this.loadMoreView);
					this.loadMoreView.showLoading();
				}
			}
		}
		catch(Exception e)
		{
			Logger.error("SearchChattFragment", "search - Exception=[" + e.getMessage() + "]", e);
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			SearchChatFragment.this.hideKeyboard();
			
			// The tag is the ChatViewHolder set in newView; rows without one are logged and
			// ignored.
			ChatViewHolder holder = (ChatViewHolder) view.getTag();

			if(holder == null)
			{
				Logger.warn("SearchChattFragment", "onItemClick - position=" + position + ", holder is NULL Excepton");
				return;
			}

			// An empty search word is only logged; the room still opens.
			if(TextUtils.isEmpty(SearchChatFragment.this.searchWord))
				Logger.warn("SearchChattFragment", "onItemClick - position=" + position + ", mSearchWord is Empty !!!!");

			ChatRoom room = holder.room;
			// Opens the chat by its topic, passing the search word and the room's row id so the
			// chat screen can start from the search.
			ChattActivity.startFromSearch(SearchChatFragment.this.activity, room.topic, SearchChatFragment.this.searchWord, room.rowId);
		}
	};

	/**
	 * Scans only the row views currently attached to the list, so a room scrolled off screen
	 * returns null and picks up its cached thumbnail on its next bind; the instanceof test skips
	 * views whose tag is null or another holder type.
	 */
	private ChatViewHolder findHolderByRoomId(String roomId)
	{
		for(int i = 0; i < this.listView.getChildCount(); i++)
		{
			View view = this.listView.getChildAt(i);
			RecyclerView.ViewHolder tag = (RecyclerView.ViewHolder) view.getTag();

			if(tag instanceof ChatViewHolder)
			{
				ChatViewHolder holder = (ChatViewHolder) tag;
				if(holder != null && holder.room != null && roomId.equals(holder.room.topic)) return  holder;
			}
		}

		return null;
	}

	// Composes a group thumbnail from the photos of two to four members
	private class ThumbnailComposer extends BackgroundTask<Void, Void, Bitmap>
	{		
		/**
		 * Member photo URLs in drawing order; the length, always 2, 3 or 4 by the constructors
		 * below, picks the layout.
		 */
		private String[] urls = null;
		
		/**
		 * Room topic used both as the cache key and to find the row to update.
		 */
		private String roomId = null;
		
		public ThumbnailComposer(FeedListener taskContext, String roomId, String url1, String url2)
		{
			super(taskContext);			
			this.roomId = roomId;
			this.urls = new String[] { url1, url2 };
		}

		public ThumbnailComposer(FeedListener taskContext, String roomId, String url1, String url2, String url3)
		{
			super(taskContext);
			this.roomId = roomId;
			this.urls = new String[] { url1, url2, url3 };
		}

		public ThumbnailComposer(FeedListener taskContext, String roomId, String url1, String url2, String url3, String url4)
		{
			super(taskContext);
			this.roomId = roomId;
			this.urls = new String[] { url1, url2, url3, url4 };
		}

	
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			try
			{
				Paint paint = new Paint();
				Rect srcRect = new Rect(0, 0, 0, 0);
				Rect dstRect = new Rect(0, 0, 0, 0);

				Bitmap thunbnail = null;

				// Two members: the middle half of each photo's width fills the left or right half,
				// e.g. a 200 px wide photo gives xOffset 50 and source columns 50 to 150.
				if(this.urls.length == 2)
				{
					Bitmap userThumb1 = ImageLoader.loadUserThumbBitmap(SearchChatFragment.this.glideManager, UrlBuilder.getThumbUrl(urls[0]));
					Bitmap userThumb2= ImageLoader.loadUserThumbBitmap(SearchChatFragment.this.glideManager, UrlBuilder.getThumbUrl(urls[1]));
					thunbnail = Bitmap.createBitmap(SearchChatFragment.this.thumbWidth, SearchChatFragment.this.thumbHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(thunbnail);

					int xOffset = userThumb1.getWidth() / 4;
					srcRect.set(xOffset, 0, xOffset * 3, userThumb1.getHeight());
					// Halves use integer division, so an odd size such as 101 gives a left half 50
					// px wide and a right half 51 px wide.
					dstRect.set(0, 0, SearchChatFragment.this.thumbWidth / 2, SearchChatFragment.this.thumbHeight);
					canvas.drawBitmap(userThumb1, srcRect, dstRect, paint);

					xOffset = userThumb2.getWidth() / 4;
					srcRect.set(xOffset, 0, xOffset * 3, userThumb2.getHeight());
					dstRect.set(SearchChatFragment.this.thumbWidth / 2, 0, SearchChatFragment.this.thumbWidth, SearchChatFragment.this.thumbHeight);
					canvas.drawBitmap(userThumb2, srcRect, dstRect, paint);

					return  thunbnail;
				}
				else if(this.urls.length == 3)
				{
					Bitmap userThumb1 = ImageLoader.loadUserThumbBitmap(SearchChatFragment.this.glideManager, UrlBuilder.getThumbUrl(urls[0]));
					Bitmap userThumb2= ImageLoader.loadUserThumbBitmap(SearchChatFragment.this.glideManager, UrlBuilder.getThumbUrl(urls[1]));
					Bitmap userThumb3 = ImageLoader.loadUserThumbBitmap(SearchChatFragment.this.glideManager, UrlBuilder.getThumbUrl(urls[2]));
					thunbnail = Bitmap.createBitmap(SearchChatFragment.this.thumbWidth, SearchChatFragment.this.thumbHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(thunbnail);

					int yOffset = userThumb1.getHeight() / 4;
					srcRect.set(0, yOffset, userThumb1.getWidth(), yOffset * 3);
					dstRect.set(0, 0, SearchChatFragment.this.thumbWidth, SearchChatFragment.this.thumbHeight / 2);
					canvas.drawBitmap(userThumb1, srcRect, dstRect, paint);

					// The second and third photos are drawn whole into the bottom-left and
					// bottom-right quarters.
					srcRect.set(0, 0, userThumb2.getWidth(), userThumb2.getHeight());
					dstRect.set(0, SearchChatFragment.this.thumbHeight / 2, SearchChatFragment.this.thumbWidth / 2, SearchChatFragment.this.thumbHeight);
					canvas.drawBitmap(userThumb2, srcRect, dstRect, paint);

					srcRect.set(0, 0, userThumb3.getWidth(), userThumb3.getHeight());
					dstRect.set(SearchChatFragment.this.thumbWidth / 2, SearchChatFragment.this.thumbHeight / 2, SearchChatFragment.this.thumbWidth, SearchChatFragment.this.thumbHeight);
					canvas.drawBitmap(userThumb3, srcRect, dstRect, paint);

					return  thunbnail;
				}
				else
				{
					Bitmap userThumb1 = ImageLoader.loadUserThumbBitmap(SearchChatFragment.this.glideManager, UrlBuilder.getThumbUrl(urls[0]));
					Bitmap userThumb2= ImageLoader.loadUserThumbBitmap(SearchChatFragment.this.glideManager, UrlBuilder.getThumbUrl(urls[1]));
					Bitmap userThumb3 = ImageLoader.loadUserThumbBitmap(SearchChatFragment.this.glideManager, UrlBuilder.getThumbUrl(urls[2]));
					Bitmap userThumb4 = ImageLoader.loadUserThumbBitmap(SearchChatFragment.this.glideManager, UrlBuilder.getThumbUrl(urls[3]));
					thunbnail = Bitmap.createBitmap(SearchChatFragment.this.thumbWidth, SearchChatFragment.this.thumbHeight, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(thunbnail);

					srcRect.set(0, 0, userThumb1.getWidth(), userThumb1.getHeight());
					dstRect.set(0, 0, SearchChatFragment.this.thumbWidth / 2, SearchChatFragment.this.thumbHeight / 2);
					canvas.drawBitmap(userThumb1, srcRect, dstRect, paint);

					srcRect.set(0, 0, userThumb2.getWidth(), userThumb2.getHeight());
					dstRect.set(SearchChatFragment.this.thumbWidth / 2, 0, SearchChatFragment.this.thumbWidth, SearchChatFragment.this.thumbHeight  / 2);
					canvas.drawBitmap(userThumb2, srcRect, dstRect, paint);

					srcRect.set(0, 0, userThumb3.getWidth(), userThumb3.getHeight());
					dstRect.set(0, SearchChatFragment.this.thumbHeight / 2, SearchChatFragment.this.thumbWidth / 2, SearchChatFragment.this.thumbHeight);
					canvas.drawBitmap(userThumb3, srcRect, dstRect, paint);

					srcRect.set(0, 0, userThumb4.getWidth(), userThumb4.getHeight());
					dstRect.set(SearchChatFragment.this.thumbWidth / 2, SearchChatFragment.this.thumbHeight / 2, SearchChatFragment.this.thumbWidth, SearchChatFragment.this.thumbHeight);
					canvas.drawBitmap(userThumb4, srcRect, dstRect, paint);

					return  thunbnail;
				}		
			}
			catch(Exception e)
			{
				Logger.error("SearchChattFragment", "DownloadThumbTask.doInBackground - Exception=" + e.getMessage(), e);
			}

			return  null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			// A null result means composing failed, and the row keeps the image it already shows.
			if(result != null)
			{
				// Cached first, so a row bound later finds the bitmap without starting another
				// task.
				SearchChatFragment.this.bitmapCache.put(this.roomId, result);

				RecyclerView.ViewHolder holder = SearchChatFragment.this.findHolderByRoomId(this.roomId);
				if(holder != null)
				{
					ChatViewHolder chatViewHolder = (ChatViewHolder) holder;
					chatViewHolder.thumbImage.setImageBitmap(result);
				}
			}
		}
	}

	/**
	 * A cache hit sets the bitmap at once; on a miss a ThumbnailComposer is started from the first
	 * two, three or four members, so a room of ten uses only the first four photos, and rooms with
	 * fewer than two members start nothing.
	 */
	public void loadGroupThumb(ChatRoom room, ImageView thumbImage)
	{
		Bitmap thumbBitmap = this.bitmapCache.get(room.topic);

		if(thumbBitmap != null)
		{
			thumbImage.setImageBitmap(thumbBitmap);
		}
		else
		{
			if(room.getMemberCount() == 2)
			{
				ArrayList<ContactInfo> members = room.getMembers();
				new ThumbnailComposer(this.taskContext, room.topic, members.get(0).thumbUrl, members.get(1).thumbUrl).execute();
			}
			else if(room.getMemberCount() == 3)
			{
				ArrayList<ContactInfo> members = room.getMembers();
				new ThumbnailComposer(this.taskContext, room.topic, members.get(0).thumbUrl, members.get(1).thumbUrl, members.get(2).thumbUrl).execute();
			}
			else if(room.getMemberCount() >= 4)
			{
				ArrayList<ContactInfo> members = room.getMembers();
				new ThumbnailComposer(this.taskContext, room.topic, members.get(0).thumbUrl, members.get(1).thumbUrl, members.get(2).thumbUrl, members.get(3).thumbUrl).execute();
			}
		}
	}

	/**
	 * Holds one row's views plus the room last bound to it, stored as the row view's tag for the
	 * click listener and findHolderByRoomId.
	 */
	private static class ChatViewHolder extends RecyclerView.ViewHolder
	{
		public ChatRoom room = null;

		public CircleImageView thumbImage = null;
		public TextView nameText = null;
		public TextView memberCountText = null;
		public TextView dateText = null;
		public TextView messageText = null;

		public ChatViewHolder(View itemView)
		{
			super(itemView);
			this.thumbImage = (CircleImageView) ViewFinder.find(itemView, R.id.room_thumb_image);
			this.nameText = (TextView) ViewFinder.find(itemView, R.id.room_name_text);
			this.memberCountText = (TextView) ViewFinder.find(itemView, R.id.member_count_text);
			this.dateText = (TextView) ViewFinder.find(itemView, R.id.date_text);
			this.messageText = (TextView) ViewFinder.find(itemView, R.id.message_text);		
		}
	}

	private class SearchChatAdapter extends ResourceCursorAdapter
	{
		public SearchChatAdapter(Activity context, int layout, Cursor c)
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
			ChatViewHolder holder = (ChatViewHolder)view.getTag();

			// Maps the current cursor row to a ChatRoom; the holder keeps it for clicks and for
			// matching composed thumbnails.
			ChatRoom room = TTTalkContent.fromCursor(cursor, ChatRoom.class);
			holder.room = room;

			// Room type 10 loads the group's own photo; a missing group passes a null URL to
			// UrlBuilder.getThumbUrl.
			if(room.roomType == 10)
			{
				Group group = room.getGroup();
				String userThumbUrl = null;
				if(group != null) userThumbUrl = group.thumbUrl;
				ImageLoader.loadGroupThumb(SearchChatFragment.this.glideManager, UrlBuilder.getThumbUrl(userThumbUrl), holder.thumbImage);
			}
			else if(room.roomType == 30)
			{
				// The default group picture is set first, then loadGroupThumb replaces it from the
				// cache or after its composer finishes.
				ImageLoader.loadResource(SearchChatFragment.this.glideManager, R.drawable.default_group_thumb, holder.thumbImage);
				loadGroupThumb(room, holder.thumbImage);
			}
			else
			{
				// Any other room type expects one member: one shows that member's photo, zero
				// shows the default user picture, and more are logged and shown with the default
				// group picture.
				if(room.getMemberCount() == 1)
				{
					ContactInfo member = room.getMembers().get(0);

					String userThumbUrl = null;
					if(member != null) userThumbUrl = member.thumbUrl;
					ImageLoader.loadUserThumb(SearchChatFragment.this.glideManager, UrlBuilder.getThumbUrl(userThumbUrl), holder.thumbImage);
				}
				else if(room.getMemberCount() == 0)
				{
					ImageLoader.loadResource(SearchChatFragment.this.glideManager, R.drawable.default_user_thumb, holder.thumbImage);
				}
				else
				{
					Logger.warn("SearchChattFragment", "onBindViewHolder - [NEVER GET HERE] room is 1VS1 but sizeMember is not 1, sizeMemeber=" + room.getMemberCount());
					ImageLoader.loadResource(SearchChatFragment.this.glideManager, R.drawable.default_group_thumb, holder.thumbImage);
				}
			}

			// Rooms with a summary and a nonzero last active time show that time; otherwise the
			// update date is shown, both relative to startTime.
			if(!TextUtils.isEmpty(room.lastSummary) && room.lastActiveTime != 0)
				holder.dateText.setText(StringFormatter.formatRelativeTime(SearchChatFragment.this.activity, room.lastActiveTime, SearchChatFragment.this.startTime));
			else
				holder.dateText.setText(StringFormatter.formatRelativeTime(SearchChatFragment.this.activity, room.updateDate, SearchChatFragment.this.startTime));

			// The member count appears only above one member, e.g. a room of three shows "3" and a
			// room of one hides the field.
			if(room.getMemberCount() > 1)
			{
				holder.memberCountText.setVisibility(View.VISIBLE);
				holder.memberCountText.setText(Integer.toString(room.getMemberCount()));
			}
			else
			{
				holder.memberCountText.setVisibility(View.GONE);
			}

			holder.nameText.setText(room.getDisplayName(SearchChatFragment.this.activity));
			holder.nameText.requestLayout();

			// A null summary shows empty text; otherwise the summary is highlighted with the
			// search word, with 640 passed as the snippet argument.
			holder.messageText.setText(room.lastSummary == null ? "" : StringFormatter.highlightSnippet(SearchChatFragment.this.searchWord, room.lastSummary, 640));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// The superclass inflates the layout passed to the constructor; the holder is created
			// once per view and reused on every later bind.
			View view = super.newView(context, cursor, parent);

			if(view == null)
				view = SearchChatFragment.this.inflater.inflate(R.layout.item_list_search_chat, null);

			ChatViewHolder holder = new ChatViewHolder(view);
			view.setTag(holder);
			return view;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint)
		{
			// A detached fragment gets no query; the filter then sets a null cursor and the list
			// empties.
			if( !isAdded() ) return null;
			
			String queryString = "";
			if(constraint != null)
				queryString = constraint.toString();

			// Runs on a worker thread; the view updates below are therefore posted to the main
			// thread.
			final  Cursor result = SearchChatFragment.this.store.getLatestChattRooms(queryString);
			TTTalkApplication.MainHandler.post(new Runnable() {
				@Override
				public void run()
				{
					SearchChatAdapter.this.notifyDataSetChanged();
					SearchChatFragment.this.hideLoading();

					// Rows remove the footer if present; zero rows leave the footer in whatever
					// state search() gave it.
					int count = result.getCount();

					if(count > 0 && SearchChatFragment.this.listView.getFooterViewsCount() > 0)
						SearchChatFragment.this.listView.removeFooterView(SearchChatFragment.this.loadMoreView);
				}
			});
			return result;
		}
	}
}
