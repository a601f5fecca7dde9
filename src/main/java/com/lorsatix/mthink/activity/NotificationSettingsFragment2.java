/*
 * Shows a notification settings screen, either for one group or for the app-wide defaults,
 * depending on whether a group id was put in the fragment arguments. A factory method stores its
 * options in a Bundle. onCreate reads them, loads the group and copies the stored notification bit
 * flags into a working field. onCreateView then builds a list of ModifyRequest rows, and each row
 * is found again later by its count field. Row taps and switch changes edit the working flags and
 * the rows' checked and enabled state; the back button or isRefreshEnabled passes changed flags to
 * the listener for saving, and some group members also get a footer button that leaves or drops
 * the group through an HTTP request.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import adapter.SettingListAdapter;
import api.HttpTasks;
import api.UrlBuilder;
import api.RequestCallback;
import app.chat.ChannelManager;
import config.AppConfig;
import dialog.DialogHelper;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import logging.Logger;
import push.PushManager;
import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.ResponseStatus;
import settings.UserSettings;
import util.StringFormatter;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.RequestTypes.ModifyRequest;
import com.lorsatix.mthink.activity.RingtoneFragment.RingtoneItem;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.material.widget.Switch;

import java.util.ArrayList;

public class NotificationSettingsFragment2 extends PageFragment {
	/**
	 * Log tag used by every Logger call in this class.
	 */
	private static String TAG = "SettingsNotificationFragment";

	/**
	 * Receives finish, save and navigation events. Every use checks it for null, so a fragment
	 * without a listener silently ignores those events.
	 */
	private NotificationSettingsListener listener = null;
	
	/**
	 * Saved in onCreateView and reused by itemViewProvider to inflate list rows.
	 */
	private LayoutInflater inflater = null;
	private Activity activity = null;

	/**
	 * Read from the arguments: true shows the group name in the title, false shows the generic
	 * notification title.
	 */
	private boolean hasTitle = false;
	/**
	 * Null means the defaults screen. A non-null value sends every settings read to that group's
	 * stored alarm instead of the global settings.
	 */
	private String groupId;
	private TTTalkContent.Group group = null;
	private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
	
	/**
	 * Holds the task returned by the most recent leave or drop request.
	 */
	private HttpTasks.HttpTask groupRequest;
	
	private View titleBackground = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	
	/**
	 * Inflated only when the current member's leaderType is 1 or 2. Otherwise it stays null, which
	 * makes updateGroupHeader do nothing.
	 */
	private View groupHeader = null;
	
	private UiListView listView = null;
	private SettingListAdapter adapter = null;
	/**
	 * Rows shown in the list. The adapter is created over this same list and findItem searches it,
	 * so a change to a row's fields appears after notifyDataSetChanged.
	 */
	private ArrayList<ModifyRequest> items = new ArrayList<ModifyRequest>();
	
	private RequestManager glideManager = null;
	private UserSettings settings = null;

	/**
	 * When true and a title is shown, the title background takes the group's color.
	 */
	private boolean groupTheme = false;

	/**
	 * Working copy of the notification bit flags; taps and switches edit it, and it is compared
	 * with the stored value to detect unsaved changes. Bits used here: 1 on/off, 2 vibrate, 4
	 * feed, 8 comment, 32 chat. For example, 13 (on, feed, comment) becomes 15 when vibrate is
	 * turned on.
	 */
	private int notifyFlags = 0;
	
	/**
	 * Passed to onOptionChanged when the row with count 8 is tapped.
	 */
	public boolean isGroupTheme() {
		return groupTheme;
	}
	
	/**
	 * Linear search that returns the first row with the given count. Returns null when that row
	 * was never built, for example count 7 when chat is disabled, or count 2 on API 26 and later.
	 */
	private ModifyRequest findItem(int count) {
		for(ModifyRequest item : items) {
			if(item.count == count) {
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Group screen with a title and the group color applied to the title background.
	 */
	public static NotificationSettingsFragment2 newGroupInstance(String groupId) {
		Bundle args = new Bundle();
		args.putBoolean("tttalk_fragment_title_has", true);
		args.putString("tttalk_fragment_group_id", groupId);
		args.putBoolean("tttalk_fragment_group_theme", true);

		NotificationSettingsFragment2 instance = new NotificationSettingsFragment2();
		instance.setArguments(args);
		
		return instance;
	}

	/**
	 * App-wide defaults screen: no group id, so groupId stays null and the generic title is used.
	 */
	public static NotificationSettingsFragment2 newInstance() {
		Bundle args = new Bundle();
		args.putBoolean("tttalk_fragment_title_has", false);
		
		NotificationSettingsFragment2 instance = new NotificationSettingsFragment2();
		instance.setArguments(args);
		
		return instance;
	}
	
	/**
	 * Like newGroupInstance, but the theme flag is not set, so groupTheme reads false and the
	 * title background is left as it is.
	 */
	public static NotificationSettingsFragment2 newGroupInstanceWithoutTheme(String groupId) {
		Bundle args = new Bundle();
		args.putBoolean("tttalk_fragment_title_has", true);
		args.putString("tttalk_fragment_group_id", groupId);

		NotificationSettingsFragment2 instance = new NotificationSettingsFragment2();
		instance.setArguments(args);
		
		return instance;
	}
	
	/**
	 * Reads the stored flags from the group's alarm settings, or from the global settings when
	 * there is no group. Comparing the result with notifyFlags tells whether the user changed
	 * anything.
	 */
	private int getNotifyFlags() {
		if(groupId != null) {
			TTTalkContent.GroupAlarm groupSettings = settings.getGroupSettings(groupId);
			return groupSettings.notification;
		} else {
			return settings.getNotifyFlags();
		}
	}
	
	/**
	 * Returns the stored ringtone URI string for the group or the global default. updateRingtone
	 * uses it to build the displayed title.
	 */
	private String getRingtoneUri() {
		if(groupId != null) {
			TTTalkContent.GroupAlarm groupSettings = settings.getGroupSettings(groupId);
			return groupSettings.ringtone;
		} else {
			return settings.getDefaultRingtoneUri();
		}
	}
	
	/**
	 * Resolves a display title for a ringtone URI string in stages. It first looks for an entry
	 * with a matching key in the app's ringtone list. Next, the literal text "null" in any letter
	 * case gives the silent label. Otherwise it tries the system notification ringtone list, and
	 * any URI not found there gets the default label.
	 */
	private String getRingtoneTitle(Resources res, String ringtoneUri) {
		ArrayList<RingtoneItem> ringtones = TTTalkApplication.AppComponent.getActions().getGroupItems(activity);

		if(ringtones != null) {
			for(RingtoneItem item : ringtones) {
				if(ringtoneUri.equals(item.key)) return item.title;
			}
		}

		RingtoneManager manager = new RingtoneManager(activity);
		// Limiting the manager to notification sounds makes getRingtonePosition return -1 for URIs
		// outside that list, and those fall through to the default label.
		manager.setType(RingtoneManager.TYPE_NOTIFICATION);
		
		if(!TextUtils.isEmpty(ringtoneUri) && ringtoneUri.equalsIgnoreCase("null")) {
			return res.getString(R.string.settings_notification_ringtone_silent);
		} else {
			int pos = manager.getRingtonePosition(Uri.parse(ringtoneUri));
			if(pos != -1) {
				Ringtone ringtone = RingtoneManager.getRingtone(activity, Uri.parse(ringtoneUri));
				if(ringtone != null) {
					return ringtone.getTitle(activity);
				}
			}
			return res.getString(R.string.settings_notification_ringtone_default);
		}
	}

	/**
	 * Refreshes the header's name and thumbnail from the given group. Does nothing when the
	 * fragment is detached or when no header was built.
	 */
	public void updateGroupHeader(TTTalkContent.Group updatedGroup) {
		if(!isAdded()) return;
		
		if(group != null && groupHeader != null) {
			ImageView groupPhoto = (ImageView)ViewFinder.find(groupHeader, R.id.group_photo_image);
			TextView groupTitle = (TextView)ViewFinder.find(groupHeader, R.id.group_name_text);
			groupTitle.setText(updatedGroup.groupName);
			ImageLoader.loadUserThumb(glideManager, UrlBuilder.getThumbUrl(updatedGroup.thumbUrl), groupPhoto);
		}
	}
	
	/**
	 * Set this before onCreate runs: a missing group is reported through onFinished only if a
	 * listener is already present at that point.
	 */
	public void setListener(NotificationSettingsListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Updates the value text of the row with count 2 after a ringtone choice. An empty or "null"
	 * argument shows the silent label. Otherwise the title is looked up from the stored URI via
	 * getRingtoneUri, not from the argument, so the new URI must be saved before this call.
	 */
	public void updateRingtone(String ringtoneUriString) {
		if(!isAdded()) return;
		
		if(!TextUtils.isEmpty(ringtoneUriString) && !ringtoneUriString.equalsIgnoreCase("null")) {
			String ringToneTitle = getRingtoneTitle(getResources(), getRingtoneUri());
			// A null title leaves the row unchanged and skips the list refresh.
			if(ringToneTitle == null) {
				Logger.warn(TAG, "setRingTone - ringToneTitle is NULL !!!");
				return;
			}

			ModifyRequest item = findItem(2);
			if(item != null) item.name = ringToneTitle;
		} else {
			ModifyRequest item = findItem(2);
			if(item != null) item.name = getResources().getString(R.string.settings_notification_ringtone_silent);
		}
		// Rebinds the rows so the new value text appears.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public int getInvalidId() {
		return 22;
	}
	
	/**
	 * If the working flags differ from the stored ones and a listener exists, this asks the
	 * listener to save them and returns false; otherwise it returns true. A mismatch therefore
	 * triggers onSaveSettings on every call.
	 */
	@Override
	public boolean isRefreshEnabled() {
		if(notifyFlags != getNotifyFlags() && listener != null) {
			listener.onSaveSettings(this, groupId, notifyFlags);
			return false;
		}

		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Logger.enabled) Logger.debug(TAG, "onCreate - [SettingsNotificationFragment] create Fragment");
		
		// Cached here because dialogs, requests, ringtone lookups and resources later reach the
		// activity through this field.
		this.activity = getActivity();
		settings = UserSettings.getInstance(activity);
		glideManager = ImageLoader.withFragment(this);

		Bundle args = getArguments();
		// All three factory methods set arguments, so args is present when the fragment is created
		// through them. Missing keys default to false.
		hasTitle = args.getBoolean("tttalk_fragment_title_has", false);
		groupTheme = args.getBoolean("tttalk_fragment_group_theme", false);
		
		groupId = args.getString("tttalk_fragment_group_id");
		if(groupId != null) {
			group = contentStore.getGroupInfo(groupId);
			// When the group is not in the content store, setup stops here and notifyFlags stays
			// 0.
			if(group == null) {
				if(Logger.enabled) Logger.warn(TAG, "onCreate - mGroup is NULL !!!");

				if(listener != null) {
					listener.onFinished(this);
				}
				
				return;
			}
			
			// The working copy starts equal to the stored value, so the two differ only after the
			// user edits something.
			notifyFlags = settings.getGroupSettings(groupId).notification;
		} else {
			notifyFlags = settings.getNotifyFlags();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_noti_fragment, container, false);
		this.inflater = inflater;
		// onCreateView can run again for the same fragment instance; without clearing, the rows
		// would be added a second time.
		items.clear();

		// Settings Title - START
		View layoutTitle = ViewFinder.find(view, R.id.layout_title);
		titleBackground = ViewFinder.find(layoutTitle, R.id.title_background);
		titleText = (TextView)ViewFinder.find(layoutTitle, R.id.title_title_text);
		leftButton = (Button)ViewFinder.find(layoutTitle, R.id.title_left_button);
		rightButton = (Button)ViewFinder.find(layoutTitle, R.id.title_right_button);
		
		// INVISIBLE hides the button but keeps its layout space.
		rightButton.setVisibility(View.INVISIBLE);
		
		// The back button goes to clickListener, which either saves changed flags or finishes.
		leftButton.setOnClickListener(clickListener);
		leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);

		if(hasTitle) {
			if(group != null) titleText.setText(group.groupName);

			if(groupTheme) {
				if(group != null) {
					// The group's color string is converted by AppConfig.parseColor.
					int color = AppConfig.parseColor(group.groupColor);
					titleBackground.setBackgroundColor(color);
				}
			}
		} else {
			titleText.setText(R.string.settings_notification_onoff);
		}
		// Settings Title - END

		// Settings List - START
		listView = (UiListView)ViewFinder.find(view, R.id.list_view);
		listView.setOnGetListViewEventListener(itemViewProvider);
		listView.setOnItemClickListener(itemClickListener);
		
		Resources res = activity.getResources();
		
		if(groupId != null) {//그룹에서 호출된 경우
			// On the group screen, the global switch and the group switch together decide
			// enablement. The on/off row is disabled when global notifications are off, and the
			// rows below it are enabled only when both switches are on.
			TTTalkContent.GroupAlarm groupSettings = settings.getGroupSettings(groupId);

			boolean globalNoti = settings.isNotifyOn();
			boolean groupNoti = groupSettings.isNotify();
			
			String uid = AppConfig.UserSession.getUserId();
			// The member entry for the signed-in user. When it is null, the list gets neither a
			// header nor a footer.
			TTTalkContent.GroupMember member = contentStore.getGroupMember(groupId, uid);
			
			// The invite row (count 8) needs the invite feature, a groupType of 20 and a
			// leaderType of 1 or 2. When added, it comes first, ahead of the on/off row.
			if(AppConfig.AppFeatures.isInviteEnabled()) {
				if(member != null && group.groupType == 20) {
					if(member.leaderType == 1 || member.leaderType == 2) {
						ModifyRequest item = new ModifyRequest(1, 8, res.getString( R.string.settings_notification_center_invite));
						item.url = res.getString( R.string.settings_section_invite );
						items.add(item);
					}
				}
			}
			
			// The url text is shown by itemViewProvider as a section header above this row.
			ModifyRequest notiOnOffItem = new ModifyRequest(2, 1, res.getString( R.string.settings_notification_center_onoff));
			notiOnOffItem.setRequired(groupSettings.isNotify());
			notiOnOffItem.url = res.getString( R.string.settings_section_notification );
			notiOnOffItem.setEnabled(globalNoti);
			items.add(notiOnOffItem);

			// Below API 26, a sound row shows the ringtone title. From API 26 on, no sound row
			// exists on the group screen, so findItem(2) returns null.
			if(Build.VERSION.SDK_INT < 26) {
				ModifyRequest ringtoneItem = new ModifyRequest(1, 2, res.getString( R.string.settings_notification_center_sound)).setName(getRingtoneTitle(res, groupSettings.ringtone));
				ringtoneItem.setEnabled(groupNoti && globalNoti);
				items.add(ringtoneItem);
			}
			
			// On the group screen, the feed row reads isBanner, the comment row reads isVibrate
			// and the chat row reads isPopup from the group alarm.
			ModifyRequest feedItem = new ModifyRequest( 2, 4, res.getString( R.string.settings_notification_center_feed)).setRequired(groupSettings.isBanner());
			feedItem.url = res.getString( R.string.settings_notification_center_section_bbs );
			feedItem.setEnabled(groupNoti && globalNoti);
			items.add(feedItem);
			
			ModifyRequest commentItem = new ModifyRequest(2, 5, res.getString( R.string.settings_notification_center_comment));
			commentItem.setRequired(groupSettings.isVibrate());
			commentItem.setEnabled(groupNoti && globalNoti);
			items.add(commentItem);

			if(AppConfig.UserSession.isChatEnabled()) {
				ModifyRequest chatItem = new ModifyRequest(2, 7, res.getString( R.string.main_title_chat));
				chatItem.setRequired( groupSettings.isPopup() );
				chatItem.setEnabled(groupNoti && globalNoti);
				items.add(chatItem);
			}

			// Three layouts, chosen by membership. With no member there is only the list. A member
			// whose leaderType is neither 1 nor 2 gets a leave footer when groupType is 20. A
			// member with leaderType 1 or 2 gets a header and possibly a footer.
			if(member == null) {
				adapter = listView.createAdapter(activity, items);
				listView.setAdapter(adapter);
			} else if(member.leaderType != 1 && member.leaderType != 2) {
				// The footer is inflated in every case but added to the list only when groupType
				// is 20.
				View layoutButton = inflater.inflate(R.layout.layout_footer_button, null);
				if(group.groupType == 20) {
					Button button = (Button)ViewFinder.find(layoutButton, R.id.footer_button);
					button.setText(R.string.action_leave);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only the positive button starts the request; the dialog is dismissed
							// whichever button was pressed.
							DialogHelper.create(activity, 0xFF0000FFL, R.string.member_leave_group_member, new DialogHelper.ConfirmListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which == DialogInterface.BUTTON_POSITIVE) {
										// The loading dialog cannot be cancelled by the user and
										// stays until onSuccess or onFailure dismisses it.
										final LoadingDialog loading = LoadingDialogs.create(activity);
										loading.setCancelable(false);
										loading.show();

										// Sends the leave request with the user id and group id;
										// the callbacks below handle the outcome.
										groupRequest = UrlBuilder.leaveGroup(activity, 0, AppConfig.UserSession.getUserId(), groupId, new RequestCallback() {
											@Override
											public void onSuccess(int requestId, String url, BaseResponse response) {
												try {
													// A failed parse shows the invalid-response dialog.
													// A success status finishes the screen through the
													// listener, and any other status shows the
													// state-error dialog.
													if(response.isFailed()) {
														DialogHelper.create(activity, 0xFF000000L , R.string.error_network_invalid_reponse, null).show();
													} else {
														ResponseStatus result = (ResponseStatus)response;
														if(result.isSuccess()) {
															if(listener != null) {
																listener.onFinished(NotificationSettingsFragment2.this);
															}
															// The group's removal from ChannelManager is posted
															// on the main handler with a 400 ms delay, after the
															// listener has been told to finish.
															TTTalkApplication.MainHandler.post(new Runnable() {
																@Override
																public void run() {
																	ChannelManager.getInstance(activity).removeGroup(group);
																}
															}, 400L);
														} else {
															DialogHelper.create(activity, 0xFF000000L , R.string.error_network_result_state_error, null).show();
														}
													}
													loading.dismiss();
												} catch(Exception e) {
													Logger.error(TAG, "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
												}
											}

											@Override
											public void onStart(int requestId, String url) {
												
											}

											@Override
											public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
												// The loading dialog is dismissed before the error
												// dialog is built; any exception while showing the
												// server message is only logged.
												loading.dismiss();
												try {
													DialogHelper.create(activity, 0xFF000000L, errorResponse.message, null).show();
												} catch(Exception e){
													Logger.warn(TAG, "onHttpSendSuccess - [requestFeedCommentDelete] Exception=" + e);
												}
											}

											@Override
											public BaseResponse parseResponse(int requestId, String url, String responseJson) {
												// Parses the body as a ResponseStatus. On success,
												// the stored group is deleted locally, its status is
												// set to 2 and push is unsubscribed for its chat
												// room.
												ResponseStatus responseData = BaseResponse.parseAs(ResponseStatus.class, responseJson);
												if(!responseData.isFailed() && responseData.isSuccess()) {
													if(group.isPersisted()) {
														TTTalkContent.ChatRoom room = contentStore.getRoomByMembers(group.groupId);
														group.delete(activity);
														group.status = 2;
														// A group without a chat room skips the push
														// unsubscribe.
														if(room != null) {
															PushManager.getInstance(activity).unsubscribe(room);
														}
													}
												}
												return responseData;
											}
										});
									}
									// Runs for every button, so the confirm dialog always closes.
									dialog.dismiss();
								}
							}).show();
						}
					});

					listView.addFooterView(layoutButton);
				}

				// The adapter is set after any footer has been added.
				adapter = listView.createAdapter(activity, items);
				listView.setAdapter(adapter);
			} else {
				groupHeader = inflater.inflate(R.layout.header_setting_group, null);
				// clickListener reports onGroupHeaderClicked only if this view's id is
				// layout_group_header.
				groupHeader.setOnClickListener(clickListener);
				
				ImageView groupPhoto = (ImageView)ViewFinder.find(groupHeader, R.id.group_photo_image);
				TextView groupTitle = (TextView)ViewFinder.find(groupHeader, R.id.group_name_text);
				groupTitle.setText(group.groupName);

				View layoutButton = inflater.inflate(R.layout.layout_footer_button, null);
				// In a group with groupType 20, leaderType 1 gets a drop footer and leaderType 2
				// gets a leave footer. Other group types get no footer.
				if(group.groupType == 20 && member.leaderType == 1) {
					Button button = (Button)ViewFinder.find(layoutButton, R.id.footer_button);
					button.setText(R.string.action_group_drop);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogHelper.create(activity, 0xFF0000FFL, R.string.group_drop_group, new DialogHelper.ConfirmListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which == DialogInterface.BUTTON_POSITIVE) {
										final LoadingDialog loading = LoadingDialogs.create(activity);
										loading.setCancelable(false);
										loading.show();

										// The drop request sends only the group id. Its callbacks
										// handle dialogs, finishing and local cleanup the same way
										// as the leave flow above.
										groupRequest = UrlBuilder.dropGroup(activity, 0, groupId, new RequestCallback() {
											@Override
											public void onSuccess(int requestId, String url, BaseResponse response) {
												try {
													if(response.isFailed()) {
														DialogHelper.create(activity, 0xFF000000L , R.string.error_network_invalid_reponse, null).show();
													} else {
														ResponseStatus result = (ResponseStatus)response;
														if(result.isSuccess()) {
															if(listener != null) {
																listener.onFinished(NotificationSettingsFragment2.this);
															}
															TTTalkApplication.MainHandler.post(new Runnable() {
																@Override
																public void run() {
																	ChannelManager.getInstance(activity).removeGroup(group);
																}
															}, 400L);
														} else {
															DialogHelper.create(activity, 0xFF000000L , R.string.error_network_result_state_error, null).show();
														}
													}
													loading.dismiss();
												} catch(Exception e) {
													Logger.error(TAG, "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
												}
											}

											@Override
											public void onStart(int requestId, String url) {
												
											}

											@Override
											public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
												loading.dismiss();
												try {
													DialogHelper.create(activity, 0xFF000000L, errorResponse.message, null).show();
												} catch(Exception e){
													Logger.warn(TAG, "onHttpSendSuccess - [requestFeedCommentDelete] Exception=" + e);
												}
											}

											@Override
											public BaseResponse parseResponse(int requestId, String url, String responseJson) {
												ResponseStatus responseData = BaseResponse.parseAs(ResponseStatus.class, responseJson);
												
												if(!responseData.isFailed() && responseData.isSuccess()) {
													if(group.isPersisted()) {
														TTTalkContent.ChatRoom room = contentStore.getRoomByMembers(group.groupId);
														group.delete(activity);
														group.status = 2;
														if(room != null) {
															PushManager.getInstance(activity).unsubscribe(room);
														}
													}
												}
												
												return responseData;
											}
										});
									}
									dialog.dismiss();
								}
							}).show();
						}
					});

					listView.addFooterView(layoutButton);
				} else if(group.groupType == 20) {
					Button button = (Button)ViewFinder.find(layoutButton, R.id.footer_button);
					button.setText(R.string.action_leave);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogHelper.create(activity, 0xFF0000FFL, R.string.member_leave_group_member, new DialogHelper.ConfirmListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which == DialogInterface.BUTTON_POSITIVE) {
										final LoadingDialog loading = LoadingDialogs.create(activity);
										loading.setCancelable(false);
										loading.show();

										groupRequest = UrlBuilder.leaveGroup(activity, 0, AppConfig.UserSession.getUserId(), groupId, new RequestCallback() {
											@Override
											public void onSuccess(int requestId, String url, BaseResponse response) {
												try {
													if(response.isFailed()) {
														DialogHelper.create(activity, 0xFF000000L , R.string.error_network_invalid_reponse, null).show();
													} else {
														ResponseStatus result = (ResponseStatus)response;
														if(result.isSuccess()) {
															if(listener != null) {
																listener.onFinished(NotificationSettingsFragment2.this);
															}
															TTTalkApplication.MainHandler.post(new Runnable() {
																@Override
																public void run() {
																	ChannelManager.getInstance(activity).removeGroup(group);
																}
															}, 400L);
														} else {
															DialogHelper.create(activity, 0xFF000000L , R.string.error_network_result_state_error, null).show();
														}
													}
													loading.dismiss();
												} catch(Exception e) {
													Logger.error(TAG, "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
												}
											}

											@Override
											public void onStart(int requestId, String url) {
												
											}

											@Override
											public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
												loading.dismiss();
												try {
													DialogHelper.create(activity, 0xFF000000L, errorResponse.message, null).show();
												} catch(Exception e){
													Logger.warn(TAG, "onHttpSendSuccess - [requestFeedCommentDelete] Exception=" + e);
												}
											}

											@Override
											public BaseResponse parseResponse(int requestId, String url, String responseJson) {
												ResponseStatus responseData = BaseResponse.parseAs(ResponseStatus.class, responseJson);
												
												if(!responseData.isFailed() && responseData.isSuccess()) {
													if(group.isPersisted()) {
														TTTalkContent.ChatRoom room = contentStore.getRoomByMembers(group.groupId);
														group.delete(activity);
														group.status = 2;
														if(room != null) {
															PushManager.getInstance(activity).unsubscribe(room);
														}
													}
												}
												
												return responseData;
											}
										});
									}
									dialog.dismiss();
								}
							}).show();
						}
					});

					listView.addFooterView(layoutButton);
				}
				
				adapter = listView.createAdapter(activity, items);
				
				listView.addHeaderView(groupHeader);
				listView.setAdapter(adapter);
				
				// The thumbnail is loaded through the Glide manager bound to this fragment in
				// onCreate.
				ImageLoader.loadUserThumb(glideManager, UrlBuilder.getThumbUrl(group.thumbUrl), groupPhoto);
			}
		} else {//전체 설정으로부터 호출된 경우, default 값으로 넣는다.
			// Defaults screen in basic mode: the on/off row, then either the notice-channel link
			// on API 26 and later, or the sound and vibrate rows below it.
			if(AppConfig.UserSession.isBasicNotificationMode()) {
				boolean notiOn = settings.isNotifyOn();

				ModifyRequest notiOnOffItem = new ModifyRequest(2, 1, res.getString( R.string.settings_notification_center_onoff));
				notiOnOffItem.setRequired(notiOn);
				notiOnOffItem.url = res.getString( R.string.settings_section_notification );
				items.add(notiOnOffItem);

				// Rows with counts 9 to 12 open the system channel settings screen when tapped, so
				// they are built only where that screen exists.
				if(Build.VERSION.SDK_INT >= 26) {
					String channelName = res.getString(R.string.notification_channel_notice);
					ModifyRequest item = new ModifyRequest(1, 9, channelName);
					items.add(item);
				} else {
					ModifyRequest ringtoneItem = new ModifyRequest(1, 2, res.getString( R.string.settings_notification_center_sound)).setName(getRingtoneTitle(res, settings.getDefaultRingtoneUri()));
					ringtoneItem.setEnabled(notiOn);
					items.add(ringtoneItem);

					ModifyRequest vibrateItem = new ModifyRequest(2, 3, res.getString( R.string.settings_notification_center_vibrate)).setRequired( settings.isVibrateOn() );
					vibrateItem.setEnabled(notiOn);
					items.add(vibrateItem);
				}
			} else {
				// Full mode on API 26 and later adds post, comment and, when chat is enabled, chat
				// channel links. Below API 26 it adds sound, vibrate, feed, comment and chat rows,
				// all read from the global settings.
				boolean notiOn = settings.isNotifyOn();

				ModifyRequest notiOnOffItem = new ModifyRequest(2, 1, res.getString( R.string.settings_notification_center_onoff));
				notiOnOffItem.setRequired(notiOn);
				notiOnOffItem.url = res.getString( R.string.settings_section_notification );
				items.add(notiOnOffItem);

				if(Build.VERSION.SDK_INT >= 26) {
					String channelName = res.getString(R.string.notification_channel_notice);
					ModifyRequest item = new ModifyRequest(1, 9, channelName);
					items.add(item);

					channelName = res.getString(R.string.notification_channel_post);
					item = new ModifyRequest(1, 10, channelName);
					items.add(item);

					channelName = res.getString(R.string.notification_channel_comment);
					item = new ModifyRequest(1, 11, channelName);
					items.add(item);

					if(AppConfig.UserSession.isChatEnabled()) {
						channelName = res.getString(R.string.notification_channel_chat);
						item = new ModifyRequest(1, 12, channelName);
						items.add(item);
					}
				} else {
					ModifyRequest ringtoneItem = new ModifyRequest(1, 2, res.getString( R.string.settings_notification_center_sound)).setName(getRingtoneTitle(res, settings.getDefaultRingtoneUri()));
					ringtoneItem.setEnabled(notiOn);
					items.add(ringtoneItem);

					ModifyRequest vibrateItem = new ModifyRequest(2, 3, res.getString( R.string.settings_notification_center_vibrate)).setRequired( settings.isVibrateOn() );
					vibrateItem.setEnabled(notiOn);
					items.add(vibrateItem);

					// Like the other switch rows here, it is enabled only while global
					// notifications are on.
					ModifyRequest feedItem = new ModifyRequest( 2, 4, res.getString( R.string.settings_notification_center_feed)).setRequired( settings.isFeedOn() );
					feedItem.url = res.getString( R.string.settings_notification_center_section_bbs );
					feedItem.setEnabled(notiOn);
					items.add(feedItem);

					ModifyRequest commentItem = new ModifyRequest(2, 5, res.getString( R.string.settings_notification_center_comment)).setRequired(settings.isCommentOn());
					commentItem.setEnabled(notiOn);
					items.add(commentItem);
					
					if(AppConfig.UserSession.isChatEnabled()) {
						ModifyRequest chatItem = new ModifyRequest(2, 7, res.getString( R.string.main_title_chat)).setRequired( settings.isChatOn() );
						chatItem.setEnabled(notiOn);
						items.add(chatItem);
					}
				}
			}
			
			// Both modes share this adapter setup; the defaults screen has no header or footer.
			adapter = listView.createAdapter(activity, items);
			
			listView.setAdapter(adapter);
		}
		// Settings List - END
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Back button: with changed flags the listener gets onSaveSettings, otherwise onFinished.
	 * Without a listener the tap does nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if(viewId == R.id.title_left_button) {
				if(listener != null) {
					if(notifyFlags != getNotifyFlags()) {
						listener.onSaveSettings(NotificationSettingsFragment2.this, groupId, notifyFlags);
					} else {
						listener.onFinished(NotificationSettingsFragment2.this);
					}
				}
			} else if(viewId == R.id.layout_group_header) {
				if(listener != null) listener.onGroupHeaderClicked(NotificationSettingsFragment2.this, groupId);
			}
		}
	};

	/**
	 * Handles row taps. The new state is the inverse of the switch as currently drawn, read
	 * through the holder of the tapped row.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ItemViewHolder holder = (ItemViewHolder)view.getTag();
			
			ModifyRequest action = (ModifyRequest)parent.getItemAtPosition(position);
			
			// Positions that carry no ModifyRequest give null and are ignored.
			if(action != null) {
				switch(action.count) {
				case 1:// 알림 켜기/끄기
					// Example: with notifyFlags at 13, turning notifications off clears bit 1 and
					// leaves 12.
					boolean isOn = !holder.itemSwitch.isChecked();
					
					// In basic mode, only the sound row and (on the defaults screen) the vibrate
					// row follow the on/off state; the null checks cover API 26 and later, where
					// neither exists.
					if(AppConfig.UserSession.isBasicNotificationMode()) {
						findItem(1).setRequired(isOn);
						if(findItem(2) != null) {
							findItem(2).setEnabled(isOn);
						}
						
						if(groupId == null) {
							if(findItem(3) != null) {
								findItem(3).setEnabled(isOn);
							}
						}
					} else {
						if(Build.VERSION.SDK_INT >= 26) {
							// On API 26+ the defaults screen has only channel links, which are
							// always enabled; group feed, comment and chat rows are updated below.
							findItem(1).setRequired(isOn);
						} else {
							// Rows 4 and 5 always exist on this path (the group screen or
							// full-mode defaults below API 26), so they are used without null
							// checks.
							findItem(1).setRequired(isOn);
							findItem(4).setEnabled(isOn);
							findItem(5).setEnabled(isOn);

							if(AppConfig.UserSession.isChatEnabled()) {
								if(findItem(7) != null) {
									findItem(7).setEnabled(isOn);
								}
							}

							if(findItem(2) != null) {
								findItem(2).setEnabled(isOn);
							}

							// Only the defaults screen has a vibrate row, hence the check on
							// groupId.
							if(groupId == null) {
								if(findItem(3) != null) {
									findItem(3).setEnabled(isOn);
								}
							}
						}
					}
					
					
					// Feed, comment and chat rows may be absent, hence the null checks.
					if(findItem(4) != null) findItem(4).setEnabled(isOn);
					if(findItem(5) != null) findItem(5).setEnabled(isOn);
					if(findItem(7) != null) findItem(7).setEnabled(isOn);

					if(isOn) {
						notifyFlags |= 1;
					} else {
						notifyFlags &= ~1;
					}
					
					break;
					
				// Only the defaults screen below API 26 builds row 3, so findItem(3) is non-null
				// whenever this case is reached.
				case 3:// 진동
					boolean isVibrate = !holder.itemSwitch.isChecked();

					findItem(3).setRequired(isVibrate);
					if(isVibrate) {
						notifyFlags |= 2;
					} else {
						notifyFlags &= ~2;
					}
					
					break;
				
				// The picker is left to the listener; updateRingtone is the method that rewrites
				// this row's value text.
				case 2:// '소리, 링톤, 미디어 선택
					if(listener != null) listener.onSettingsRequested(NotificationSettingsFragment2.this, groupId);
					
					break;
					
				// Feed uses bit 4; for example, 1 becomes 5 when feed is turned on.
				case 4:// 게시글
					isOn = !holder.itemSwitch.isChecked();

					findItem(4).setRequired(isOn);
					if(isOn) {
						notifyFlags |= 4;
					} else {
						notifyFlags &= ~4;
					}
					break;
					
				// Comment uses bit 8.
				case 5:// 댓글
					isOn = !holder.itemSwitch.isChecked();

					findItem(5).setRequired(isOn);
					if(isOn) {
						notifyFlags |= 8;
					} else {
						notifyFlags &= ~8;
					}
					break;
					
				// Chat uses bit 32.
				case 7: {// 채팅
					isOn = !holder.itemSwitch.isChecked();
					
					findItem(7).setRequired(isOn);
					if(isOn) {
						notifyFlags |= 32;
					} else {
						notifyFlags &= ~32;
					}
					break;
				}
					
				case 8:// '초대하기' 처리
					if(listener != null) listener.onOptionChanged(NotificationSettingsFragment2.this, groupId, isGroupTheme());
					
					break;

				// Opens the system settings screen for one notification channel. The channel id
				// string must match the id of a channel the app has registered.
				case 9: // 공지사항 설정
					{
						String channelId = activity.getResources().getString(R.string.notification_channel_id_notice);
						Intent intent = new Intent( Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS ) .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
						startActivity( intent );
					}
					break;

				case 10: // 피드 설정
					{
						String channelId = activity.getResources().getString(R.string.notification_channel_id_post);
						Intent intent = new Intent( Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS ) .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
						startActivity( intent );
					}
					break;

				case 11: // 댓글 설정
					{
						String channelId = activity.getResources().getString(R.string.notification_channel_id_comment);
						Intent intent = new Intent( Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS ) .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
						startActivity( intent );
					}
					break;

				case 12: // 채팅 설정
					{
						String channelId = activity.getResources().getString(R.string.notification_channel_id_chat);
						Intent intent = new Intent( Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS ).putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
						startActivity( intent );
					}
					break;

				default:
					break;
				}
				
				// Rebinds after every handled tap so that checked, enabled and value states
				// redraw.
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Callbacks to the host. groupId is null for the defaults screen.
	 */
	public interface NotificationSettingsListener {
		void onFinished(NotificationSettingsFragment2 fragment);

		/**
		 * flags is the working notifyFlags value to be stored.
		 */
		void onSaveSettings(NotificationSettingsFragment2 fragment, String groupId, int flags);
		void onGroupHeaderClicked(NotificationSettingsFragment2 fragment, String groupId);
		/**
		 * Sent when the sound row is tapped.
		 */
		void onSettingsRequested(NotificationSettingsFragment2 fragment, String groupId);
		/**
		 * Sent when the invite row is tapped, with the theme flag from the arguments.
		 */
		void onOptionChanged(NotificationSettingsFragment2 fragment, String groupId, boolean groupTheme);
	}
	
	/**
	 * Builds each list row, reusing recycled views through their holder.
	 */
	private SettingListAdapter.ListItemViewProvider itemViewProvider = new SettingListAdapter.ListItemViewProvider() {
		@Override
		public View getView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			// The holder is stored as the view's tag; itemClickListener reads it back to get the
			// current switch state.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_list_setting, null);
				holder = new ItemViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder)convertView.getTag();
			}
			
			ModifyRequest action = (ModifyRequest)adapter.getItem(position);
			
			// A non-empty url text is shown as a section header above the row.
			if(!TextUtils.isEmpty(action.url)) {
				holder.sectionLayout.setVisibility(View.VISIBLE);
				holder.sectionText.setText(action.url);
			} else {
				holder.sectionLayout.setVisibility(View.GONE);
			}
			
			holder.itemText.setText(action.key);

			// Visibility is reset on every bind because recycled views may have shown a different
			// kind of row before.
			holder.itemValueLayout.setVisibility(View.VISIBLE);
			holder.itemSwitch.setVisibility(View.GONE);
			
			// A clickable row handles its own touches, so disabled rows never reach
			// itemClickListener.
			convertView.setClickable(action.enabled == false);
			holder.itemSwitch.setClickable(true);
			holder.itemSwitch.setEnabled(action.enabled);
			// The row's count rides on the switch tag so the change listener knows which row it
			// belongs to.
			holder.itemSwitch.setTag(action.count);
			
			if(action.enabled == true) {
				convertView.setBackgroundResource(R.drawable.item_list_selector);
				holder.itemText.setTextColor(getResources().getColorStateList(R.color.item_text_color));
				holder.itemValueText.setTextColor(getResources().getColorStateList(R.color.button_1blue_background_color));
			} else {
				convertView.setBackgroundResource(R.color.item_background_color);
				holder.itemText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
				holder.itemValueText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
			}

			// The limit value picks the display: 0 label only, 1 value text from name, 2 a switch
			// checked from required, 3 targetId formatted as a time.
			switch(action.limit) {
			case 0:// '설정 항목'만 표시되어야 하는 경우
				holder.itemValueText.setText("");
				break;				
			case 1:// 값만 표시되어야 하는 경우
				holder.itemValueText.setVisibility(View.VISIBLE);
				holder.itemValueText.setText( action.name );
				break;
				
			case 2:// 스위치로 설정값을 변경하는 경우
				holder.itemValueLayout.setVisibility(View.GONE);
				holder.itemSwitch.setVisibility(View.VISIBLE);
				holder.itemSwitch.setChecked(action.required);
				break;
				
			case 3:
				holder.itemValueText.setVisibility(View.VISIBLE);
				holder.itemValueText.setText( StringFormatter.formatTime(activity, action.targetId) );
				break;
			}

			// A new listener is attached on every bind, replacing the one left on a recycled
			// switch.
			holder.itemSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(Switch buttonView, boolean isChecked) {
					int count = (Integer)buttonView.getTag();
					
					switch(count) {
					// Mirrors the tap handler for the on/off row, then refreshes the list because
					// the dependent rows change their enabled state.
					case 1:
						
						if(AppConfig.UserSession.isBasicNotificationMode()) {
							findItem(1).setRequired(isChecked);
						} else {
							if(Build.VERSION.SDK_INT >= 26) {
								findItem(1).setRequired(isChecked);
							} else {
								// On this path chat is enabled only when row 7 was built, so
								// findItem(7) is used without a null check.
								findItem(1).setRequired(isChecked);
								findItem(4).setEnabled(isChecked);
								findItem(5).setEnabled(isChecked);

								if(AppConfig.UserSession.isChatEnabled()) {
									findItem(7).setEnabled(isChecked);
								}
							}
						}

						// Feed, comment, chat, sound and vibrate rows may be absent, hence the
						// null checks.
						if(findItem(4) != null) findItem(4).setEnabled(isChecked);
						if(findItem(5) != null) findItem(5).setEnabled(isChecked);
						if(findItem(7) != null) findItem(7).setEnabled(isChecked);

						// Unlike the tap handler, this path updates the sound row in every mode.
						if(findItem(2) != null) {
							findItem(2).setEnabled(isChecked);
						}

						if(groupId == null) {
							if(findItem(3) != null) {
								findItem(3).setEnabled(isChecked);
							}
						}

						if(isChecked) {
							notifyFlags |= 1;
						} else {
							notifyFlags &= ~1;
						}
						NotificationSettingsFragment2.this.adapter.notifyDataSetChanged();

						break;
						
					// The remaining cases only update one row and one bit; the switch already
					// shows the new state, so no refresh is needed.
					case 3:
						findItem(3).setRequired(isChecked);
						if(isChecked) {
							notifyFlags |= 2;
						} else {
							notifyFlags &= ~2;
						}
						break;
					
					case 4:
						findItem(4).setRequired(isChecked);
						if(isChecked) {
							notifyFlags |= 4;
						} else {
							notifyFlags &= ~4;
						}
						break;
	
					case 5:
						findItem(5).setRequired(isChecked);
						if(isChecked) {
							notifyFlags |= 8;
						} else {
							notifyFlags &= ~8;
						}
						break;
						
					case 7:
						findItem(7).setRequired( isChecked);
						if(isChecked) {
							notifyFlags |= 32;
						} else {
							notifyFlags &= ~32;
						}
						break;
					}
				}
			});
			
			return convertView;
		}
	};
	
	/**
	 * Caches the views of one item_list_setting row. It is kept as the view's tag and used by the
	 * ListView adapter, not by a RecyclerView.
	 */
	private static class ItemViewHolder extends RecyclerView.ViewHolder {
		private View sectionLayout;
		private TextView sectionText;

		private TextView itemText;

		private View itemValueLayout;
		private TextView itemValueText;
		private Switch itemSwitch;

		public ItemViewHolder(View itemView) {
			super(itemView);
			
			sectionLayout = ViewFinder.find(itemView, R.id.section_layout);
			sectionText = (TextView)ViewFinder.find(itemView, R.id.section_text);
			
			itemText = (TextView)ViewFinder.find(itemView, R.id.item_item_text);
			itemSwitch = (Switch)ViewFinder.find(itemView, R.id.item_switch);

			itemValueText = (TextView)ViewFinder.find(itemView, R.id.item_value_text);
			itemValueLayout = ViewFinder.find(itemView, R.id.item_value_layout);
		}		
	}
}
