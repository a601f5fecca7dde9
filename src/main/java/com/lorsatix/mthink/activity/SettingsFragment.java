/*
 * Builds the settings screen: a title bar, a profile header for signed-in non-guest users, and a
 * list of setting rows. Each row has a numeric count that identifies it and a limit that selects
 * how getView draws it. onCreate loads the preferences and the image manager. onCreateView then
 * fills settingItems, which has a different row set for guest and non-guest sessions, and hands it
 * to the list's adapter. Taps reach itemClickListener, which either forwards to SettingsListener
 * or edits UserSettings in place, saves it, updates the row and refreshes the adapter. Several
 * edits also tell ChannelManager which row count changed.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.material.app.TimePickerDialog;
import com.lorsatix.mthink.ui.view.material.widget.Switch;

import adapter.SettingListAdapter;
import app.chat.ChannelManager;
import config.AppConfig;
import app.dialog.NumberPickerDialog;
import logging.Logger;
import api.UrlBuilder;
import picker.OptionPicker;
import settings.UserSettings;
import app.settings.SettingsStore2;
import util.StringFormatter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The fragment overrides isRefreshEnabled and getInvalidId from its base class; everything else it
 * does is driven by the lifecycle callbacks and the listeners below.
 */
public class SettingsFragment 
		extends RequestTypes
{
	/**
	 * This is the log tag for every Logger call in this class.
	 */
	private static String TAG = "SettingsFragment";
	
	/// 프래그먼트 상태를 받기 위한 리스너.
	private SettingsListener listener = null;
	
	/// 뷰 팩토리
	private LayoutInflater inflater = null;
	
	/// 액티비티
	private Activity activity = null;

	/**
	 * This is the shared title bar found in the inflated root; onCreateView forces it visible and
	 * reuses its left button as a back button.
	 */
	private View titleLayout = null;
	
	/// 타이틀
	private TextView titleText = null;
	
	/// 왼쪽 버튼
	private Button leftButton = null;
	
	/// 오른쪽 버튼
	private Button rightButton = null;
	
	
	/// 프로파일 이미지
	private CircleImageView profileImage = null;
	
	/// 이름
	private TextView profileNameText = null;
	
	/// 설정 목록 보기.
	private UiListView listView = null;
	
	/// 설정 어댑터
	private SettingListAdapter settingsAdapter = null;
	
	/// 설정 항목
	private ArrayList<ModifyRequest> settingItems = new ArrayList<ModifyRequest>();
	
	/// 콘텐츠 저장소.
	private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
	
	/// 이미지 관리자
	private RequestManager imageRequestManager = null;
	
	/// 프리퍼런스
	private UserSettings preferences = null;
	
	/**
	 * This calendar is created once, when the fragment is constructed, and both time pickers reuse
	 * it. They set only the hour and minute, so the date, seconds and milliseconds of a saved time
	 * come from construction time. For example, if the fragment was built at 10:15:30.250 and the
	 * user picks 22:05, the result is 22:05:30.250 on that same day.
	 */
	private Calendar calendar = Calendar.getInstance();


	/**
	 * 생성자
	 */
	public SettingsFragment() 
	{
	}
	
	
	/**
	 * 인스턴스를 생성해서 반환한다.
	 * @return 인스턴트를 반환한다.
	 */
	public static SettingsFragment newInstance() 
	{
		// No arguments bundle is attached; all state is read in onCreate and onCreateView.
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}
	
	/**
	 * 미수신 메시지 수 설정 메뉴 라벨 반환
	 * @param resources 리소스
	 * @return 미수신 메시지 표시수가 반영된 설정값
	 */
	private String getNotiCountLabel(Resources resources)
	{
		// The count is substituted into the format placeholder of the string resource. preferences
		// is assigned in onCreate, so this must not run before onCreate.
		return resources.getString(R.string.settings_side_menu_noti_showcount_line, preferences.getNotiShowCount());
	}
	
	/**
	 * 링크 모음 수 설정 메뉴 라벨 반환
	 * @param resources 리소스
	 * @return 링크 모음 표시수가 반영된 설정값
	 */
	private String getLinkCountLabel(Resources resources)
	{
		return resources.getString(R.string.settings_side_menu_link_showcount_line, preferences.getLinkShowCount());
	}
	
	/**
	 * 미리보기 설정에 맞게 값을 반환합니다.
	 * @param resources 리소스
	 * @return 미리보기 줄 수가 반영된 설정값
	 */
	private String getPreviewLabel(Resources resources)
	{
		// Stored values 1, 2, 4 and 5 get their own labels, and any other value falls through to
		// the 3-line label. For example, a stored 0 or 7 shows as 3 lines, which matches the
		// picker's reverse mapping at row 8.
		int previewOption = preferences.getPreviewLines();
		if(previewOption == 1) // 1줄
		{
			return resources.getString(R.string.settings_preview_1_line);
		}
		else if(previewOption == 2) // 2줄
		{
			return resources.getString(R.string.settings_preview_2_line);
		}
		else if(previewOption == 4) // 4줄
		{
			return resources.getString(R.string.settings_preview_4_line);
		}
		else if(previewOption == 5) // 5줄
		{
			return resources.getString(R.string.settings_preview_5_line);
		}
		else if(previewOption == 3) // 3줄
		{
			return resources.getString(R.string.settings_preview_3_line);
		}

		// 맨 기본
		return resources.getString(R.string.settings_preview_3_line);
	}
	
	/**
	 * 그룹카운트 설정에 맞게 값을 반환합니다.
	 * @param resources 리소스
	 * @return 그룹 카운트가 반영된 설정값
	 */
	private String getGroupCountLabel(Resources resources)
	{
		// This is formatted the same way as the notice and link labels, but from the side-menu
		// group count.
		return resources.getString(R.string.settings_side_menu_group_showcount_line, preferences.getGroupShowCount());
	}
	
	/**
	 * 채널카운트 설정에 맞게 값을 반환합니다.
	 * @param resources 리소스
	 * @return 채널 카운트가 반영된 설정값
	 */
	private String getChannelCountLabel(Resources resources)
	{
		return resources.getString(R.string.settings_side_menu_channel_showcount_line, preferences.getChannelShowCount());
	}
	
	/**
	 * 알림 상태를 갱신한다.
	 * @param enabled 상태 값
	 */
	public void refreshNotificationState(boolean enabled)
	{
		// 프래그먼트가 생성되어 있는 경우에만 처리한다.
		if(isAdded() == true)
		{
			// Row 0 is the notification on/off row in both guest and non-guest lists; if it is
			// absent, nothing is changed or redrawn.
			ModifyRequest request = findItem(0);
			if(request != null)
			{
				if(enabled == true)
				{
					request.name = getResources().getString(R.string.settings_value_on);
				}
				else
				{
					request.name = getResources().getString(R.string.settings_value_off);
				}
				
				// The row's enabled state follows the passed flag, but the do-not-disturb flag
				// comes from storage, so the from/to rows are enabled only when both are on. For
				// example, enabled=true with do-not-disturb stored off leaves rows 4 and 5
				// disabled.
				boolean doNotDisturbEnabled = preferences.isDoNotDisturbEnabled();
				findItem(3).setEnabled(enabled);
				findItem(5).setEnabled(enabled && doNotDisturbEnabled);
				findItem(4).setEnabled(enabled && doNotDisturbEnabled);
				
				// Only the in-memory rows were changed, so the adapter must be told to redraw
				// them.
				settingsAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 설정값 아이템을 찾아서 반환합니다.
	 * @param count 설정값 아이템 고유값
	 * @return 설정값 아이템
	 */
	private ModifyRequest findItem(int count)
	{
		// This is a linear scan by the row's count, not by list position; it returns the first
		// match, or null when no row with that count was added for the current session type.
		int size = settingItems.size();
		for(int i = 0; i < size; i++)
		{
			ModifyRequest item = settingItems.get(i);
			if(item.count == count)
			{
				return item;
			}
		}
		return null;
	}


	/**
	 * 설정 이벤트 리스너를 설정합니다.
	 * @param listener 변경된 이벤트 값 
	 */
	public void setListener(SettingsListener listener)
	{
		// The listener may stay null; every callback site checks it before calling.
		this.listener = listener;
	}
	
	/**
	 * 프로파일 정보를 변경한다
	 * @param info 새로운 정보
	 */
	public void updateProfile(TTTalkContent.ContactInfo info)
	{
		// profileImage is assigned in onCreateView and imageRequestManager in onCreate, so this is
		// valid only after the view exists.
		ImageLoader.loadUserThumb(imageRequestManager, UrlBuilder.getThumbUrl(info.thumbUrl), profileImage);
	}
	
	/**
	 * These are the callbacks through which the host handles navigation and actions this fragment
	 * does not perform itself, such as back, profile, password, logout and program shortcuts.
	 */
	public interface SettingsListener 
	{
		/// 뒤로 가기를 클릭했다.
		void onBackClicked(SettingsFragment fragment);
		
		/// 프로파일을 클릭했다.
		void onProfileClicked(SettingsFragment fragment);
		
		/// 비밀번호 변경 버튼을 클릭했다.
		void onChangePasswordClicked(SettingsFragment fragment);
		
		/// 메시지 도착 알림 설정을 클릭했다.
		void onNotificationSettingsClicked(SettingsFragment fragment);
		
		/// 로그아웃을 클릭했다.
		void onLogoutClicked(SettingsFragment fragment);

		/// 알림 센터 클릭
		void onNotificationCenterClicked(SettingsFragment settingsFragment);

		/**
		 * This is invoked for taps on rows with count 2.
		 */
		void onDoNotDisturbClicked(SettingsFragment settingsFragment);

		/**
		 * This is invoked for taps on the row with count 13, which is added in both guest and
		 * non-guest lists.
		 */
		void onProgramClicked(SettingsFragment settingsFragment);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The activity is cached here because the row builders, pickers and ChannelManager calls
		// all use this reference rather than calling getActivity again.
		activity = this.getActivity();
		
		// onCreateView and every click handler read and write settings through this instance.
		preferences = UserSettings.getInstance(activity);

		/// 이미지 관리자를 초기화함
		imageRequestManager = ImageLoader.withFragment(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Passing false lets the fragment manager attach the root to the container.
		View root = inflater.inflate(R.layout.settings_fragment, container, false);
		
		// The inflater is kept for listEventListener, which inflates row views later, outside this
		// method.
		this.inflater = inflater;
		
		/// 로그 출력
		if(Logger.enabled)
		{
			Logger.debug(TAG, "onCreateView - create view of ChattListFragment");
		}
		
		titleLayout = ViewFinder.find(root, R.id.layout_title);
		titleLayout.setVisibility(View.VISIBLE);
		
		titleText = (TextView)ViewFinder.find(titleLayout, R.id.title_title_text);
		leftButton = (Button)ViewFinder.find(titleLayout, R.id.title_left_button);
		rightButton = (Button)ViewFinder.find(titleLayout, R.id.title_right_button);
		// The right button is made INVISIBLE rather than GONE, so it still takes its space and the
		// title stays in place.
		rightButton.setVisibility(View.INVISIBLE);
		
		// The back button and the profile header share one listener, which tells them apart by
		// view id.
		leftButton.setOnClickListener(headerClickListener);
		leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);
		titleText.setText(R.string.settings_title);
		
		/// 설정 헤더 뷰 생성
		View headerLayout = inflater.inflate(R.layout.header_setting_profile, null);
		
		// The header views are looked up even for guests, so updateProfile and the thumbnail load
		// below always have a target, even when the header is not shown.
		profileImage =  (CircleImageView)ViewFinder.find(headerLayout, R.id.user_photo_image);
		profileNameText =  (TextView)ViewFinder.find(headerLayout, R.id.user_name_text);
		
		profileNameText.setText(R.string.settings_my_profile);
		headerLayout.setOnClickListener(headerClickListener);
		
		/// 리스트 뷰 초기화 
		listView = (UiListView)ViewFinder.find(root, R.id.list_view);
		// Row views are built by listEventListener, which the list's adapter calls for each
		// position.
		listView.setOnGetListViewEventListener(listEventListener);
		
		// Adding a header shifts every list position by one, which is why getView tags switches
		// with position + 1 for non-guests.
		if(AppConfig.UserSession.isGuest() == false)
		{
			listView.addHeaderView(headerLayout);
		}
		
		listView.setOnItemClickListener(itemClickListener);
		
		Resources resources = activity.getResources();
		
		// This store supplies the section titles for the channel, notice and link rows.
		SettingsStore2 sideMenuStore = SettingsStore2.getInstance(activity);
		
		// The rows are cleared before rebuilding, so that recreating the view does not append a
		// second copy of every row.
		settingItems.clear();
		
		/// 게스트 사용자인 경우 
		if(AppConfig.UserSession.isGuest() == true)
		{
			// 알림 설정 여부
			boolean enabledNotification = preferences.isNotifyOn();
			
			// 알림 수신
			ModifyRequest modifyItem = new ModifyRequest(1, 0, resources.getString(R.string.settings_notification_onoff));
			
			// For guests, the on/off label is the only content of row 0; it has no section title,
			// unlike the non-guest row.
			if(enabledNotification)
			{
				modifyItem.setName(resources.getString(R.string.settings_value_on));
			}
			else
			{
				modifyItem.setName(resources.getString(R.string.settings_value_off));
			}
			settingItems.add(modifyItem);
			
			
			/// 방해 금지
			boolean enabledDoNotDisturb = preferences.isDoNotDisturbEnabled();
			
			// This is the do-not-disturb switch (row 3). It is checked from the stored flag and
			// usable only while notifications are on.
			modifyItem = new ModifyRequest(2, 3, resources.getString(R.string.settings_do_not_disturb));
			modifyItem.setRequired(enabledDoNotDisturb);
			modifyItem.setEnabled(enabledNotification);
			
			modifyItem.url = resources.getString(R.string.settings_section_do_not_disturb);
			settingItems.add(modifyItem);

			
			/// 방해 금지 시작
			long fromTime = preferences.getDoNotDisturbFrom();
			long toTime = preferences.getDoNotDisturbTo();
			
			// When no start time has been stored, a one-hour window starting now is displayed.
			// Only the displayed rows change here, not the stored values. If a start is stored but
			// the end is 0, the end row still shows 0.
			if(fromTime == 0)
			{
				fromTime = System.currentTimeMillis();
				// 1000 * 60 * 60 = 3,600,000 ms, which is one hour, and it fits in int before
				// being widened to long.
				toTime = fromTime + (1000 * 60 * 60);
			}
			
			// Rows 4 and 5 hold their times in targetId, which getView formats through the limit 3
			// case.
			modifyItem = new ModifyRequest(3, 4, resources.getString(R.string.settings_do_not_disturb_from));
			modifyItem.setTargetId(fromTime);
			modifyItem.setEnabled(enabledDoNotDisturb && enabledNotification);
			
			settingItems.add(modifyItem);
			
			modifyItem = new ModifyRequest(3, 5, resources.getString(R.string.settings_do_not_disturb_to));
			modifyItem.setTargetId(toTime);
			modifyItem.setEnabled(enabledDoNotDisturb && enabledNotification);
			settingItems.add(modifyItem);
			
			// 업종별 프로그램 바로가기
			modifyItem = new ModifyRequest(0, 13, resources.getString(R.string.settings_etc_program));
			// A non-empty url makes getView show it as a section title above this row.
			modifyItem.url = resources.getString(R.string.settings_section_etc);
			settingItems.add(modifyItem);
			
			// The password change row (count 14) is added only for guests, and only when the app
			// feature flag allows it.
			if(AppConfig.AppFeatures.isPasswordChangeEnabled())
			{
				/// 비밀번호 변경을 추가함
				modifyItem = new ModifyRequest(0, 14, resources.getString(R.string.settings_my_profile_change_password));
				settingItems.add(modifyItem);
			}
			
			/// 로그아웃
			modifyItem = new ModifyRequest(0, 15, resources.getString(R.string.settings_etc_logout));
			// Logout (count 15) appears only in the guest list.
			settingItems.add(modifyItem);
		}
		else
		{
		
			/// 알림 설정 여부
			boolean enabledNotification = preferences.isNotifyOn();
			
			/// 알림 수신
			ModifyRequest modifyItem = new ModifyRequest(1, 0, resources.getString(R.string.settings_notification_onoff));
			
			if(enabledNotification)
			{
				modifyItem.setName(resources.getString(R.string.settings_value_on));
			}
			else
			{
				modifyItem.setName(resources.getString(R.string.settings_value_off));
			}
			//알림
			modifyItem.url = resources.getString(R.string.settings_section_notification);
			// This row's url opens the notification section.
			settingItems.add(modifyItem);
			
			// 알림 센터
			modifyItem = new ModifyRequest(0, 1, resources.getString(R.string.settings_notification_center));
			// Rows 1 and 2 carry no value text; tapping them only forwards to the listener.
			settingItems.add(modifyItem);
			settingItems.add(new ModifyRequest(0, 2, resources.getString(R.string.settings_notification_group))); // the group picker (row 2)
						
			/// 방해 금지
			boolean enabledDoNotDisturb = preferences.isDoNotDisturbEnabled();
			
			// This row is built the same way as the guest do-not-disturb switch, with an added
			// section title.
			modifyItem = new ModifyRequest(2, 3, resources.getString(R.string.settings_do_not_disturb));
			modifyItem.setRequired(enabledDoNotDisturb);
			modifyItem.setEnabled(enabledNotification);
			modifyItem.url = resources.getString(R.string.settings_section_do_not_disturb);
			settingItems.add(modifyItem);
			
			/// 방해 금지 시작
			long fromTime = preferences.getDoNotDisturbFrom();
			long toTime = preferences.getDoNotDisturbTo();
			
			// This applies the same one-hour default display window as in the guest branch.
			if(fromTime == 0)
			{
				fromTime = System.currentTimeMillis();
				toTime = fromTime + (1000 * 60 * 60);
			}
			
			modifyItem = new ModifyRequest(3, 4, resources.getString(R.string.settings_do_not_disturb_from));
			modifyItem.setTargetId(fromTime);
			modifyItem.setEnabled(enabledDoNotDisturb);
			// The second setEnabled call determines the final state: the row is enabled only when
			// both do-not-disturb and notifications are on.
			modifyItem.setEnabled(enabledDoNotDisturb && enabledNotification);
			settingItems.add(modifyItem);
			
			modifyItem = new ModifyRequest(3, 5, resources.getString(R.string.settings_do_not_disturb_to));
			modifyItem.setTargetId(toTime);
			modifyItem.setEnabled(enabledDoNotDisturb);
			// As with row 4, the final enabled state requires both flags.
			modifyItem.setEnabled(enabledDoNotDisturb && enabledNotification);
			settingItems.add(modifyItem);
			
			/// 미리보기
			modifyItem = new ModifyRequest(1, 8, resources.getString(R.string.settings_preview));
			// The value text is the label of the stored preview line count, which is mapped by
			// getPreviewLabel.
			modifyItem.setName(getPreviewLabel(resources));
			modifyItem.url = resources.getString(R.string.settings_section_general);
			settingItems.add(modifyItem);
			
			/// 모든 채널에서 공개 및 글 보기
			boolean showallwithChannel = preferences.isFeedShowAllWithChannel();
			// This switch row (count 11) is checked from the stored feed setting.
			modifyItem = new ModifyRequest(2, 11, resources.getString(R.string.settings_feed_show_all_with_channel));
			modifyItem.setRequired(showallwithChannel);
			settingItems.add(modifyItem);
			
			// The side-menu store is reloaded before the section titles for rows 10, 16 and 17 are
			// read from sideMenuStore below.
			SettingsStore2.getInstance(activity).reload();
				
			/// 사이드 메뉴의 그룹표시수
			modifyItem = new ModifyRequest(1, 9, resources.getString(R.string.settings_side_menu_group_showcount));
			modifyItem.setName(getGroupCountLabel(resources));
			// The section title for the side-menu count rows appears once, above the group count
			// row.
			modifyItem.url = getResources().getString(R.string.settings_side_show_menu_count);
			settingItems.add(modifyItem);
			
			/// 사이드 메뉴의 채널표시수
			modifyItem = new ModifyRequest(1, 10, sideMenuStore.getChannelSection());
			modifyItem.setName(getChannelCountLabel(resources));
			settingItems.add(modifyItem);
			
			String temp = sideMenuStore.getNoticeSection();
			String temp2 = sideMenuStore.getLinkSection();
			
			// The notice and link count rows (16 and 17) exist only when the store has a non-empty
			// section title for them, so findItem can return null for these counts.
			if(!TextUtils.isEmpty(temp))
			{
				modifyItem = new ModifyRequest(1, 16, sideMenuStore.getNoticeSection());
				modifyItem.setName(getNotiCountLabel(resources));
				settingItems.add(modifyItem);
			}
			
			if(!TextUtils.isEmpty(temp2))
			{
				modifyItem = new ModifyRequest(1, 17, sideMenuStore.getLinkSection());
				modifyItem.setName(getLinkCountLabel(resources));
				settingItems.add(modifyItem);
			}
			

			// 업종별 프로그램 바로가기
			modifyItem = new ModifyRequest(0, 13, resources.getString(R.string.settings_etc_program));
			modifyItem.url = resources.getString(R.string.settings_section_etc);
			settingItems.add(modifyItem);
		}
		
		// The adapter holds settingItems, so the click handlers can change rows in place and then
		// call notifyDataSetChanged.
		settingsAdapter = listView.createAdapter(activity, settingItems);
		listView.setAdapter(settingsAdapter);
		
		// The thumbnail is loaded only when the current user is in the content store; otherwise
		// the image keeps its layout default.
		TTTalkContent.ContactInfo info = contentStore.getUser(AppConfig.UserSession.getUserId());
		if(info != null)
		{
			ImageLoader.loadUserThumb(imageRequestManager, UrlBuilder.getThumbUrl(info.thumbUrl), profileImage);
		}
		return root;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		/// 일시 정지 상태
		if(Logger.enabled)
		{
			// The Logger.enabled check skips the log call entirely when logging is off.
			Logger.info(TAG, "onPause - Fragment Chatt");
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		/// 복귀 상태
		if(Logger.enabled)
		{
			Logger.info(TAG, "onResume - Fragment Chatt");
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public boolean isRefreshEnabled() 
	{
		// This tells the base class that refresh is allowed for this screen.
		return true;
	}

	@Override
	public int getInvalidId() 
	{
		return 16;
	}
	
	/// 타이틀 및 프로파일 헤더 클릭 리스너
	private View.OnClickListener headerClickListener = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			// The profile tap is handled here through the header's own click listener, not through
			// itemClickListener.
			int id = v.getId();
			if(id == R.id.title_left_button)
			{
				/// 뒤로 가기 버튼을 클릭함
				if(listener != null)
				{
					listener.onBackClicked(SettingsFragment.this);
				}
			}
			else if(id == R.id.layout_profile_header)
			{
				/// 프로파일을 클릭함
				if(listener != null)
				{
					listener.onProfileClicked(SettingsFragment.this);
				}
			}
		}
	};
	
	/// 설정 항목을 클릭하면 관련된 처리를 할 수 있도록 한다.
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			// For non-guests, position 0 is the header. The standard ListView header added without
			// data yields null, and the null check then skips it.
			ModifyRequest item = (ModifyRequest)parent.getItemAtPosition(position);
			if(item != null)
			{
				// The row's count, not its position, selects the action, so the guest and
				// non-guest lists share this dispatcher.
				if(item.count == 14)
				{
					/// 비밀번호 변경 버튼을 클릭함
					if(listener != null)
					{
						listener.onChangePasswordClicked(SettingsFragment.this);
					}
				}
				else if(item.count == 0)
				{
					/// 설정 변경 버튼을 클릭함
					if(listener != null)
					{
						listener.onNotificationSettingsClicked(SettingsFragment.this);
					}
				}
				else if(item.count == 15)
				{
					/// 로그아웃 버튼을 클릭함
					if(listener != null)
					{
						listener.onLogoutClicked(SettingsFragment.this);
					}
				}
				/// 알림 센터를 클릭함
				else if(item.count == 1)
				{
					if(listener != null)
					{
						listener.onNotificationCenterClicked(SettingsFragment.this);
					}
				}
				/// 방해 금지 항목을 클릭함
				else if(item.count == 2)
				{
					if(listener != null)
					{
						listener.onDoNotDisturbClicked(SettingsFragment.this);
					}
				}
				else if(item.count == 3)
				{
					// The new state is the inverse of what the row currently shows, not of the
					// stored flag.
					boolean enabled = !item.required;
					
					// 최초의 값이 저장되어 있지 않은 경우 처리.
					if(preferences.getDoNotDisturbFrom() == 0L)
					{
						SharedPreferences.Editor editor = preferences.edit();
						preferences.setDoNotDisturbFrom(editor, System.currentTimeMillis());
						preferences.save(editor);
					}

					// 최초의 값이 저장되어 있지 않은 경우 처리.
					if(preferences.getDoNotDisturbTo() == 0L)
					{
						SharedPreferences.Editor editor = preferences.edit();

						// The end defaults to one hour after the start. For example, a start of
						// 1,000,000 ms stores an end of 4,600,000 ms.
						long initTime = preferences.getDoNotDisturbFrom() + (1000L * 60L * 60L);

						preferences.setDoNotDisturbTo(editor, initTime);
						preferences.save(editor);
					}

					// 방해 금지 모드 온/오프 설정
					ModifyRequest modifyItem = findItem(3);
					modifyItem.setRequired(enabled);
					
					// 방해 금지 모드 '시작' 항목 활성화 처리
					modifyItem = findItem(4);
					modifyItem.setEnabled(item.required);
					
					// 방해 금지 모드 '종료' 항목 활성화 처리
					modifyItem = findItem(5);
					modifyItem.setEnabled(item.required);
					
					// 변경 값을 저장한다.
					if(enabled != preferences.isDoNotDisturbEnabled())
					{
						SharedPreferences.Editor editor = preferences.edit();
						preferences.setDoNotDisturbEnabled(editor, enabled);
						preferences.save(editor);
					}
					
					settingsAdapter.notifyDataSetChanged();
				}
				/// 방해 금지 시작 시간 설정
				else if(item.count == 4)
				{
					// The dialog opens at the stored start time, which may differ from the
					// one-hour default shown when nothing has been stored.
					TimePickerDialog.build(activity, preferences.getDoNotDisturbFrom(), R.string.action_ok, R.string.action_cancel, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							TimePickerDialog timePicker = (TimePickerDialog)dialog;
							// which is compared with the OK label's resource id that was passed to
							// build, not with DialogInterface.BUTTON_POSITIVE as the number
							// pickers use.
							if(which == R.string.action_ok)
							{
								// The picked hour and minute are applied to the shared calendar,
								// so the saved millisecond value keeps that calendar's date.
								calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
								calendar.set(Calendar.MINUTE, timePicker.getMinute());
								long timeInMillis = calendar.getTimeInMillis();
								ModifyRequest modifyItem = findItem(4);
								modifyItem.setTargetId(timeInMillis);
								settingsAdapter.notifyDataSetChanged();
								
								// 변경된 경우에만 저장한다.
								if(preferences.getDoNotDisturbFrom() != timeInMillis)
								{
									SharedPreferences.Editor editor = preferences.edit();
									preferences.setDoNotDisturbFrom(editor, timeInMillis);
									preferences.save(editor);
								}
							}
							// The dialog is dismissed on both OK and cancel.
							dialog.dismiss();
						}
					}).show();
				}
				/// 방해 금지 종료 시간 설정
				else if(item.count == 5)
				{
					// This mirrors the start picker, but reads and writes the end time and row 5.
					TimePickerDialog.build(activity, preferences.getDoNotDisturbTo(), R.string.action_ok, R.string.action_cancel, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							TimePickerDialog timePicker = (TimePickerDialog)dialog;
							if(which == R.string.action_ok)
							{
								calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
								calendar.set(Calendar.MINUTE, timePicker.getMinute());
								long timeInMillis = calendar.getTimeInMillis();
								ModifyRequest modifyItem = findItem(5);
								modifyItem.setTargetId(timeInMillis);
								settingsAdapter.notifyDataSetChanged();
								
								// 변경된 경우에만 저장한다.
								if(preferences.getDoNotDisturbTo() != timeInMillis)
								{
									SharedPreferences.Editor editor = preferences.edit();
									preferences.setDoNotDisturbTo(editor, timeInMillis);
									preferences.save(editor);
								}
							}
							dialog.dismiss();
						}
					}).show();
				}
				else if(item.count == 11)
				{
					// This is the feed toggle: it flips the shown state, saves the change, and
					// tells ChannelManager that row 11 changed.
					boolean enabled =! item.required;
					
					ModifyRequest modifyItem = findItem(11);
					modifyItem.setRequired(enabled);
					
					if(enabled != preferences.isFeedShowAllWithChannel())
					{
						SharedPreferences.Editor editor = preferences.edit();
						preferences.setFeedShowAllWithChannel(editor, enabled);
						preferences.save(editor);
						// ChannelManager is notified only when the stored value actually changed.
						ChannelManager.getInstance(activity).notifySettingChanged(11);
					}
					settingsAdapter.notifyDataSetChanged();
				}
				else if(item.count == 18)
				{
					// Count 18 follows the same toggle pattern, backed by the side user flag; no
					// row with this count is added in onCreateView.
					boolean enabled = !item.required;
					ModifyRequest modifyItem = findItem(18);
					modifyItem.setRequired(enabled);
					
					if(enabled != preferences.isSideUserEnabled())
					{
						SharedPreferences.Editor editor = preferences.edit();
						preferences.setSideUserEnabled(editor, enabled);
						preferences.save(editor);
						ChannelManager.getInstance(activity).notifySettingChanged(18);
					}
					
					settingsAdapter.notifyDataSetChanged();
				}
				else if(item.count == 8)
				{
					// The picker offers the five preview labels; the selected label's resource id
					// is mapped back to a line count.
					OptionPicker picker = new OptionPicker(activity);
					picker.addItem(new OptionPicker.OptionItem(R.string.settings_preview_1_line));
					picker.addItem(new OptionPicker.OptionItem(R.string.settings_preview_2_line));
					picker.addItem(new OptionPicker.OptionItem(R.string.settings_preview_3_line));
					picker.addItem(new OptionPicker.OptionItem(R.string.settings_preview_4_line));
					picker.addItem(new OptionPicker.OptionItem(R.string.settings_preview_5_line));
					picker.setOnSelectListener(new OptionPicker.OptionSelectListener() 
					{
						@Override
						public void onSelected(OptionPicker picker, OptionPicker.OptionItem item) 
						{
							int previewOption;
							// Any label other than 1, 2, 4 or 5 lines maps to 3, which matches the
							// default in getPreviewLabel.
							if(item.titleId == R.string.settings_preview_1_line)
							{
								previewOption = 1;
							}
							else if(item.titleId == R.string.settings_preview_2_line)
							{
								previewOption = 2;
							}
							else if(item.titleId == R.string.settings_preview_4_line)
							{
								previewOption = 4;
							}
							else if(item.titleId == R.string.settings_preview_5_line)
							{
								previewOption = 5;
							}
							else
							{
								previewOption = 3;
							}
							
							/// 변경 값 여부에 따라서 저장한다.
							if(previewOption != preferences.getPreviewLines())
							{
								SharedPreferences.Editor editor = preferences.edit();
								preferences.setPreviewLines(editor, previewOption);
								preferences.save(editor);
								ChannelManager.getInstance(activity).notifySettingChanged(8);
							}
							
							ModifyRequest modifyItem = findItem(8);
							modifyItem.setName(activity.getResources().getString(item.titleId));
							settingsAdapter.notifyDataSetChanged();
						}
					});
					// The picker is anchored to the tapped row view.
					picker.show(view);
				}
				/// 폰트 설정
				else if(item.count == 7)
				{
					// The font size picker maps small, normal and large to 1, 2 and 3; unlike the
					// other pickers, it sends no ChannelManager notice.
					OptionPicker picker = new OptionPicker(activity);
					picker.addItem(new OptionPicker.OptionItem(R.string.settings_value_small));
					picker.addItem(new OptionPicker.OptionItem(R.string.settings_value_normal));
					picker.addItem(new OptionPicker.OptionItem(R.string.settings_value_large));
					picker.setOnSelectListener(new OptionPicker.OptionSelectListener() 
					{
						@Override
						public void onSelected(OptionPicker picker, OptionPicker.OptionItem item) 
						{
							int fontsizeOption;
							// Normal, and any other label, falls back to 2.
							if(item.titleId == R.string.settings_value_small)
							{
								fontsizeOption = 1;
							}
							else if(item.titleId == R.string.settings_value_large)
							{
								fontsizeOption = 3;
							}
							else
							{
								fontsizeOption = 2;
							}
							
							/// 변경 값 여부에 따라서 저장한다.
							if(fontsizeOption != preferences.getFontSize())
							{
								SharedPreferences.Editor editor = preferences.edit();
								preferences.setFontSize(editor, fontsizeOption);
								preferences.save(editor);
							}
							
							ModifyRequest modifyItem = findItem(7);
							modifyItem.setName(activity.getResources().getString(item.titleId));
							settingsAdapter.notifyDataSetChanged();
						}
					});
					picker.show(view);
				}
				// 사이드 메뉴의 그룹표시수 설정
				else if(item.count == 9)
				{
					// The group count can be picked from 3 to 30 and starts at the stored value.
					NumberPickerDialog.create(activity, 3, 30, preferences.getGroupShowCount(), new NumberPickerDialog.OnValueSetListener() 
					{
						@Override
						public void onValueSet(DialogInterface dialog, int which, int value) 
						{
							// The dialog is dismissed before the result is checked, so a cancelled
							// pick closes it with no change.
							dialog.dismiss();
							if(which == DialogInterface.BUTTON_POSITIVE)
							{
								// 새로운 표시수가 변경 값이 있는 경우에만 처리한다.
								if(preferences.getGroupShowCount() != value)
								{
									SharedPreferences.Editor editor = preferences.edit();
									preferences.setGroupShowCount(editor, value);

									preferences.save(editor);
									// After the save, ChannelManager is told that row 9 changed,
									// and only then is the row label re-read from preferences.
									ChannelManager.getInstance(activity).notifySettingChanged(9);
									String item = getGroupCountLabel(activity.getResources());
									ModifyRequest modifyItem = findItem(9);
									modifyItem.setName(item);
									settingsAdapter.notifyDataSetChanged();
								}
							}
						}
					}).show();
				}
				// 사이드 메뉴의 채널표시수 설정
				else if(item.count == 10)
				{
					// This is the same 3 to 30 picker as row 9, for the channel count, and it
					// notifies ChannelManager with 10.
					NumberPickerDialog.create(activity, 3, 30, preferences.getChannelShowCount(), new NumberPickerDialog.OnValueSetListener() 
					{
						@Override
						public void onValueSet(DialogInterface dialog, int which, int value) 
						{
							dialog.dismiss();
							if(which == DialogInterface.BUTTON_POSITIVE)
							{
								// 새로운 표시수가 변경 값이 있는 경우에만 처리한다.
								if(preferences.getChannelShowCount() != value)
								{
									SharedPreferences.Editor editor = preferences.edit();
									preferences.setChannelShowCount(editor, value);
									preferences.save(editor);
									ChannelManager.getInstance(activity).notifySettingChanged(10);
									String name = getChannelCountLabel(activity.getResources());
									ModifyRequest modifyItem = findItem(10);
									modifyItem.setName(name);
									settingsAdapter.notifyDataSetChanged();
								}
							}
						}
					}).show();
				}
				else if(item.count == 6)
				{
					// Count 6 toggles the show-all flag without notifying ChannelManager; no row
					// with this count is added in onCreateView.
					boolean enabled = !item.required;
					ModifyRequest modifyItem = findItem(6);
					modifyItem.setRequired(enabled);
					
					if(enabled != preferences.isShowAllEnabled())
					{
						SharedPreferences.Editor editor = preferences.edit();
						preferences.setShowAllEnabled(editor, enabled);
						preferences.save(editor);
					}
					settingsAdapter.notifyDataSetChanged();
				}
				// 사이드 메뉴의 미수신표시수 설정
				else if(item.count == 16)
				{
					// The notice count picker uses the same 3 to 30 range and the same
					// save-if-changed rule, and notifies ChannelManager with 16.
					NumberPickerDialog.create(activity, 3, 30, preferences.getNotiShowCount(), new NumberPickerDialog.OnValueSetListener() 
					{
						@Override
						public void onValueSet(DialogInterface dialog, int which, int value) 
						{
							dialog.dismiss();
							if(which == DialogInterface.BUTTON_POSITIVE)
							{
								// 새로운 표시수가 변경 값이 있는 경우에만 처리한다.
								if(preferences.getNotiShowCount() != value)
								{
									SharedPreferences.Editor editor = preferences.edit();
									preferences.setNotiShowCount(editor, value);
									preferences.save(editor);
									ChannelManager.getInstance(activity).notifySettingChanged(16);
									String name = getNotiCountLabel(activity.getResources());
									ModifyRequest modifyItem = findItem(16);
									modifyItem.setName(name);
									settingsAdapter.notifyDataSetChanged();
								}
							}
						}
					}).show();
				}
				// 사이드 메뉴의 링크모음수 설정
				else if(item.count == 17)
				{
					// The link count picker behaves like the notice picker, but for row 17.
					NumberPickerDialog.create(activity, 3, 30, preferences.getLinkShowCount(), new NumberPickerDialog.OnValueSetListener() 
					{
						@Override
						public void onValueSet(DialogInterface dialog, int which, int value) 
						{
							dialog.dismiss();
							if(which == DialogInterface.BUTTON_POSITIVE)
							{
								// 새로운 표시수가 변경 값이 있는 경우에만 처리한다.
								if(preferences.getLinkShowCount() != value)
								{
									SharedPreferences.Editor editor = preferences.edit();
									preferences.setLinkShowCount(editor, value);
									preferences.save(editor);
									ChannelManager.getInstance(activity).notifySettingChanged(17);
									String name = getLinkCountLabel(activity.getResources());
									ModifyRequest modifyItem = findItem(17);
									modifyItem.setName(name);
									settingsAdapter.notifyDataSetChanged();
								}
							}
						}
					}).show();
				}
				// 업종별 프로그램 바로가기
				else if(item.count == 13)
				{
					// The program shortcut is handled by the host; this fragment only forwards the
					// tap.
					if(listener != null)
					{
						listener.onProgramClicked(SettingsFragment.this);
					}
				}
			}
		}
	};
	
	/**
	 * This builds every row view for the list adapter; it relies on the inflater saved in
	 * onCreateView.
	 */
	private SettingListAdapter.ListItemViewProvider listEventListener = new SettingListAdapter.ListItemViewProvider() 
	{		
		@Override
		public View getView(ListAdapter eventAdapter, int position, View convertView,
				ViewGroup parent) 
		{
			SettingViewHolder holder = null;
			// New views get a holder stored in their tag, and recycled views reuse it, so the view
			// lookups run once per view.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_list_setting, null);
				holder = new SettingViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (SettingViewHolder)convertView.getTag();
			}
			/// 현재 아이템 정보
			ModifyRequest item = (ModifyRequest)eventAdapter.getItem(position);

			/// 섹션을 설정한다.
			if(TextUtils.isEmpty(item.url) == false)
			{
				// A row with a non-empty url starts a new section, and url is used as the
				// section's title text.
				holder.sectionLayout.setVisibility(View.VISIBLE);
				holder.sectionText.setText(item.url);
			}
			else
			{
				holder.sectionLayout.setVisibility(View.GONE);
			}
			
			holder.itemText.setText(item.key);
			// The value area and switch are reset on every bind because a recycled view may still
			// carry the visibility of a switch row.
			holder.valueLayout.setVisibility(View.VISIBLE);
			holder.switchView.setVisibility(View.GONE);
			// A clickable row view consumes its own taps, so ListView's item click fires only for
			// enabled rows, whose views are left non-clickable here.
			convertView.setClickable(!item.enabled);
			holder.switchView.setClickable(true);
			holder.switchView.setEnabled(item.enabled);
			
			// For non-guests, the switch tag is shifted by one for the header, so it holds the
			// list position that performItemClick and getItemAtPosition expect.
			if(AppConfig.UserSession.isGuest() == true)
			{
				holder.switchView.setTag(position);
			}
			else
			{
				holder.switchView.setTag(position + 1);
			}
			
			// Enabled rows get the selector background and active colours; disabled rows get a
			// flat background and muted text.
			if(item.enabled == true)
			{
				convertView.setBackgroundResource(R.drawable.item_list_selector);
				
				holder.itemText.setTextColor(getResources().getColorStateList(R.color.item_text_color));
				holder.valueText.setTextColor(getResources().getColorStateList(R.color.button_1blue_background_color));
			}
			else
			{
				convertView.setBackgroundResource(R.color.item_background_color);
				
				holder.itemText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
				holder.valueText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
			}
			
			// limit chooses the value widget: 2 is a switch, 1 is value text, 0 is blank text, and
			// 3 is a formatted time. Any other value keeps the reset state.
			switch(item.limit)
			{
			/// 스위치 버턴
			case 2:
				/// 값 뷰를 사용하지 않는다.
				holder.valueLayout.setVisibility(View.GONE);
				holder.switchView.setVisibility(View.VISIBLE);
				holder.switchView.setChecked(item.required);
				break;
			/// 일반 아이템
			case 1:
				holder.valueText.setVisibility(View.VISIBLE);
				holder.valueText.setText(item.name);
				break;
			/// 지정되지 않은 경우
			case 0:
				// The text is cleared but the visibility is left alone, so a recycled view keeps
				// whatever visibility it had before.
				holder.valueText.setText("");
				break;
			/// 시간 설정 항목을 처리함.
			case 3:
				// 시간 설정 적용
				holder.valueText.setVisibility(View.VISIBLE);
				// targetId holds epoch milliseconds for the do-not-disturb rows, and here it is
				// formatted as a time.
				holder.valueText.setText(StringFormatter.formatTime(activity, item.targetId));
				break;
			}
			
			/// 스위치 버튼 변경 이벤트 리스너로 처리한다.
			holder.switchView.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() 
			{				
				@Override
				public void onCheckedChanged(Switch buttonView, boolean isChecked) 
				{
					// The tag stores a list position. A switch toggle is turned into a synthetic
					// item click at that position, so it runs the same count handler as tapping
					// the row.
					int position = Integer.parseInt(buttonView.getTag().toString());
					
					/// 미리 지정된 처리 이벤트 핸들러로 연결함.
					listView.performItemClick(listView.getAdapter().getView(position, null, null), position, listView.getAdapter().getItemId(position));
				}
			});
			
			return convertView;
		}
	};
	
	/**
	 * This holder is used only as a tag holding the looked-up views of a row, under ListView
	 * recycling.
	 */
	private static class SettingViewHolder 
		extends RecyclerView.ViewHolder 
	{
		/// 섹션
		private View sectionLayout = null;
		
		/// 섹션 텍스트
		private TextView sectionText = null;
		
		/// 설정 제목
		private TextView itemText = null;
		
		/// 스위치
		private Switch switchView = null;
		
		/// 값 텍스트
		private TextView valueText = null;
		
		/**
		 * This is the container of the value text, hidden for switch rows and shown again on every
		 * rebind.
		 */
		private View valueLayout = null;

		public SettingViewHolder(View view) 
		{
			super(view);
			
			// The section views belong to every row; getView hides them when the row has no url.
			sectionLayout = ViewFinder.find(view, R.id.section_layout);
			sectionText = (TextView)ViewFinder.find(view, R.id.section_text);
			
			itemText = (TextView)ViewFinder.find(view, R.id.item_item_text);
			switchView = (Switch)ViewFinder.find(view, R.id.item_switch);
			valueText = (TextView)ViewFinder.find(view, R.id.item_value_text);
			/// 다음 아이콘
			ViewFinder.find(view, R.id.item_next_icon);
			valueLayout = ViewFinder.find(view, R.id.item_value_layout);
		}		
	}
}
