/*
 * Shows one channel's details for an id passed in the fragment arguments and lets the user
 * subscribe to or unsubscribe from it. onCreate looks the channel up in the shared content store
 * before onCreateView fills the views, so a channel the store lacks leaves the page unfilled. The
 * subscribe button starts one of three requests that all report to subscribeCallback, with request
 * code 0 for subscribing and 1 for unsubscribing. On success the callback flips the channel's
 * subscribed flag, refreshes the labels and hands the channel to the channel manager. The listener
 * hears of the change once the user confirms the result dialog, and each dialog field is cleared
 * by its own dismiss listener.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.ChannelManager;
import config.AppConfig;
import dialog.DialogHelper;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import dialog.SubscribeDialog;
import api.RequestCallback;
import api.HttpTasks;
import api.UrlBuilder;
import logging.Logger;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseStatus;
import app.settings.SettingsStore2;
import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;

public class ChannelDetailFragment extends PageFragment {

	/**
	 * Callbacks to the host. onSubscribe and onUnsubscribe fire only after a successful request
	 * and a click on the confirmation dialog; onBack fires from the title's left button.
	 */
	public interface OnChannelActionListener {
		public void onSubscribe(ChannelDetailFragment fragment, String channelId);

		public void onUnsubscribe(ChannelDetailFragment fragment, String channelId);

		void onBack(ChannelDetailFragment channelDetailFragment);
	}

	/**
	 * The id is stored under the same key onCreate reads, and the framework keeps arguments when
	 * it recreates the fragment.
	 */
	public static ChannelDetailFragment newInstance(String channelId) {
		Bundle args = new Bundle();
		args.putString("tttalk_fragment_channel_id", channelId);
		ChannelDetailFragment fragment = new ChannelDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private OnChannelActionListener listener = null;
	private Activity activity = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	private ImageView photoImage = null;
	private TextView nameText = null;
	private TextView descText = null;
	private TextView stateText = null;
	private TextView subscribeText = null;
	private Button subscribeButton = null;
	private SubscribeDialog subscribeDialog = null;
	private LoadingDialog progressDialog = null;
	private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
	private ChannelManager channelManager = null;
	private RequestManager imageRequests = null;
	private String channelId = null;
	/**
	 * Stays null when the store has no entry for channelId, and then channelManager and
	 * imageRequests also stay null.
	 */
	private TTTalkContent.Channel channel = null;

	public void setListener(OnChannelActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = ChannelDetailFragment.this.getActivity();
		// Needs the arguments set by newInstance; a fragment built any other way has no arguments
		// to read here.
		channelId = getArguments().getString("tttalk_fragment_channel_id");
		if (Logger.infoEnabled) {
			Logger.info("ChannelDetailFragment", "onCreate - mChannelId =" + channelId);
		}
		channel = contentStore.getChannel(channelId);
		// Returning early skips the manager and image setup, which onCreateView matches by not
		// filling the views.
		if (channel == null) {
			return;
		}

		channelManager = ChannelManager.getInstance(activity);
		imageRequests = ImageLoader.withFragment(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.channel_detail_fragment, container, false);
		ViewFinder.find(rootView, R.id.title_background);
		titleText = (TextView) ViewFinder.find(rootView, R.id.title_title_text);
		leftButton = (Button) ViewFinder.find(rootView, R.id.title_left_button);
		rightButton = (Button) ViewFinder.find(rootView, R.id.title_right_button);

		// The page has no right-hand action, so the button is hidden but still takes up its space.
		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setOnClickListener(clickListener);
		titleText.setText(SettingsStore2.getInstance(activity).getChannelSection());
		photoImage = (ImageView) ViewFinder.find(rootView, R.id.channel_photo_image);
		nameText = (TextView) ViewFinder.find(rootView, R.id.channel_name_text);
		descText = (TextView) ViewFinder.find(rootView, R.id.channel_desc_text);
		stateText = (TextView) ViewFinder.find(rootView, R.id.channel_state_text);
		subscribeText = (TextView) ViewFinder.find(rootView, R.id.subscribe_text);
		subscribeButton = (Button) ViewFinder.find(rootView, R.id.btn_subscribe);
		subscribeButton.setOnClickListener(clickListener);
		if (channel == null) {
			return rootView; // a channel missing from the store shows an empty page
		}

		ImageLoader.loadUserThumbNoAnim(imageRequests, UrlBuilder.getThumbUrl(channel.thumbUrl), photoImage);
		nameText.setText(channel.channelName);

		// The description is hidden whatever the channel holds.
		descText.setVisibility(View.GONE);
		showChannelState(channel.channelState);
		showSubscribeState(channel.channelState, channel.subscribed);
		// state 0: channel is closed
		if (channel.channelState == 0) {
			subscribeButton.setVisibility(View.INVISIBLE);
		} else {
			// On an open channel the button names the action a click would take: unsubscribe when
			// subscribed, subscribe otherwise. Type 30 instead shows the current state as disabled
			// blue text, so no request can start from it.
			if (channel.subscribed) {
				if ( channel.channelType == 30) {
					subscribeButton.setText(R.string.channel_subscribed);
					subscribeButton.setTextColor(getResources().getColor(R.color.color_blue_text));
					subscribeButton.setEnabled(false);
				} else {
					subscribeButton.setText(R.string.action_unsubscribe);
				}
			} else {
				if ( channel.channelType == 30) {
					subscribeButton.setText(R.string.channel_unsubscribed);
					subscribeButton.setTextColor(getResources().getColor(R.color.color_blue_text));
					subscribeButton.setEnabled(false);
				} else {
					subscribeButton.setText(R.string.action_subscribe);
				}
			}
			subscribeButton.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public int getInvalidId() {
		return 11;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.title_left_button) {
				if (listener != null) {
					listener.onBack(ChannelDetailFragment.this);
				}
			} else if (id == R.id.btn_subscribe) {
				// Taken as final so the dialog and request callbacks created below can read it.
				final String channelId = channel.channelId;
				if (!channel.subscribed) {
					// type 10: subscribing requires a code and message
					if (channel.channelType == 10) {
						subscribeDialog = SubscribeDialog.create(activity, new SubscribeDialog.SubscribeListener() {
							@Override
							public void onSubmit(DialogInterface dialog, String code, String message) {
								// The field is cleared on dismiss, so subscribeCallback only
								// dismisses a dialog that is still showing.
								progressDialog = LoadingDialogs.create(activity);
								progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										progressDialog = null;
									}
								});
								progressDialog.show();
								// Request code 0 makes the callback set subscribed to true. The
								// code dialog stays open until a successful reply dismisses it.
								request = UrlBuilder.requestSubscribeWithCode(activity, 0, channelId, code, message, subscribeCallback);
							}
						});
						subscribeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								subscribeDialog = null;
							}
						});
						subscribeDialog.show();
					} else {
						progressDialog = LoadingDialogs.create(activity);
						progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								progressDialog = null;
							}
						});
						progressDialog.show();
						request = UrlBuilder.requestSubscribe(activity, 0, channelId, subscribeCallback);
					}
				} else {
					// Unsubscribing also sends the session's user id, and request code 1 makes the
					// callback set subscribed to false.
					String userId = AppConfig.UserSession.getUserId();
					progressDialog = LoadingDialogs.create(activity);
					progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							progressDialog = null;
						}
					});
					progressDialog.show();
					request = UrlBuilder.requestUnsubscribe(activity, 1, userId, channelId, subscribeCallback);
				}
			}
		}
	};
	/**
	 * Shared by all three requests; the request code alone tells the callback which flag value and
	 * which confirmation to apply.
	 */
	private RequestCallback subscribeCallback = new RequestCallback() {
		@Override
		public BaseResponse parseResponse(int requestCode, String requestUrl, String response) {
			return BaseResponse.parseAs(ResponseStatus.class, response);
		}

		@Override
		public void onSuccess(int requestCode, String requestUrl, BaseResponse result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			ResponseStatus r = (ResponseStatus) result;
			// Both the failed and success flags of the parsed status must agree before any state
			// changes.
			if (!r.isFailed() && r.isSuccess()) {
				if (requestCode == 0) {
					channel.setSubscribed(activity, true);
					DialogHelper.create(activity, 0xFF000000L, R.string.channel_subscribed_done, new DialogHelper.ConfirmListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (listener != null) {
								listener.onSubscribe(ChannelDetailFragment.this, channelId);
							}
						}
					}).show();
				} else if (requestCode == 1) {
					channel.setSubscribed(activity, false);
					DialogHelper.create(activity, 0xFF000000L, R.string.channel_unsubscribed_done, new DialogHelper.ConfirmListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (listener != null) {
								listener.onUnsubscribe(ChannelDetailFragment.this, channelId);
							}
						}
					}).show();
				}
				// Labels are refreshed from the new flag. For example, unsubscribing an open
				// channel (state 1) sets subscribed to false, so the text reads
				// channel_unsubscribed and the button reads action_subscribe.
				showSubscribeState(channel.channelState, channel.subscribed);
				if (channel.subscribed) {
					subscribeButton.setText(R.string.action_unsubscribe);
				} else {
					subscribeButton.setText(R.string.action_subscribe);
				}

				channelManager.updateChannel(channel);
				// The code dialog is closed only on success, so after a failed reply it is still
				// there with the entered code and message.
				if (subscribeDialog != null) {
					subscribeDialog.dismiss();
				}
			} else {
				// Any exception from building or showing the error dialog is logged and not passed
				// on.
				try {
					DialogHelper.create(activity, 0xFF000000L, R.string.error_network_invalid_reponse, null).show();
				} catch (Exception e) {
					Logger.error("ChannelDetailFragment", "onHttpSendSuccess - [requestChannel Subscribe|Unsubscribe] Exception=" + e.getMessage(), e);
				}
			}
		}

		@Override
		public void onFailure(int requestCode, int httpStatusCode, ErrorResponse error) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			try {
				// Shows the message carried in the error response.
				DialogHelper.create(activity, 0xFF000000L, error.message, null).show();
			} catch (Exception e) {
				Logger.error("ChannelDetailFragment", "onHttpSendSuccess - [requestChannel Subscribe|Unsubscribe] Exception=" + e.getMessage(), e);
			}
		}

		@Override
		public void onCancel(int requestCode, String requestUrl) {

		}
	};
	/**
	 * Holds the most recently started task; each click replaces it.
	 */
	private HttpTasks.HttpTask request;

	/**
	 * State 0 is closed, and any other value shows as open.
	 */
	private void showChannelState(int state) {
		if (state == 0) {
			stateText.setText(R.string.channel_state_closed);
		} else {
			stateText.setText(R.string.channel_state_opened);
		}
	}

	/**
	 * A closed channel always reads unsubscribed, whatever its subscribed flag says.
	 */
	private void showSubscribeState(int state, boolean subscribed) {
		if (state == 0) {
			subscribeText.setText(R.string.channel_unsubscribed);
		} else {
			if (subscribed) {
				subscribeText.setText(R.string.channel_subscribed);
			} else {
				subscribeText.setText(R.string.channel_unsubscribed);
			}
		}
	}
}
