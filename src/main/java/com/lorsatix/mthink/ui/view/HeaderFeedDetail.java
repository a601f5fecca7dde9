/*
 * Shows the header of a single feed post: the sender, dates, recipients, like and reader counts,
 * the HTML body in a WebView, and image, file, place and calendar attachments. onFinishInflate
 * binds every child view once, and the other public methods assume it has run. Callers fill the
 * header through setters such as loadHtmlContent, setContentImages, setFileAttach and setCalendar.
 * Taps on views, attachments and links go to one DetailListener, and each path checks first that a
 * listener is set. Links clicked inside the body never navigate in place: DetailWebViewClient
 * turns them into intents, ticket requests or listener calls.
 */
package com.lorsatix.mthink.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Browser;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.activity.TTTalkWebview;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachFile;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachPlace;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachment;
import com.lorsatix.mthink.ui.ViewFinder;

import java.util.Calendar;
import java.util.List;

import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.TicketResponse;

import config.AppConfig;

import util.StringFormatter;

import logging.Logger;

import api.RequestCallback;
import api.UrlBuilder;

import dialog.DialogHelper;
import dialog.LoadingDialogs;
import dialog.LoadingDialog;

/**
 * Every public view field stays null until onFinishInflate runs, so this class only works when
 * inflated from a layout that has all the ids looked up there.
 */
public class HeaderFeedDetail extends RelativeLayout
{
	public View                  originalSenderLayout;
	public View                  originalDivider;
	public ImageView             originalSenderPhoto;
	public TextView              originalSenderName;
	public TextView              originalDateTime;
	
	public ImageView             userPhoto;
	public TextView              userName;
	public TextView              feedDateText;
	public TextView              feedStateText;
	public TextView              recipientText;
	public Button                bookmarkButton;
	public View                  bookmarkLayout;
	public View                  readerLayout;
	/**
	 * Set to true in onPageFinished and never reset here.
	 */
	private boolean              pageLoaded;
	public TextView              likerText;
	public TextView              readerText;
	public TextView              titleText;
	public WebView               contentWebView;
	public View                  contentImagesLayout;
	public ViewGroup             imageGallery;
	
	public View                  fileAttachLayout;
	public View                  calendarLayout;
	public View                  calendarDateLayout;
	public View                  attendeeLayout;
	public View                  placeLayout;
	
	public ViewGroup             fileAttachList;
	public TextView              startDateText;
	public TextView              endDateText;
	public TextView              timeText;
	public ImageView             placeImage;
	public TextView              placeText;

	public View                  bottomBar;
	public View                  likeLayout;
	public View                  shareLayout;
	public View                  commentLayout;
	public Button                likeButton;
	public Button                shareButton;
	public Button                commentButton;

	/**
	 * Null is allowed; every dispatch site returns early or skips the call when it is null.
	 */
	private DetailListener  detailListener = null;
	
	public int                   viewMode;
	
