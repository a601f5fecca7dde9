/*
 * Lets the user pick email addresses from the device contacts, or type them in, and sends them to
 * the server as outside invitations to one group. Once READ_CONTACTS is granted, a CursorLoader
 * reads the contacts' email rows into a FilteredContactList. Invalid addresses and the emails of
 * current active users are dropped, and the list adapter reads the result through the overridden
 * get and size. Typing in the recipient field narrows that list through the text watcher, while
 * tapping a row or submitting typed text adds or removes recipients; the title's right button
 * stays enabled only while recipients exist. Pressing it posts the emails with a loading dialog,
 * then a confirmation dialog hands control to the OnFinishedListener, which the left title button
 * also calls.
 */
package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.Contact;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.Group;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.EditTextEmailRecipient;
import com.lorsatix.mthink.ui.view.UiListView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import adapter.SettingListAdapter;
import api.UrlBuilder;
import api.RequestCallback;
import config.AppConfig;
import app.chat.BackgroundTask;
import app.chat.ChannelManager;
import dialog.DialogHelper;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import logging.Logger;
import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.InviteOutsiderResponse;
import util.StringFormatter;
import util.ViewUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class GroupInviteFragment extends PageFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Column order matters: onLoadFinished reads index 0 as the contact id, 1 as the display name,
	 * 2 as the email address and 3 as the thumbnail URI.
	 */
	private static final String[] CONTACT_PROJECTION = new String[] { "contact_id", ContactsContract.Contacts.DISPLAY_NAME, Email.DATA, "photo_thumb_uri" };
	/**
	 * Set from outside through setFinishListener; while it is null, the back button and the
	 * completion dialog do nothing beyond closing themselves.
	 */
	private OnFinishedListener finishListener = null;
	
	private LayoutInflater inflater = null;
	private Activity activity = null;
	private View layoutTitle = null;
	private View titleBackground = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	private RequestManager requestManager = null;
	private EditTextEmailRecipient recipientInput = null;	
    {
        new BackgroundTask.FeedListener();
    }
    /**
     * Holds every loaded contact, but answers get and size from its filtered subset while a query
     * is active, so the adapter only ever sees the matching rows.
     */
    private FilteredContactList contacts = new FilteredContactList();
    private UiListView contactListView = null;
    private SettingListAdapter adapter = null;
    private ContentStore groupStore = ContentStore.getInstance();
    private String groupId = null;
    private Group group = null;
    private boolean useGroupTheme = false;
    /**
     * Set by the first touch on the input so that leaving the screen hides the soft keyboard only
     * when the user actually opened it; isLoadMoreEnabled consumes and resets it.
     */
    private boolean inputTouched = false;
    /**
     * Non-null only while the request is in flight, because the dismiss listener clears it; the
     * callbacks check for null before dismissing.
     */
    private LoadingDialog progressDialog = null;
    private ChannelManager errorHandler = null;
    
    public interface OnFinishedListener  {
        void onFinished(GroupInviteFragment fragment);
    }    
    
	/**
	 * Same as newInstance, but also sets the theme flag, which makes onCreateView paint the title
	 * background in the group's color.
	 */
	public static GroupInviteFragment newInstanceWithTheme(String groupId) {		
		Bundle args = new Bundle();
		args.putString("tttalk_fragment_group_id", groupId);
		args.putBoolean("tttalk_fragment_group_theme", true);
		GroupInviteFragment fragment = new GroupInviteFragment();
		fragment.setArguments(args);		
		return fragment;
	}
	
	public static GroupInviteFragment newInstance(String groupId) {		
		Bundle args = new Bundle();
		args.putString("tttalk_fragment_group_id", groupId);
		GroupInviteFragment fragment = new GroupInviteFragment();
		fragment.setArguments(args);		
		return fragment;
	}
	
    /**
     * Reacts to recipient edits. The right button follows the rule that at least one recipient
     * must exist and no unsubmitted text may remain in the input.
     */
    private EditTextEmailRecipient.RecipientListener recipientListener = new EditTextEmailRecipient.RecipientListener() {
		@Override
		public boolean onRecipientAdded(EditTextEmailRecipient recipient) {
			adapter.notifyDataSetChanged();			
			return false;
		}

		@Override
		public void onRecipientRemoved(EditTextEmailRecipient recipient) {
			adapter.notifyDataSetChanged();
			
			// getRecipients returns null rather than an empty array when the last recipient is
			// gone, so null is the "nothing selected" test here.
			if (recipientInput.getRecipients() == null) {
				rightButton.setEnabled(false);
			}
		}

		@Override
		public void onInputCleared(EditTextEmailRecipient recipient) {
		}

		@Override
		public void onInputChanged(EditTextEmailRecipient recipient) {
			// Example: with one recipient chosen and the user typing "ab", the button is disabled
			// until the text is submitted or erased, so half-typed addresses are not silently
			// dropped from the invite.
			if (TextUtils.isEmpty(recipient.getEditTextInputText()) && recipient.getRecipients() != null) {
				rightButton.setEnabled(true);
			} else {
				rightButton.setEnabled(false);
			}
		}

		@Override
		public void onInputSubmitted(EditTextEmailRecipient recipient) {
			// An address that already belongs to an active member is rejected with a toast before
			// any format check, so it is never added as a recipient.
			ArrayList<ContactInfo> memberList = groupStore.getActiveUsers();
			String stringEmail = recipient.getEditTextInputText();
			for (ContactInfo contactInfo : memberList) {
				if (contactInfo.email != null) {
					if (contactInfo.email.equals(stringEmail)) {
						Toast.makeText(activity, R.string.error_member_invite_outsider, Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
			
			if (!TextUtils.isEmpty(stringEmail)) {
				if (!StringFormatter.isValidEmail(stringEmail)) {
					Toast.makeText(activity, R.string.error_email, Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Prefers the loaded contact with the same address, so the chip carries the
				// contact's name and the list row shows it selected; the for-each walks the stored
				// ArrayList elements, not just the filtered view.
				for (Contact row : contacts) {
					if (row.getEmail().equals(stringEmail)) {
						recipientInput.addRecipient(row);
						recipientInput.refresh();						
						rightButton.setEnabled(true);
						return;
					}
				}
				
				// No matching contact, so the typed address is used as both name and email of a
				// new recipient.
				Contact contact = new Contact();
				// 입력창에 직접 email주소를 입력한 경우				
				contact.setName(recipient.getEditTextInputText());
				contact.setEmail(recipient.getEditTextInputText());

				recipientInput.addRecipient(contact);
				recipientInput.refresh();

				rightButton.setEnabled(true);
			}
		}
    };    	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		activity = getActivity();
		Bundle args = getArguments();
		// Arguments must have been set by newInstance or newInstanceWithTheme; a fragment created
		// any other way has no arguments to read here.
		groupId = args.getString("tttalk_fragment_group_id");
		useGroupTheme = args.getBoolean("tttalk_fragment_group_theme", false);
				
		errorHandler = ChannelManager.getInstance(activity);
		
		// The group is looked up once here and reused by onCreateView for the title text and
		// color; it stays null when no id was passed.
		if (groupId != null) {
			group = groupStore.getGroupInfo(groupId);
		}
	}
		  

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Resize mode lets the contact list shrink above the soft keyboard instead of being
    	// covered by it.
    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    	
        View view = inflater.inflate(R.layout.group_invite_outside_fragment, container, false);        
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

        this.inflater = inflater;
        
        // Title 영역 초기화
        layoutTitle = ViewFinder.find(view, R.id.layout_title);
        layoutTitle.setVisibility(View.VISIBLE);
        
        titleBackground = ViewFinder.find(layoutTitle, R.id.title_background);
        
        titleText = (TextView) ViewFinder.find(layoutTitle, R.id.title_title_text);
        leftButton = (Button) ViewFinder.find(layoutTitle, R.id.title_left_button);
        rightButton = (Button) ViewFinder.find(layoutTitle, R.id.title_right_button);
        
        if (group != null && useGroupTheme) {
        	int color = AppConfig.parseColor(group.groupColor);
        	titleBackground.setBackgroundColor(color);
        }
        
        if (group != null && !TextUtils.isEmpty(group.groupName)) {
        	titleText.setText(group.groupName);
        }
        
        styleButton(rightButton, R.string.action_add);
        
        leftButton.setOnClickListener(titleClickListener);
        rightButton.setOnClickListener(titleClickListener);
        
        
        // Starts disabled because no recipient exists yet; the recipient listener and row clicks
        // enable it later.
        rightButton.setEnabled(false);

        requestManager = ImageLoader.withFragment(this);
        
        recipientInput = (EditTextEmailRecipient) ViewFinder.find(view, R.id.edit_to_recipient);
        recipientInput.setHintText(R.string.action_invite);
        recipientInput.setVisibilityBtnAddRecipient(View.GONE);
        recipientInput.addTextWatcher(mTextWatcher);
        recipientInput.setOnClickEmailRecipientListener(recipientListener);
        recipientInput.setShortDisplayMode(true);
        
        // Returning false lets the touch still reach the edit text, so focus and the cursor behave
        // normally.
        recipientInput.getInputText().setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 사용자의 조작이 들어오면 inputTouched 값을 활성화 시키고
				// 화면이동시 effect가 발생된다.
				inputTouched = true;
				return false;
			}
		});
                
        contactListView = (UiListView) ViewFinder.find(view, R.id.ui_list_view);
        contactListView.setOnGetListViewEventListener(listViewListener);
        // Tapping a row toggles that contact as a recipient. When the last one is removed, the
        // button is disabled and the hint restored; in every case the adapter is refreshed so the
        // row's selection icon updates.
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactViewHolder holder = (ContactViewHolder) view.getTag();
				if (holder != null) {
					Contact contact = holder.contact;
					if (contact != null && contact.getEmail() != null) {
						if (recipientInput.containsRecipient(contact)) {
							recipientInput.removeRecipient(contact);
							
							if (recipientInput.getRecipients() == null) {
								rightButton.setEnabled(false);
								recipientInput.setHintText(R.string.action_invite);
							}
							adapter.notifyDataSetChanged();
						} else {
							recipientInput.addRecipient(contact);
							recipientInput.refresh();
							adapter.notifyDataSetChanged();
							rightButton.setEnabled(true);
						}
					} else {
						Logger.debug("GroupInviteFragment", "onItemClick - Email is NULL");
					}
				}
			}
		});
        
        // The adapter is built over the live contacts list, so every later change to it only needs
        // notifyDataSetChanged.
        adapter = contactListView.createAdapter(activity, contacts);        
		contactListView.setAdapter(adapter);

        // From API 23, contacts need a runtime grant and the loader starts only in onGranted, so a
        // refusal leaves the list empty; older versions grant it at install and load right away.
        if (Build.VERSION.SDK_INT >= 23) {        	
    		String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};

    		Permissions.Options options = new Permissions.Options();
    		
    		String rationaleMessage = String.format(getResources().getString(R.string.permission_content), getResources().getString(R.string.permission_external_contact));
    		
    		options.setSettingsDialogTitle(getResources().getString(R.string.permission_title));
    		options.setSettingsText(getResources().getString(R.string.settings_title));
    		options.setSettingsDialogMessage(rationaleMessage);
    		
    		Permissions.check(getActivity(), permissions, null, options, new PermissionHandler() {
    			
    			@Override
    			public void onGranted() {
    				getLoaderManager().initLoader(0, null, GroupInviteFragment.this);		
    			}
    		});
        } else {
			getLoaderManager().initLoader(0, null, GroupInviteFragment.this);
        }
        
        return view;
	}
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}   	

	@Override
	public int getInvalidId() {
		return 30;
	}
	
	/**
	 * The left button closes the screen and the right button sends the invites. The call to
	 * isLoadMoreEnabled is made only for its side effect of hiding the keyboard before the
	 * listener takes over.
	 */
	private Button.OnClickListener titleClickListener = new Button.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.title_left_button) {
				if (finishListener != null) {
					isLoadMoreEnabled();
					finishListener.onFinished(GroupInviteFragment.this);
				}
			} else if (id == R.id.title_right_button) {
				sendInvites();
			}
		}
	};
	
	/**
	 * Collects only the email of each recipient chip, shows a loading dialog and posts the list
	 * for this group. The right button is enabled only while recipients exist, so a non-null array
	 * is expected here.
	 */
	private void sendInvites() {
		Contact[] recipients = recipientInput.getRecipients();
		
		ArrayList<String> listEmail = new ArrayList<String>();
		// email 만 뽑아내서
		for (Contact row : recipients) {				
			listEmail.add(row.getEmail());
		}
		
		progressDialog = LoadingDialogs.create(activity);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				progressDialog = null;
			}
		});
		progressDialog.show();

		UrlBuilder.inviteOutsiders(activity, 0, groupId, listEmail, new RequestCallback() {

			@Override
			public BaseResponse parseResponse(int requestCode, String url, String json) {
				return BaseResponse.parseAs(InviteOutsiderResponse.class, json);
			}

			@Override
			public void onSuccess(int id, String url, BaseResponse response) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				InviteOutsiderResponse responseObj = (InviteOutsiderResponse) response;
				if (responseObj.getStatus() != HttpURLConnection.HTTP_OK && !responseObj.isFailed()) {
					responseObj.apply(activity);
					errorHandler.applyBatch(responseObj.getBatch());
					errorHandler.updateGroupInfo(responseObj.getGroupInfo());
				}
				
				// The confirmation is shown after any reply that reaches onSuccess, and closing it
				// finishes the screen through the listener.
				DialogHelper.create(activity,
                        0xFF000000L, R.string.member_invite_outsider_completed,
                        new DialogHelper.ConfirmListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	dialog.dismiss();

                            	if (finishListener != null) {
    								isLoadMoreEnabled();
    								finishListener.onFinished(GroupInviteFragment.this);
    							}
                            }
                        }).show();
			}

			// On failure the dialog is only dismissed, so the recipients stay in place and the
			// user can press send again.
			@Override
			public void onFailure(int id, int what, ErrorResponse response) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onCancel(int id, String url) {				
			}																
		});
	}
		    
    /**
     * Lowercases the whole input text and filters the contact list with it on each change; the
     * adapter is refreshed right after so the visible rows match the new query.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	try {
	            String query = s.toString().toLowerCase();
	            
				contacts.applyFilter(query);				
				adapter.notifyDataSetChanged();
        	} catch (Exception e) {
        		Logger.error("GroupInviteFragment", "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
        	}
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        public void afterTextChanged(Editable s) {
        }
    };    
    
    /**
     * Reuses the row view and its ContactViewHolder stored in the view tag. It binds the contact
     * at the filtered position and marks the row selected when that contact is already a
     * recipient.
     */
    private SettingListAdapter.ListItemViewProvider listViewListener = new SettingListAdapter.ListItemViewProvider() {
        @Override
        public View getView(ListAdapter adapter, int position, View view, ViewGroup parent) {

            ContactViewHolder holder = null;
            
            if (view == null) {
            	view  = inflater.inflate(R.layout.item_list_group_invite_outside, null);            	
            	holder = new ContactViewHolder(view);
            	view.setTag(holder);
            } else {
            	holder = (ContactViewHolder) view.getTag();
            }
            
            Contact contact = contacts.get(position);
            holder.contact = contact;
            
            holder.nameText.setText(contact.getName());
            holder.emailText.setText(contact.getEmail());
            
            // Passing null still goes through the image loader, so a recycled row does not keep
            // the previous contact's photo.
            if (!TextUtils.isEmpty(contact.getThumbnail())) {
                ImageLoader.loadUserThumb(requestManager, contact.getThumbnail(), holder.photoImage);
            } else {                
                ImageLoader.loadUserThumb(requestManager, null, holder.photoImage);
            }	            

            holder.updateSelection(recipientInput.containsRecipient(contact));
            
            return view;
        }
    };
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = Email.CONTENT_URI;
		
		// Reads the email rows of the contacts provider, sorted by display name in the device's
		// locale order.
		return new CursorLoader(getActivity(), uri, CONTACT_PROJECTION, null, null, "display_name COLLATE LOCALIZED ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each load rebuilds the list from scratch, so a reload after the contacts change leaves
		// no duplicates.
		contacts.clear();
		
		while (data.moveToNext()) {						
			if (!StringFormatter.isValidEmail(data.getString(2))) {// email 형식이 올바르지 않은 경우
				continue;
			}
			
			// The current active users are read again for every cursor row; a contact whose
			// address matches any member's email is left out, since that person is already in the
			// group.
			ArrayList<ContactInfo> memberList = groupStore.getActiveUsers();
			String stringEmail = data.getString(2);
			boolean isExist = false;
			for (ContactInfo contactInfo : memberList) {
				if (contactInfo.email != null) {
					if (contactInfo.email.equals(stringEmail)) {
						isExist = true;
						break;
					}
				}
			}
			
			if (!isExist) {
				Contact contact = new Contact();
				contact.setContactId(data.getInt(0));
				contact.setName(data.getString(1));
				contact.setEmail(data.getString(2));
				contact.setThumbnail(data.getString(3));
				
				// add is not overridden, so new rows land only in the full list; the applyFilter
				// call after the loop rebuilds the filtered subset for any query typed before
				// loading ended.
				contacts.add(contact);				
			}
		}
		
		contacts.applyFilter(contacts.filterQuery);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		contacts.clear();
		adapter.notifyDataSetChanged();	
	}
	
	/**
	 * ArrayList that can present a filtered view. While filtering is true, get, size and both
	 * remove methods act on filteredContacts, and the full set is kept in the inherited storage.
	 */
	private class FilteredContactList extends ArrayList<Contact> {
		private ArrayList<Contact> filteredContacts = new ArrayList<Contact>();
		private boolean filtering = false;
		private String filterQuery = null;
		
		/**
		 * An empty query or a lone comma turns filtering off, so the full list shows. Otherwise a
		 * row matches when its email or name contains the query as typed or lowercased, or when
		 * ContactMatcher accepts it; email is tested first and a row is added at most once.
		 */
		public void applyFilter(String query) {
			filterQuery = query; 
            filteredContacts.clear();
            
			if (TextUtils.isEmpty(query) || query.equals(",")) {
				filtering = false;
				return;
			}
			
            filtering = true;
            // The inherited ArrayList iterator walks the stored elements directly, so this scans
            // every contact rather than the previous filtered result.
            for (Contact row : FilteredContactList.this) {
                String email = null;
                
                if (!TextUtils.isEmpty(row.getEmail())) {                	                	
                	email = row.getEmail();
                	String lowerEmail = email.toLowerCase();
                    
                    if (email.contains(query) || lowerEmail.contains(query) || StringFormatter.ContactMatcher.match(lowerEmail, query)) {
                    	filteredContacts.add(row);
                    	continue;
                	}
                }

                if (!TextUtils.isEmpty(row.getName())) {
                	String displayName = row.getName();
                	String lowerDisplayName =  displayName.toLowerCase();
                	
                    if (displayName.contains(query) || lowerDisplayName.contains(query) || StringFormatter.ContactMatcher.match(lowerDisplayName, query)) {
                    	filteredContacts.add(row);
                    	continue;
                	}                	
                }
            }			
		}

		@Override
		public boolean addAll(Collection<? extends Contact> collection) {
            super.clear();
            boolean result = super.addAll(collection);
            
			if (filtering) {
				applyFilter(filterQuery);
            }
            
			return result;
		}

		@Override
		public void clear() {
			super.clear();
			filteredContacts.clear();
		}

		@Override
		public Contact get(int index) {
			if (filtering) {
				return filteredContacts.get(index);
			}
			
			return super.get(index);
		}

		@Override
		public Contact remove(int index) {
			Contact ret = super.remove(index);
			
			if (filtering) {
				filteredContacts.remove(ret);
			}
			
			return ret;
		}

		@Override
		public int size() {
			if (filtering) {
				return filteredContacts.size();
			}			
			return super.size();
		}				

		@Override
		public boolean remove(Object object) {
			if (filtering) {
				return filteredContacts.remove(object);
			}
			return super.remove(object);
		}		
	}
		
	/**
	 * Holds the row's views and the bound contact. It is kept as the row view's tag, so the click
	 * handler can read the contact back from it.
	 */
	class ContactViewHolder extends RecyclerView.ViewHolder {
				
		public TextView nameText;		
		public TextView emailText;
		public ImageView photoImage;
		public ImageView selectedIcon;
		
		public Contact contact;
				
		public ContactViewHolder(View view) {			
			super(view);
			nameText = (TextView) ViewFinder.find(view, R.id.name_text);
			emailText  = (TextView) ViewFinder.find(view, R.id.email_text);
			photoImage = (ImageView) ViewFinder.find(view, R.id.photo_image);
			selectedIcon = (ImageView) ViewFinder.find(view, R.id.selected_icon);			
		}
		
		/**
		 * The icon is always shown; only its drawable switches between the selected and unselected
		 * images.
		 */
		public void updateSelection(boolean selected) {
			selectedIcon.setVisibility(View.VISIBLE);
			
			if (selected) {
				selectedIcon.setImageResource(R.drawable.ic_selected_on);
			} else {
				selectedIcon.setImageResource(R.drawable.ic_selected_off);
			}
		}
	}
	
	public void setFinishListener(OnFinishedListener listener) {
		this.finishListener = listener;
	}
	
	@Override
	public boolean isLoadMoreEnabled() {
		if (isAdded() && inputTouched) {
			ViewUtils.hideKeyboard(activity, recipientInput.getInputText());
			inputTouched = false;
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isRefreshEnabled() {		
		// Called first only for its keyboard-hiding side effect; the returned value comes from the
		// parent class.
		isLoadMoreEnabled();		
		return super.isRefreshEnabled();
	}
}
