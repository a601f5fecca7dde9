/*
 * Settings page that shows the app version, starts and stops debug file logging, mails the log
 * file, and checks or re-registers the Firebase push token. onCreateView makes one non-cancelable
 * loading dialog and the settings store, which registerPushToken's callbacks later use to close
 * the dialog and save the token. One click listener routes every button by view id. Starting and
 * stopping logging sets static Logger flags for the whole app and starts or stops the shared debug
 * logger, and the send and check actions depend on the file and token those steps leave behind.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import config.AppConfig;
import dialog.DialogHelper;
import dialog.LoadingDialog;
import dialog.LoadingDialogs;
import api.RequestCallback;
import api.UrlBuilder;
import logging.DebugFlags;
import logging.Logger;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.ResponseStatus;
import app.settings.SettingsStore2;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.ViewFinder;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;

public class DebugSettingsFragment extends PageFragment {

	public interface OnBackListener {
		public void onBack(DebugSettingsFragment fragment);
	}
	/**
	 * Takes no arguments; everything the page shows is read from static config, the logger and
	 * settings when the view is built.
	 */
	public static DebugSettingsFragment newInstance() {
		return new DebugSettingsFragment();
	}

	private OnBackListener listener = null;

	private Activity activity = null;
	private View titleLayout = null;
	private View debugLayout = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	private TextView versionText = null;
	private TextView stateText = null;
	private Button actionButton = null;
	private Button sendButton = null;
	private LoadingDialog loadingDialog = null;
	/**
	 * The process-wide debug logger, whose running state and log directory drive the labels and
	 * the send action.
	 */
	private Logger.DebugLogger debugManager = Logger.getDebugLogger();
	private SettingsStore2 preferences = null;

	public void setListener(OnBackListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = DebugSettingsFragment.this.getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.settings_debug_fragment, container, false);
		// Made once per view and non-cancelable, so only registerPushToken's callbacks close it
		// after the resend action shows it.
		loadingDialog = LoadingDialogs.create(getActivity());
		loadingDialog.setCancelable(false);

		preferences = SettingsStore2.getInstance(getActivity());

		titleLayout = ViewFinder.find(rootView, R.id.layout_title);
		titleLayout.setVisibility(View.VISIBLE);
		ViewFinder.find(titleLayout, R.id.title_background);
		titleText = (TextView) ViewFinder.find(titleLayout, R.id.title_title_text);
		leftButton = (Button) ViewFinder.find(titleLayout, R.id.title_left_button);
		rightButton = (Button) ViewFinder.find(titleLayout, R.id.title_right_button);
		debugLayout = ViewFinder.find(rootView, R.id.debug_layout);

		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setOnClickListener(clickListener);
		// Info logging decides whether the debug section shows. DebugFlags.enabled is checked
		// afterwards and forces it visible either way.
		if (Logger.infoEnabled) {
			titleText.setText("Debug Mode");
			debugLayout.setVisibility(View.VISIBLE);
		} else {
			titleText.setText(R.string.settings_etc_program);
			debugLayout.setVisibility(View.GONE);
		}
		if(DebugFlags.enabled)
		{
			titleText.setText("Debug Mode");
			debugLayout.setVisibility(View.VISIBLE);
		}
		View pushLayout = ViewFinder.find(rootView, R.id.debug_push_layout);
		// The push check and resend buttons are always visible, even when the debug section is
		// hidden.
		pushLayout.setVisibility(View.VISIBLE);
		Button action_cehck = (Button) ViewFinder.find(pushLayout, R.id.debug_push_action_check);
		Button action_resend = (Button) ViewFinder.find(pushLayout, R.id.debug_push_action_resend);

		action_cehck.setOnClickListener(clickListener);
		action_resend.setOnClickListener(clickListener);

		versionText = (TextView) ViewFinder.find(rootView, R.id.version_text);
		versionText.setText(AppConfig.UserSession.getVersionName());
		stateText = (TextView) ViewFinder.find(rootView, R.id.debug_state_text);
		actionButton = (Button) ViewFinder.find(rootView, R.id.debug_action_button);
		sendButton = (Button) ViewFinder.find(rootView, R.id.debug_send_button);
		actionButton.setOnClickListener(clickListener);
		sendButton.setOnClickListener(clickListener);

		// Labels follow the logger's actual state each time the view is built, so they stay right
		// after the page is recreated.
		if (debugManager.isRunning()) {
			stateText.setText(R.string.debug_state_started);
			actionButton.setText(R.string.debug_action_stop);
		} else {
			stateText.setText(R.string.debug_state_stopped);
			actionButton.setText(R.string.debug_action_start);
		}
		// With DebugFlags on, logging cannot be started or stopped here, and the send action reads
		// a fixed file instead.
		if(DebugFlags.enabled)
		{
			actionButton.setVisibility(View.GONE);
		}
		sendButton.setText(R.string.debug_action_send);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public int getInvalidId() {
		return 24;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.title_left_button) {
				if (listener != null) {
					listener.onBack(DebugSettingsFragment.this);
				}
			}
			else if(id == R.id.debug_push_action_resend){

				// Fetches the current token asynchronously. On success it shows the loading dialog
				// and registers the token.
				FirebaseInstanceId.getInstance().getInstanceId()
		        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
		            @Override
		            public void onComplete(Task<InstanceIdResult> task) {
		                if (task.isSuccessful()) {
		                    String temp = task.getResult().getToken();
		                    Logger.info("TTTalkFragment", "token isSuccessful PushToken = " + temp);
		                    if (task.isSuccessful()) {
		                        loadingDialog.show();
		                        registerPushToken(temp);
		                    } else {

		                        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		                        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
		                        if (googleAPI.isUserResolvableError(result)) {
		                            googleAPI.getErrorDialog(getActivity(), result,
		                                    1000).show();
		                        }

		                    }

		                } else {
		                    // A failed fetch is only logged; no dialog is shown.
		                    Logger.error("TTTalkFragment", "getInstanceId failed",
		                            task.getException());
		                }

		            }
		        });
			}
			else if(id == R.id.debug_push_action_check){

				// The check runs in order: Play services are available, a token was stored, and it
				// equals the current one. It stops at the first step that fails.
				GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(getActivity(), result,
                            1000).show();
                    return;
                }

                // Written only by registerPushToken after a successful server reply.
                final String token = preferences.getGcmPushId();
                if (TextUtils.isEmpty(token)) {
                	DialogHelper.create(getActivity(), 0xFF000000L, R.string.info_fcm_not_save,
                              null).show();
                    return;
                }

				FirebaseInstanceId.getInstance().getInstanceId()
				        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				            @Override
				            public void onComplete(Task<InstanceIdResult> task) {
				                if (task.isSuccessful()) {
				                    String temp = task.getResult().getToken();
				                    // A mismatch means the stored id is not the token Firebase
				                    // returns now; the resend action registers and stores the
				                    // current one.
				                    if(!token.equals(temp)){
				                    	DialogHelper.create(getActivity(), 0xFF000000L, R.string.info_fcm_different_token,
				                                null).show();
				                    	return;
				                    }

				                    DialogHelper.create(getActivity(), 0xFF000000L, R.string.info_fcm_no_problems,
				                            null).show();
				                } else {

				                    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
				                    int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
				                    if (googleAPI.isUserResolvableError(result)) {
				                        googleAPI.getErrorDialog(getActivity(), result,
				                                1000).show();
				                    }

				                }

				            }
				        });
			}
			else if (id == R.id.debug_action_button) {
				// Stopping clears the file, info, warn and trace flags before the logger itself
				// stops.
				if (debugManager.isRunning()) {
					stateText.setText(R.string.debug_state_stopped);
					actionButton.setText(R.string.debug_action_start);
					Logger.fileEnabled = false;
					Logger.infoEnabled = false;
					Logger.warnEnabled = false;
					Logger.traceEnabled = false;

					// The log is deleted on stop, or deleted at exit if that fails, so the send
					// action finds nothing until logging runs again.
					File file = new File(debugManager.getLogDir(activity), "thingthingtalk_debug.log");
					if (file.exists() && !file.delete()) {
						file.deleteOnExit();
					}

					debugManager.stop();
				} else {
					stateText.setText(R.string.debug_state_started);
					actionButton.setText(R.string.debug_action_stop);
					// Starting turns on every flag, including the master and database switches,
					// before the logger begins writing.
					Logger.enabled = true;
					Logger.fileEnabled = true;
					Logger.infoEnabled = true;
					Logger.warnEnabled = true;
					Logger.traceEnabled = true;
					Logger.dbEnabled = true;
					debugManager.start(activity);
				}
			} else if (id == R.id.debug_send_button) {
				File debugFile = null;

				// With DebugFlags on, the file comes from the download folder on external storage;
				// otherwise it is the logger's own file.
				if (DebugFlags.enabled) {
					debugFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/mthink-debug.txt");
				} else {
					debugFile = new File(debugManager.getLogDir(activity), "thingthingtalk_debug.log");
				}

				// A missing or empty file leads to an offer to start logging instead of a send.
				if (debugFile.exists() && debugFile.length() > 0) {
					final File fileLog = debugFile;
					DialogHelper.create(activity, 0xFF0000FFL, R.string.debug_send_message, new DialogHelper.ConfirmListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// Sending stops a running logger with the same flags as the stop
								// action plus dbEnabled, but does not delete the file, so the
								// attachment still exists.
								if (debugManager.isRunning()) {
									stateText.setText(R.string.debug_state_stopped);
									actionButton.setText(R.string.debug_action_start);
									Logger.fileEnabled = false;
									Logger.infoEnabled = false;
									Logger.warnEnabled = false;
									Logger.traceEnabled = false;
									Logger.dbEnabled = false;

									debugManager.stop();
								}

								// The log goes as the FileProvider's content Uri in EXTRA_STREAM and
								// the clip, which carries the read grant; the body holds only the
								// version code.
								Uri path = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", fileLog);
								String version = String.format("MThink Version : %s \n\n", AppConfig.UserSession.getVersionCode());

								// ACTION_SENDTO with a mailto Uri narrows the chooser to apps that
								// handle mail.
								Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "debug@mail.example", null));
								intent.putExtra(Intent.EXTRA_SUBJECT, "Debug Message [MThink]");
								intent.putExtra(Intent.EXTRA_TEXT, version);
								intent.putExtra(Intent.EXTRA_STREAM, path);
								intent.setClipData(ClipData.newRawUri(null, path));
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivity(Intent.createChooser(intent, "Send Email"));
							}
							dialog.dismiss();
						}
					}).show();
				} else {
					// If the logger is not running, the user is offered a start; if it is running
					// but the file is still empty, the user is told to try again.
					if (!debugManager.isRunning()) {
						DialogHelper.create(activity, 0xFF0000FFL, R.string.debug_start_message, new DialogHelper.ConfirmListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									stateText.setText(R.string.debug_state_started);
									actionButton.setText(R.string.debug_action_stop);
									Logger.fileEnabled = true;
									Logger.infoEnabled = true;
									Logger.warnEnabled = true;
									Logger.traceEnabled = true;
									Logger.dbEnabled = true;
									debugManager.start(activity);
								}
								dialog.dismiss();
							}
						}).show();
					} else {
						DialogHelper.create(activity, 0xFF000000L, "Debug message isnt't created. Try again", null).show();
					}

				}
			}
		}
	};

	/**
	 * Registers the token for the current user id. Only on server success, with this page still
	 * shown, is it stored as the GCM push id, which the check action later compares against.
	 */
	private void registerPushToken(final String token) {

        // The request code passed here is never read by the callback below.
        UrlBuilder.savePushToken(getActivity(), 0, AppConfig.UserSession.getUserId(),
                token, new RequestCallback() {

                    @Override
                    public void onFailure(int what, int statusCode, ErrorResponse error) {
                        // A screen recreated meanwhile took its dialogs with it, and this page has
                        // no activity left to show the result on.
                        if (!isAdded()) {
                            return;
                        }
                        loadingDialog.dismiss();

                        // For example, status 500 with an empty error message gives the
                        // registration-failure text followed by ", httpCode = 500".
                        String msg = getResources().getString(R.string.info_fcm_registration_fail) + ", httpCode = " + statusCode;
                        if (TextUtils.isEmpty(error.message) == false) {
                            msg = msg + ", errMessage = " + error.message;
                        }
                        DialogHelper.create(getActivity(), 0xFF000000L, msg, null).show();
                    }

                    @Override
                    public void onSuccess(int what, String url, BaseResponse baseResponse) {
                        // Same guard as onFailure, so neither the dialog nor the settings are
                        // touched once the page is gone.
                        if (!isAdded()) {
                            return;
                        }
                        loadingDialog.dismiss();
                        ResponseStatus res = (ResponseStatus) baseResponse;
                        boolean isSuccess = res.isSuccess();

                        if (isSuccess) {
                            // The token is saved only after the server accepts it, so the check
                            // action compares against the last registered token.
                            SharedPreferences.Editor editor = preferences.openEditor();
                            preferences.setGcmPushId(editor, token);
                            preferences.commitEditor(editor);

                            DialogHelper.create(getActivity(), 0xFF000000L, R.string.info_fcm_registration_successful,
                                    null).show();
                        } else {
                            DialogHelper.create(getActivity(), 0xFF000000L, R.string.info_fcm_registration_fail,
                                    null).show();
                        }
                    }

                    @Override
                    public void onCancel(int what, String url) {

                    }

                    @Override
                    public BaseResponse parseResponse(int what, String url, String result) {
                        // Parsed into the status type that onSuccess casts to.
                        return BaseResponse.parseAs(ResponseStatus.class, result);
                    }
                });

	}

}