	public HeaderFeedDetail(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		

		originalSenderLayout = ViewFinder.find(this, R.id.original_sender_layout);
		originalDivider = ViewFinder.find(this, R.id.original_divider);
		originalSenderPhoto = (ImageView)ViewFinder.find(this, R.id.original_sender_photo_image);
		originalSenderName = (TextView)ViewFinder.find(this, R.id.original_sender_name_text);
		originalDateTime = (TextView)ViewFinder.find(this, R.id.original_datetime_text);
		
		userPhoto = (ImageView)ViewFinder.find(this, R.id.user_photo_image);
		userName = (TextView)ViewFinder.find(this, R.id.user_name_text);
		feedDateText = (TextView)ViewFinder.find(this, R.id.feed_date_text);
		feedStateText = (TextView)ViewFinder.find(this, R.id.feed_state_text);
		recipientText = (TextView)ViewFinder.find(this, R.id.recipient_text);
		bookmarkButton = (Button)ViewFinder.find(this, R.id.bookmark_icon);
		
		bookmarkLayout = ViewFinder.find(this, R.id.bookmark_layout);
		
		// The layout and the button share one listener, so a tap on either toggles the bookmark
		// exactly once.
		bookmarkLayout.setOnClickListener(bookmarkClickListener);
		bookmarkButton.setOnClickListener(bookmarkClickListener);
		
		readerLayout = ViewFinder.find(this, R.id.layout_reader);
		likerText = (TextView)ViewFinder.find(this, R.id.feed_liker_text);
		readerText = (TextView)ViewFinder.find(this, R.id.feed_reader_text);
		
		userPhoto.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (detailListener == null)
					return;

				detailListener.onUserPhotoClick((ImageView)v);
			}
		});
		
		userName.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (detailListener == null)
					return;

				detailListener.onUserNameClick(v);
			}
		});
		
		recipientText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (detailListener == null)
					return;

				detailListener.onRecipientClick(v);
			}
		});
		
		likerText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (detailListener == null)
					return;

				detailListener.onLikerClick(v);
			}
		});
		
		readerText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (detailListener == null)
					return;

				detailListener.onReaderClick(v);
			}
		});

		
		titleText = (TextView)ViewFinder.find(this, R.id.title_text);
		contentWebView = (WebView)ViewFinder.find(this, R.id.content_html);
		contentImagesLayout = ViewFinder.find(this, R.id.content_images);
		imageGallery = (ViewGroup)ViewFinder.find(this, R.id.content_image_gallery);
		
		// All attachment sections start hidden. The setters show only the ones the feed actually
		// has, and clearAttachments hides them again.
		contentImagesLayout.setVisibility(GONE);
		
		setWebSettings(contentWebView);
		
		fileAttachLayout = ViewFinder.find(this, R.id.layout_attach_file);
		placeLayout = ViewFinder.find(this, R.id.layout_attach_place);
		
		fileAttachLayout.setVisibility(GONE);
		placeLayout.setVisibility(GONE);
		
		calendarLayout = ViewFinder.find(this, R.id.layout_attach_calendar);
		calendarDateLayout = ViewFinder.find(this, R.id.attach_calendar_date_layout);
		attendeeLayout = ViewFinder.find(this, R.id.attach_calendar_attendee_layout);
		
		calendarLayout.setVisibility(GONE);
		calendarDateLayout.setVisibility(GONE);
		attendeeLayout.setVisibility(GONE);
		
		fileAttachList = (ViewGroup)ViewFinder.find(this, R.id.layout_file_attach_list);
		
		startDateText = (TextView)ViewFinder.find(this, R.id.attch_calendar_date_start_text);
		endDateText = (TextView)ViewFinder.find(this, R.id.attch_calendar_date_end_text);
		timeText = (TextView)ViewFinder.find(this, R.id.attch_calendar_time_text);
		
		ViewGroup calendarAttendeeList = (ViewGroup)ViewFinder.find(this, R.id.attach_calendar_attendee_list);
		
		
		Button btnCalendarAccept = (Button)ViewFinder.find(this, R.id.btn_attach_calendar_accept);
		Button btnCalendarHold = (Button)ViewFinder.find(this, R.id.btn_attach_calendar_hold);
		Button btnCalendarReject = (Button)ViewFinder.find(this, R.id.btn_attach_calendar_reject);
		
		placeImage = (ImageView)ViewFinder.find(this, R.id.attach_place_image);
		placeText = (TextView)ViewFinder.find(this, R.id.attach_place_text);
		
		bottomBar = ViewFinder.find(this, R.id.layout_bottom_bar);

		likeLayout = ViewFinder.find(this, R.id.btn_like_layout);
		shareLayout = ViewFinder.find(this, R.id.btn_share_layout);
		commentLayout = ViewFinder.find(this, R.id.btn_comment_layout);
		likeLayout.setOnClickListener(actionClickListener);
		shareLayout.setOnClickListener(actionClickListener);
		commentLayout.setOnClickListener(actionClickListener);
		
		likeButton = (Button)ViewFinder.find(this, R.id.btn_like);
		shareButton = (Button)ViewFinder.find(this, R.id.btn_share);
		commentButton = (Button)ViewFinder.find(this, R.id.btn_comment);
		
		// With both share features off, the button is hidden and its layout disabled. A disabled
		// view gets no clicks, so onShareClick is never reached.
		if (!AppConfig.AppFeatures.isInternalShareEnabled() && !AppConfig.AppFeatures.isExternalShareEnabled())
		{
			shareButton.setVisibility(View.GONE);
			shareLayout.setEnabled(false);
		}
	}
	
	/**
	 * Builds "startDate", two spaces, then time, with only the time part coloured. For example,
	 * "Mar 3" and "All day" give "Mar 3  All day", where the span covers just "All day".
	 */
	private Spanned buildColoredDateText(int color, String startDate, String time)
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder(String.format("%s  ", startDate));
		SpannableString sp = new SpannableString(time);
		sp.setSpan(new ForegroundColorSpan(color), 0, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString s2 = SpannableString.valueOf(time);
		TextUtils.copySpansFrom(s2, 0, time.length(), Object.class, sp, 0);

		ssb.append(sp);

		return ssb;
	}
	
	/**
	 * Scrollbars and overscroll are off, and the view cannot take focus. Long clicks are kept on.
	 * Pages are never served from cache, pinch zoom works without on-screen controls, and wide
	 * viewport plus overview mode scale the content to the view's width.
	 */
	private void setWebSettings(WebView webView)
	{
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setOverScrollMode(OVER_SCROLL_NEVER);
		webView.setWebViewClient(new DetailWebViewClient());
		webView.setWebChromeClient(new DetailWebChromeClient());
		webView.setFocusable(false);
		webView.setFocusableInTouchMode(false);
		webView.setLongClickable(true);

		WebSettings ws = webView.getSettings();

		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setDisplayZoomControls(false);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		ws.setBlockNetworkLoads(false);
		ws.setLoadsImagesAutomatically(true);
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
	}
	
	/**
	 * Flips the selected state before the listener check, so the icon toggles even with no
	 * listener. The listener receives the state after the flip.
	 */
	private OnClickListener bookmarkClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			bookmarkButton.setSelected(!bookmarkButton.isSelected());
			
			if (detailListener == null)
				return;

			detailListener.onBookmarkChanged(bookmarkButton, bookmarkButton.isSelected());
		}
	};
	
	/**
	 * Dispatches by the id of the tapped layout but hands the inner button to the listener, so
	 * callers can restyle the button itself.
	 */
	private OnClickListener actionClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (detailListener == null)
				return;

			int id = v.getId();

			if (id == R.id.btn_like_layout)
			{
				detailListener.onLikeClick(likeButton);
			}
			else if (id == R.id.btn_share_layout)
			{
				detailListener.onShareClick(shareButton);
			}
			else if (id == R.id.btn_comment_layout)
			{
				detailListener.onCommentClick(commentButton);
			}
		}
	};
	
	/**
	 * Removes every inflated image and file row and hides those sections. Call it before
	 * refilling, because setContentImages and setFileAttach only append.
	 */
	public void clearAttachments()
	{
		fileAttachList.removeAllViews();
		imageGallery.removeAllViews();

		fileAttachLayout.setVisibility(GONE);
		contentImagesLayout.setVisibility(GONE);
		placeLayout.setVisibility(GONE);
		calendarLayout.setVisibility(GONE);
		calendarDateLayout.setVisibility(GONE);
	}
	
	/**
	 * Leaves contentWebView null, so loadHtmlContent must not be called afterwards. Any exception
	 * during teardown is logged and ignored.
	 */
	public void destroyWebView()
	{
		try
		{
			contentWebView.clearCache(true);
			contentWebView.clearView();
			contentWebView.clearDisappearingChildren();

			contentWebView.clearFocus();
			contentWebView.clearFormData();
			contentWebView.clearMatches();

			removeView(contentWebView);
			contentWebView.removeAllViews();
			contentWebView.destroy();
			contentWebView = null;
		}
		catch (Exception e)
		{
			Logger.error("HeaderFeedDetail", "destroy - Exception=" + e.getMessage(), e);
		}
	}
	
	/**
	 * Assumes every gallery child is an ItemFeedAttachImage tagged with its FeedAttachImage, as
	 * setContentImages builds them. It returns the image view of the first child whose fileId
	 * equals attachName, or null for an empty name or no match.
	 */
	public ImageView findAttachImageView(String attachName)
	{
		if (TextUtils.isEmpty(attachName))
			return null;

		ItemFeedAttachImage itemAttachImage;
		FeedAttachImage attachFile;

		for (int i = 0; i < imageGallery.getChildCount(); i++)
		{
			itemAttachImage = (ItemFeedAttachImage)imageGallery.getChildAt(i);
			attachFile = (FeedAttachImage)(itemAttachImage.getTag());

			if (attachName.equals(attachFile.fileId))
				return itemAttachImage.imageView;
		}

		return null;
	}
	
	/**
	 * Wraps the feed HTML in a page that defines a JavaScript highlight(text) function. That
	 * function marks every match of text in yellow, using the selection API or, failing that,
	 * TextRange. The content is placed inside a table row. The page loads with a custom base URL,
	 * so relative links reach shouldOverrideUrlLoading with that scheme.
	 */
	public void loadHtmlContent(String feedContent)
	{
		if (Logger.enabled)
		{
			Logger.debug("HeaderFeedDetail", "loadDataWithBaseURL - htmlContent=" + feedContent);
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("<html><head>");
		sb.append("<meta name=\"viewport\" content=\"width=device-width\"/>");
		sb.append("<script language=\"JavaScript\">");
		
		sb.append("\tfunction highlight(text) {");
		
		// window.find / getSelection based browsers
		sb.append("\t\tif (window.find && window.getSelection) {");
		sb.append("\t\t\tdocument.designMode = \"on\";");
		sb.append("\t\t\tvar sel = window.getSelection();");
		sb.append("\t\t\tsel.collapse(document.body, 0);");
		
		sb.append("\t\t\twhile (window.find(text)) {");
		sb.append("\t\t\t\tdocument.execCommand(\"HiliteColor\", false, \"yellow\");");
		sb.append("\t\t\t\tsel.collapseToEnd();");
		sb.append("\t\t\t}");
		
		sb.append("\t\t\tdocument.designMode = \"off\";");
		sb.append("\t\t} ");
	
		// TextRange based browsers (IE)
		sb.append("\t\telse if (document.body.createTextRange) {"); 
		sb.append("\t\t\tvar textRange = document.body.createTextRange();");
		sb.append("\t\t\twhile (textRange.findText(text)) {");
		sb.append("\t\t\t\ttextRange.execCommand(\"BackColor\", false, \"yellow\");");
		sb.append("\t\t\t\ttextRange.collapse(false);");
		sb.append("\t\t\t}");
		sb.append("\t\t}");
		
		sb.append("\t}");
		sb.append("</script>");
		sb.append("</head><body style=\"font-size : medium; word-wrap: break-word; padding-top: 0px; padding-left: 0px; padding-right: 0px;\">");
		sb.append("<table><tr>");
		sb.append(feedContent);
		sb.append("</tr></table>");
		sb.append("</body></html>");
		contentWebView.loadDataWithBaseURL("mthink://", sb.toString(), "text/html", "utf-8", null);
		// Timers are resumed after the load, so the page's scripts run even if WebView timers were
		// paused earlier.
		contentWebView.resumeTimers();
	}
	
	public void setBottomBarVisibility(int visibility)
	{
		bottomBar.setVisibility(visibility);
	}

	public void setBookmarkVisibilty(int visibility)
	{
		bookmarkLayout.setVisibility(visibility);
	}

	public void setReaderVisibility(int visibility)
	{
		readerLayout.setVisibility(visibility);
	}
	
	public void setRecipientVisibility(int visibility)
	{
		recipientText.setVisibility(visibility);
	}
	
	/**
	 * Shows the calendar section in one of four layouts. The choice depends on whether both times
	 * give the same StringFormatter.toDayKey value and on isOneDay. Same day and all day shows
	 * only the start date with a coloured all-day label. Same day and timed shows the start date
	 * plus "t1 ~ t2" in timeText. Different days and all day shows a coloured start label and a
	 * plain end date. Different days and timed shows both dates, each with its coloured time.
	 */
	public void setCalendar(long startTime, long endTime, boolean isOneDay)
	{
		calendarLayout.setVisibility(View.VISIBLE);
		calendarDateLayout.setVisibility(View.VISIBLE);

		Context context = getContext();
		
		Calendar calendar = Calendar.getInstance();
		long sWeek = StringFormatter.toDayKey(calendar, startTime);
		long eWeek = StringFormatter.toDayKey(calendar, endTime);

		if (Logger.enabled)
		{
			Logger.debug("MTHINK", "HeaderFeedDetail.setCalendar - sWeek=" + sWeek + ", eWeek=" + eWeek);
		}

		// The current time is passed to formatDate, so date text can vary with how far the event
		// is from now.
		long curTime = System.currentTimeMillis();

		if (sWeek == eWeek)
		{
			if (isOneDay)
			{
				Resources res = getResources();
				int theme = res.getColor(R.color.color_feed_attch_calendar_time_text);

				endDateText.setVisibility(View.GONE);
				timeText.setVisibility(View.GONE);
				startDateText.setVisibility(View.VISIBLE);
				
				String startDate = StringFormatter.formatDate(context, startTime, curTime);
				startDateText.setText(buildColoredDateText(theme, startDate, context.getResources().getString(R.string.state_all_day)));
			}
			else
			{
				endDateText.setVisibility(View.GONE);

				startDateText.setVisibility(View.VISIBLE);
				timeText.setVisibility(View.VISIBLE);
				
				String startDate = StringFormatter.formatDate(context, startTime, curTime);
				startDateText.setText(startDate);

				String time1 = StringFormatter.formatTime(context, startTime);
				String time2 = StringFormatter.formatTime(context, endTime);
				timeText.setText(String.format("%s ~ %s", time1, time2));
			}
		}
		else
		{
			timeText.setVisibility(View.GONE);
			startDateText.setVisibility(View.VISIBLE);
			endDateText.setVisibility(View.VISIBLE);
			
			if (isOneDay)
			{
				Resources res = getResources();
				int theme = res.getColor(R.color.color_feed_attch_calendar_time_text);

				String startDate = StringFormatter.formatDate(context, startTime, curTime);
				String endDate = StringFormatter.formatDate(context, endTime, curTime);

				startDateText.setText(buildColoredDateText(theme, startDate, context.getResources().getString(R.string.state_all_day)));
				endDateText.setText(endDate);
			}
			else
			{
				Resources res = getResources();
				int theme = res.getColor(R.color.color_feed_attch_calendar_time_text);

				String startDate = StringFormatter.formatDate(context, startTime, curTime);
				String startTime2 = StringFormatter.formatTime(context, startTime);

				String endDate = StringFormatter.formatDate(context, endTime, curTime);
				String endTime2 = StringFormatter.formatTime(context, endTime);

				startDateText.setText(buildColoredDateText(theme, startDate, startTime2));
				endDateText.setText(buildColoredDateText(theme, endDate, endTime2));
			}
		}
	}
	
	/**
	 * The gallery height comes from AppConfig.getImageHeight. With one image, that image gets
	 * setSingleSize. With three, the first gets setMultiSize(true) and the other two
	 * setMultiSize(false). An empty list shows the empty gallery anyway.
	 */
	public void setContentImages(List<FeedAttachImage> attachList, RequestManager glide)
	{
		ViewGroup.LayoutParams params = contentImagesLayout.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = AppConfig.getImageHeight(getContext().getResources());
		contentImagesLayout.setLayoutParams(params);
		contentImagesLayout.setVisibility(View.VISIBLE);

		ItemFeedAttachImage imageView;

		int count = attachList.size();

		for (int i = 0; i < count; i++)
		{
			FeedAttachImage attachFile = attachList.get(i);

			imageView = (ItemFeedAttachImage)View.inflate(getContext(), R.layout.item_feed_attachment_image, null);
			imageGallery.addView(imageView);

			if (count == 1)
			{
				imageView.setSingleSize();
			}
			else
			{
				imageView.setMultiSize(i == 0);
			}

			// type 30 is shown with the video mark and loaded as a thumbnail
			imageView.setVideo(attachFile.getContentType() == 30);
			
			imageView.imageView.setDrawingCacheEnabled(true);
			
			// A lone non-video image loads from getDisplayUrl. Every other case loads a thumbnail
			// from getDisplayPath.
			if (count == 1)
			{
				if (attachFile.getContentType() == 30)
				{
					ImageLoader.loadChatThumb(glide, attachFile.getDisplayPath(), imageView.imageView);
				}
				else
				{
					ImageLoader.loadImage(glide, attachFile.getDisplayUrl(), imageView.imageView);
				}
			}
			else
			{
				ImageLoader.loadChatThumb(glide, attachFile.getDisplayPath(), imageView.imageView);
			}
			
			// The click handler reads the attachment back from this tag, and findAttachImageView
			// depends on the same tag.
			imageView.setTag(attachFile);
			imageView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ItemFeedAttachImage itemView = (ItemFeedAttachImage)v;
					
					FeedAttachImage attachImage = (FeedAttachImage)v.getTag();

					if (attachImage == null)
						return;

					if (detailListener != null)
						detailListener.onAttachImageClick(itemView.imageView, attachImage);
				}
			});
		}
	}
	
	/**
	 * place must not be null. Both the frame and the image are full width and getImageHeight tall,
	 * and -1 is MATCH_PARENT. The one-pixel padding leaves a thin border of the frame's background
	 * around the map image.
	 */
	public void setAttachPlace(final FeedAttachPlace place, RequestManager glide)
	{
		placeLayout.setVisibility(View.VISIBLE);

		placeText.setText(place.address);

		int size = AppConfig.getImageHeight(getResources());

		FrameLayout imageFrameLayout = (FrameLayout)ViewFinder.find(placeLayout, R.id.attach_place_image_frame_layout);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, size);
		imageFrameLayout.setLayoutParams(params);
		imageFrameLayout.setPadding(1, 1, 1, 1);
		
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(-1, size);
		placeImage.setLayoutParams(params2);
		
		ImageLoader.loadImage(glide, place.getDisplayUrl(), placeImage);

		placeImage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (detailListener != null)
					detailListener.onPlaceAttachClick(v, place);
			}
		});
	}
	
	public void setFeedLike(boolean isLike)
	{
		likeButton.setSelected(isLike);
	}
	
	/**
	 * Zero or a negative count shows "-" in the formatted string instead of a number. For example,
	 * 0 shows "-" and 4 shows "4". The text is made visible in either case.
	 */
	public void setFeedLikerState(int likersCount)
	{
		if (likersCount <= 0)
		{
			likerText.setText(getResources().getString(R.string.feed_deatil_liker_count, "-"));
		}
		else
		{
			likerText.setText(getResources().getString(R.string.feed_deatil_liker_count, String.valueOf(likersCount)));
		}

		likerText.setVisibility(View.VISIBLE);
	}
	
	public void setFeedReaderState(int readersCount)
	{
		if (readersCount <= 0)
		{
			readerText.setText(getResources().getString(R.string.feed_deatil_reader_count, "-"));
		}
		else
		{
			readerText.setText(getResources().getString(R.string.feed_deatil_reader_count, String.valueOf(readersCount)));
		}

		readerText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Appends one row per file. An icon and indicator state mark whether a local copy exists. Each
	 * row is tagged with its FeedAttachFile, and a tap passes that tag to onFileAttachClick.
	 */
	public void setFileAttach(List<FeedAttachFile> attachFiles)
	{
		fileAttachLayout.setVisibility(View.VISIBLE);

		for (FeedAttachment attch : attachFiles)
		{
			View fileView = View.inflate(getContext(), R.layout.item_feed_attachment_file, null);
			fileAttachList.addView(fileView);

			TextView fileName = (TextView)ViewFinder.find(fileView, R.id.file_name_text);
			TextView fileSize = (TextView)ViewFinder.find(fileView, R.id.file_size_text);
			View icon = ViewFinder.find(fileView, R.id.file_icon);
			View ind = ViewFinder.find(fileView, R.id.file_ind);

			fileName.setText(attch.fileName);
			fileSize.setText(StringFormatter.formatFileSize(attch.fileSize));

			// The icon and indicator may be missing from the row layout, so each is null-checked.
			if (attch.hasLocalFile())
			{
				if (icon != null)
					icon.setBackgroundResource(R.drawable.attach_ic_file);

				if (ind != null)
					ind.setVisibility(View.VISIBLE);
			}
			else
			{
				if (icon != null)
					icon.setBackgroundResource(R.drawable.attach_ic_download);

				if (ind != null)
					ind.setVisibility(View.INVISIBLE);
			}

			fileView.setTag(attch);
			fileView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{				
					FeedAttachFile attachFile = (FeedAttachFile)v.getTag();

					if (attachFile == null)
						return;

					if (detailListener != null)
						detailListener.onFileAttachClick(v, attachFile);
				}
			});
		}
	}

	/**
	 * Refreshes one row already added by the list overload. It matches the row whose tag has the
	 * same fileId as attach, resets its icon and indicator from hasLocalFile, and replaces the tag
	 * so later taps pass this newer object. A null attach, a null fileId or no matching row
	 * changes nothing.
	 */
	public void setFileAttach(FeedAttachFile attach)
	{
		if (attach == null || attach.fileId == null)
			return;
		
		boolean found = false;
		
		View fileView = null;
		
		for (int i = 0; i < fileAttachList.getChildCount(); i++)
		{
			fileView = fileAttachList.getChildAt(i);
			// Rows are tagged only by setFileAttach(List), so every tag here is a FeedAttachFile
			// or null.
			FeedAttachment tagItem = (FeedAttachFile)fileView.getTag();
			
			if (tagItem != null && attach.fileId.equals(tagItem.fileId))
			{
				found = true;
				break;
			}
		}
		
		if (!found)
			return;

		View icon = ViewFinder.find(fileView, R.id.file_icon);
		View ind = ViewFinder.find(fileView, R.id.file_ind);
		
		if (attach.hasLocalFile())
		{
			if (icon != null)
				icon.setBackgroundResource(R.drawable.attach_ic_file);

			if (ind != null)
				ind.setVisibility(VISIBLE);
		}
		else
		{
			if (icon != null)
				icon.setBackgroundResource(R.drawable.attach_ic_download);

			if (ind != null)
				ind.setVisibility(INVISIBLE);
		}
		
		fileView.setTag(attach);
	}
	
	public void setOriginalSenderVisible(boolean visible)
	{
		if (visible)
		{
			originalSenderLayout.setVisibility(VISIBLE);
			originalDivider.setVisibility(VISIBLE);
		}
		else
		{
			originalSenderLayout.setVisibility(GONE);
			originalDivider.setVisibility(GONE);
		}
	}
	
	public void setOnDetailListener(DetailListener l)
	{
		detailListener = l;
	}
	
	/**
	 * Routes link taps from the body. Hash links go to the listener. Mail links and plain links
	 * become intents. Two custom schemes wrap a server URL that is opened only after a ticket
	 * request succeeds.
	 */
	private final class DetailWebViewClient extends WebViewClient
	{
		/** Feed content may link anywhere; a ticket goes only to the server's own scheme and host. */
		private boolean isServerUrl(String url)
		{
			Uri target = Uri.parse(url), server = Uri.parse(UrlBuilder.buildUrl("/"));
			return TextUtils.equals(target.getScheme(), server.getScheme()) && TextUtils.equals(target.getAuthority(), server.getAuthority());
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Marks the page as loaded before the listener check, so the flag is set even with no
			// listener.
			pageLoaded = true;

			if (detailListener == null)
				return;

			detailListener.onContentLoaded(view);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			;
		}
		
		/**
		 * Always returns true, so the WebView itself never follows a link. Any exception, such as
		 * no activity able to handle an intent, is caught and logged only when Logger.enabled is
		 * on.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url)
		{
			try
			{
				final Context context = view.getContext();
				
				if (Logger.enabled)
				{
					Logger.debug("HeaderFeedDetail", "shouldOverrideUrlLoading - url=" + url);
				}

				if (url != null)
				{
					// Only the "thing:hash/" and "mailto:" checks use the lower-cased copy. The
					// custom schemes below are matched against url as given, and "thing:hash/" is
					// cut from url as given.
					final String ucased_url = url.toLowerCase();

					if (ucased_url.startsWith("thing:hash/"))
					{
						// Cuts the 11-character "thing:hash/" prefix, so "thing:hash/news" yields
						// "news". An empty tag is not reported.
						String hashTag = url.substring(11);
						
						if (detailListener != null && !TextUtils.isEmpty(hashTag))
						{
							detailListener.onHashLinkClick(view, hashTag);
						}
					}
					else if (ucased_url.startsWith("mailto:"))
					{
						Intent mailLink = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
						context.startActivity(mailLink);

						return true;
					}
					else if (url.startsWith("cocoread://") && isServerUrl(url.substring(11)))
					{
						UrlBuilder.requestMailTicket(context, 0, StringFormatter.getQueryParameter(url.substring(11), "rcvMailSn"), new RequestCallback()
						{
							@Override
							public void onSuccess(int reqCode, String featureName, BaseResponse resp)
							{
								TicketResponse ticketResp = (TicketResponse)resp;

								Uri u = Uri.parse(url.substring(11)).buildUpon().clearQuery().build();

								String secureUrl = u.toString() + StringFormatter.getQuerySeparator(u.toString()) + "ticket=" + ticketResp.ticket;

								// The cast requires the WebView's context to be an Activity. The
								// callback is outside the surrounding try, so any other context
								// throws here.
								TTTalkWebview.open((android.app.Activity) context, "", secureUrl);
							}

							@Override
							public void onFailure(int reqCode, int errCode, ErrorResponse error)
							{
								// A failure only shows an error dialog that closes on confirm; no
								// link is opened.
								try
								{
									Dialog dlg = DialogHelper.create(context, 4278190080L, error.message, new DialogHelper.ConfirmListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									});

									dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
									{

										@Override
										public void onDismiss(DialogInterface dialog)
										{
											// do nothing.
										}
									});

									dlg.show();
								}
								catch (Exception e)
								{
									Logger.error("HeaderFeedDetail", "onHttpSendFailure - Exception=" + e.getMessage(), e);
								}
							}

							@Override
							public BaseResponse parseResponse(int reqCode, String featureName, String responseText)
							{
								return BaseResponse.parseAs(TicketResponse.class, responseText);
							}

							@Override
							public void onStart(int reqCode, String featureName)
							{
								;
							}
						});
					}
					else if (viewMode == 1 && url.startsWith("mthinkslo://") && isServerUrl(url.substring(12)))
					{
						// request a ticket, then open the link outside the app
						UrlBuilder.requestTicket(context, 0, new RequestCallback()
						{
							// The loading dialog is created when the callback object is built.
							// onStart shows it as non-cancelable, and both onSuccess and onFailure
							// dismiss it if it is still showing.
							final LoadingDialog loadingDialog;
							{
								loadingDialog = LoadingDialogs.create(context);
							}
							@Override
							public void onSuccess(int reqCode, String featureName, BaseResponse resp)
							{
								if (loadingDialog.isShowing())
									loadingDialog.dismiss();
								
								TicketResponse ticketResp = (TicketResponse)resp;

								// Unlike the "cocoread" branch, the wrapped URL keeps its own
								// query and the ticket is appended after it.
								String secureUrl = url.substring(12) + StringFormatter.getQuerySeparator(url) + "ticket=" + ticketResp.ticket;

								Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(secureUrl));
								context.startActivity(viewIntent);
							}

							@Override
							public void onFailure(int reqCode, int errCode, ErrorResponse error)
							{
								if (loadingDialog.isShowing())
									loadingDialog.dismiss();
								
								try
								{
									Dialog dlg = DialogHelper.create(context, 4278190080L, error.message, new DialogHelper.ConfirmListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									});

									dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
									{

										@Override
										public void onDismiss(DialogInterface dialog)
										{
											// do nothing.
										}
									});

									dlg.show();
								}
								catch (Exception e)
								{
									Logger.error("HeaderFeedDetail", "onHttpSendFailure - Exception=" + e.getMessage(), e);
								}
							}

							@Override
							public BaseResponse parseResponse(int reqCode, String featureName, String responseText)
							{
								return BaseResponse.parseAs(TicketResponse.class, responseText);
							}

							@Override
							public void onStart(int reqCode, String featureName)
							{
								loadingDialog.setCancelable(false);
								loadingDialog.show();
							}
						});
					}
					else
					{
						// Any other link goes to an app that handles browsable links.
						// EXTRA_APPLICATION_ID carries this package name so the browser can tie
						// the page to this app.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
						context.startActivity(intent);
					}
				}
			}
			catch (Exception e)
			{
				if (Logger.enabled)
				{
					Logger.error("HeaderFeedDetail", "shouldOverrideUrlLoading - Exception=[" + e.getMessage() + "]", e);
				}
			}

			return true;
		}
	}
	
	/**
	 * Only overrides progress reporting, with an empty body.
	 */
	private final class DetailWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			;
		}
	}
	
	/**
	 * Callbacks for everything the header reports. Each tap on a view, attachment or link, a
	 * bookmark toggle, and the body finishing loading reach the host through one of these methods.
	 */
	public static interface DetailListener
	{
		void onRecipientClick(View v);
		void onUserNameClick(View v);
		void onUserPhotoClick(ImageView v);
		void onBookmarkChanged(View v, boolean isBookmark);
		void onLikerClick(View v);
		void onReaderClick(View v);
		void onAttachImageClick(ImageView v, FeedAttachImage image);
		void onFileAttachClick(View v, FeedAttachFile file);
		void onPlaceAttachClick(View v, FeedAttachPlace place);
		void onLikeClick(View v);
		void onShareClick(View v);
		void onCommentClick(View v);
		void onContentLoaded(WebView v);
		
		void onHashLinkClick(WebView v, String hashTag);
	}
}
