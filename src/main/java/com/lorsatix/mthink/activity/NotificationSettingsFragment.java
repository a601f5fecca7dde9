/*
 * Shows a notification settings screen as a list of switch rows and keeps an edited copy of the
 * notification bit flags read from UserSettings in onCreate. A row click toggles one bit in that
 * copy, or asks for confirmation and then deletes stored notifications of certain types. When the
 * user presses back, or when isRefreshEnabled is queried, the edited flags are compared with the
 * stored ones and the result goes to the ExitListener. The fragment never writes the flags back to
 * UserSettings itself; it only passes the new value to the listener.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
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

import adapter.SettingListAdapter;
import app.chat.ChannelManager;
import dialog.DialogHelper;
import util.StringFormatter;
import settings.UserSettings;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.material.widget.Switch;

import java.util.ArrayList;

public class NotificationSettingsFragment extends PageFragment {

	/** Notified when the user leaves the screen. */
	public interface ExitListener {
		/**
		 * Called on back when the edited flags equal the stored ones.
		 */
		public void onClose(NotificationSettingsFragment fragment);
		/**
		 * Called with the edited flags whenever they differ from the stored value.
		 */
		public void onExitWithChanges(NotificationSettingsFragment fragment, int flags);
	}

	/**
	 * While this is null, the back button does nothing and isRefreshEnabled always returns true.
	 */
	private ExitListener exitListener = null;

	private LayoutInflater inflater  = null;
	private Activity activity = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	private UiListView listView = null;
	private SettingListAdapter adapter = null;
	/**
	 * Built once, on the first onCreateView, and kept on the fragment, so toggled rows keep their
	 * state when the view is rebuilt.
	 */
	private ArrayList<RequestTypes.ModifyRequest> items = new ArrayList<RequestTypes.ModifyRequest>();

	private ChannelManager settingsStore = null;
	private UserSettings userSettings = null;
	/** Notification bit flags as edited on this screen. */
	private int flags = 0;

	/**
	 * Returns the list item of the given type, or null if there is none.
	 */
	private RequestTypes.ModifyRequest findItemByType(int type) {

		// Linear scan that returns the first row whose count matches.
		for(RequestTypes.ModifyRequest request : items) {

			if (request.count == type) return request;
		}
		return null;
	}

	public static NotificationSettingsFragment newInstance() {
		return new NotificationSettingsFragment();
	}

	public void setExitListener(ExitListener exitListener) {
		this.exitListener = exitListener;
	}

	@Override
	public boolean isRefreshEnabled() {
		// Needs onCreate to have run first, since userSettings is only set there. Reporting the
		// changes here also blocks the refresh by returning false.
		if(flags != userSettings.getNotificationFlags() && this.exitListener != null) {
			exitListener.onExitWithChanges(this, flags);
			return false;
		}
		return true;
	}

	@Override
	public int getInvalidId() {
		return 0x17;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = getActivity();
		settingsStore = ChannelManager.getInstance(this.activity);
		userSettings = UserSettings.getInstance(this.activity);
		// Snapshot of the stored flags; every toggle edits this copy and leaves UserSettings
		// alone.
		flags = userSettings.getNotificationFlags();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_noti_fragment, container, false);

		this.inflater = inflater;

		View topBarView = ViewFinder.find(view, R.id.layout_title);
		titleText = (TextView) ViewFinder.find(topBarView, R.id.title_title_text);
		leftButton = (Button) ViewFinder.find(topBarView, R.id.title_left_button);
		rightButton = (Button) ViewFinder.find(topBarView, R.id.title_right_button);
		// INVISIBLE rather than GONE, so the hidden button still takes up space in the title bar.
		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setOnClickListener(leftClickListener);
		leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);
		titleText.setText(R.string.settings_notification_center);

		this.listView = (UiListView) ViewFinder.find(view, R.id.list_view);
		listView.setOnGetListViewEventListener(listViewListener);
		listView.setOnItemClickListener(itemClickListener);

		Resources resources = this.activity.getResources();

		// Skips rebuilding when the list already holds rows, which avoids adding duplicate rows
		// after a view re-creation.
		if (items.isEmpty()) {
		//
		// Feed notifications
		//
		{
			RequestTypes.ModifyRequest item = new RequestTypes.ModifyRequest(2, 1, resources.getString(R.string.settings_notification_center_feed)).setRequired(userSettings.isNotiFeed());
			// The url field carries the section header text; getView shows the header only for
			// rows whose url is non-empty, so here it sits above the first row alone.
			item.url = getResources().getString(R.string.settings_notification_section_receive);
			items.add(item);
		}
		//
		// Comment notifications
		//
		{
			RequestTypes.ModifyRequest item = new RequestTypes.ModifyRequest(2, 2, resources.getString(R.string.settings_notification_center_comment)).setRequired(userSettings.isNotiCmnt());
			items.add(item);
		}
		}

		// The adapter reads the same items list, so changing a row and calling
		// notifyDataSetChanged is enough to redraw it.
		adapter = listView.createAdapter(this.activity, items);
		listView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private static class ItemHolder extends RecyclerView.ViewHolder {
		private View sectionLayout;
		private TextView sectionText;
		private TextView itemText;
		private Switch switchView;
		private TextView valueText;
		private View valueLayout;
		public ItemHolder(View view) {
			super(view);
			sectionLayout = ViewFinder.find(view, R.id.section_layout);
			sectionText = (TextView) ViewFinder.find(view, R.id.section_text);
			itemText = (TextView) ViewFinder.find(view, R.id.item_item_text);
			switchView = (Switch) ViewFinder.find(view, R.id.item_switch);
			valueText = (TextView) ViewFinder.find(view, R.id.item_value_text);
			valueLayout = ViewFinder.find(view, R.id.item_value_layout);
		}
	};

	private View.OnClickListener leftClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Checks the id even though this listener is set only on the back button.
			if (id == R.id.title_left_button) {

				if (exitListener != null) {
					// Report the edited flags only if they differ from the stored ones
					if(flags != userSettings.getNotificationFlags()){
						exitListener.onExitWithChanges(
								NotificationSettingsFragment.this, flags);
					} else {
						exitListener.onClose(NotificationSettingsFragment.this);
					}
				}
			}
		}
	};

	private class ListViewListener implements SettingListAdapter.ListItemViewProvider {
		@Override
		public View getView(ListAdapter adapter, int position, View view, ViewGroup parent) {
			ItemHolder holder = null;
			// Standard ListView recycling: a new row is inflated and tagged with its holder, and a
			// reused row gets its holder back from the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.item_list_setting, null);
				holder = new ItemHolder(view);
				view.setTag(holder);
			} else {
				holder = (ItemHolder)view.getTag();
			}
			RequestTypes.ModifyRequest item = (RequestTypes.ModifyRequest) adapter.getItem(position);
			if(!TextUtils.isEmpty(item.url)){
				holder.sectionLayout.setVisibility(View.VISIBLE);
				holder.sectionText.setText(item.url);
			} else {
				holder.sectionLayout.setVisibility(View.GONE);
			}
			holder.itemText.setText(item.key);
			holder.valueLayout.setVisibility(View.VISIBLE);
			holder.switchView.setVisibility(View.GONE);
			// A clickable row view handles its own touches, so ListView's item click only fires
			// for rows that are not enabled.
			view.setClickable(!item.enabled);
			holder.switchView.setClickable(true);
			holder.switchView.setEnabled(item.enabled);
			// Stores the position so the switch listener below can find its row again.
			holder.switchView.setTag(position);

			if (item.enabled) {
				view.setBackgroundResource(R.drawable.item_list_selector);
				holder.itemText.setTextColor(getResources().getColorStateList(R.color.item_text_color));
				holder.valueText.setTextColor(getResources().getColorStateList(R.color.button_1blue_background_color));
			} else {
				view.setBackgroundResource(R.color.item_background_color);
				holder.itemText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
				holder.valueText.setTextColor(getResources().getColorStateList(R.color.item_background_on_color));
			}

			// How the value column is shown depends on the item's limit type
			switch (item.limit) {
				case 0: {
					holder.valueText.setText("");
				} break;
				case 1: {
					holder.valueText.setVisibility(View.VISIBLE);
					holder.valueText.setText(item.name);
				} break;
				case 2: {

					// Limit 2 swaps the value column for the switch and shows the row's required
					// state.
					holder.valueLayout.setVisibility(View.GONE);
					holder.switchView.setVisibility(View.VISIBLE);
					holder.switchView.setChecked(item.required);
					break;
				}
				case 3: {

					holder.valueText.setVisibility(View.VISIBLE);
					// Limit 3 shows targetId formatted as a time.
					holder.valueText.setText(StringFormatter.formatTime(activity, item.targetId));
				} break;
				default: break;
			}

			holder.switchView.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(Switch switchView, boolean checked) {
					// Forward the switch toggle as a click on its list row
					int position = Integer.parseInt(switchView.getTag().toString());
					// Builds a fresh row view for the position and clicks it. That view's switch
					// still shows the old required value, so onItemClick's negation gives the
					// state the user just chose.
					listView.performItemClick(listView.getAdapter().getView(position, null, null), position, listView.getAdapter().getItemId(position));
				}
			});

			return view;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			// Wraps the clicked row view only to read its switch state; nothing is inflated here.
			ItemHolder holder = new ItemHolder(view);
			RequestTypes.ModifyRequest item = (RequestTypes.ModifyRequest) adapterView.getItemAtPosition(position);
			if (item == null) return;
			switch (item.count) {
				case 1: {
					// The new state is the opposite of what the switch shows. Example: flags 3
					// with this row on gives checked false, so flags &= ~1 leaves 2.
					boolean checked = !holder.switchView.isChecked();
					// The clicked item has this count itself, so the lookup is not null here.
					findItemByType(item.count).setRequired(checked);

					if(checked){
						flags |= 1;
					}else {
						flags &= ~1;
					}

					// Redraws the rows so the switch reflects the changed required value.
					adapter.notifyDataSetChanged();
					break;
				}
				case 2: {
					boolean checked = !holder.switchView.isChecked();
					findItemByType(item.count).setRequired(checked);

					if(checked){
						// Bit 2 belongs to count 2. Example: flags 1 becomes 3 when switched on.
						flags |= 2;
					}else {
						flags &= ~2;
					}
					adapter.notifyDataSetChanged();
					break;
				}
				case 3: {
					boolean checked = !holder.switchView.isChecked();
					findItemByType(item.count).setRequired(checked);

					if(checked){
						// Bit 4 belongs to count 3.
						flags |= 4;
					}else {
						flags &= ~4;
					}
					adapter.notifyDataSetChanged();
					break;
				}
				case 4:{
					// Counts 4 to 6 do not change flags. They ask for confirmation and then delete
					// stored notifications.
					DialogHelper.create(activity, 4278190335L, R.string.settings_notification_center_feed_delete, new DialogHelper.ConfirmListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// BUTTON1 is the platform's older name for the positive button. Any
							// other button only closes the dialog.
							if (which == DialogInterface.BUTTON1) {

								// Builds the selection "type IN (1, 2)" with no selection args.
								String s = String.format("%s IN (%d, %d)", "type", 1, 2);
								activity.getContentResolver().delete(TTTalkContent.Notification.NOTIFICATION_URI, s, null);
								// Unlike the content delete above, which covers types 1 and 2,
								// this store delete only covers type 1.
								settingsStore.deleteByType(1);
							}
							dialog.dismiss();
						}
					}).show();
					break;
				}
				case 5:{
					DialogHelper.create(activity, 4278190335L, R.string.settings_notification_center_comment_delete, new DialogHelper.ConfirmListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON1) {

								// Builds "type=3", so only rows of type 3 are deleted from the
								// provider and the store.
								String s = String.format("%s=%d", "type", 3);
								activity.getContentResolver().delete(TTTalkContent.Notification.NOTIFICATION_URI, s, null);
								settingsStore.deleteByType(3);
							}
							dialog.dismiss();
						}
					}).show();
					break;
				}
				case 6:{
					DialogHelper.create(activity, 4278190335L, R.string.settings_notification_center_profile_delete, new DialogHelper.ConfirmListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON1) {

								// Builds "type=7"; the same type is then deleted from the settings
								// store.
								String s = String.format("%s=%d", "type", 7);
								activity.getContentResolver().delete(TTTalkContent.Notification.NOTIFICATION_URI, s, null);
								settingsStore.deleteByType(7);
							}
							dialog.dismiss();
						}
					}).show();
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Set when the fragment is constructed, so it already exists when onCreateView hands it to the
	 * list view.
	 */
	private ListViewListener listViewListener = new ListViewListener();
}
