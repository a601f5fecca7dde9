/*
 * Parses the login user reply into identity and client credential fields, then pushes the user's
 * options into stored settings. The alarm and notification options are packed into bit masks and
 * saved through one UserSettings editor. Per-group alarm masks and top-level custOpts entries are
 * then written separately, the latter through SettingsStore2. Errors in the settings part are only
 * logged, so the identity fields still count. isFailed needs userId and both client credentials.
 */
package app.response;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.SettingsStore2;
import settings.UserSettings;

import logging.Logger;

public class LoginUserResponse extends BaseResponse {

	/**
	 * userId comes from the top level; accessKey and clientId come only from the nested "client"
	 * object.
	 */
	public String userId, accessKey, clientId;

	public String custId, loginAccnt;

    public String userNo;

    public String userNameReal, userName, thumbUrl;

	public long serverTime;

    @Override
    public boolean isFailed() {
	    // A reply without a "client" object always fails, because clientId and accessKey stay
	    // null.
	    return super.isFailed() || userId == null || accessKey == null || clientId == null;
    }

	@Override
	public LoginUserResponse parse(String jsonData) {

		// This runs outside the try, so an error getting the settings leaves parse without a
		// result and without calling markFailed.
		UserSettings settings = UserSettings.getInstance(TTTalkApplication.appContext);
        RingtoneManager manager = new RingtoneManager(TTTalkApplication.appContext);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);

		try {

			JSONObject jo = new JSONObject(jsonData);

            // Missing keys leave these fields null rather than "".
            loginAccnt = jo.optString("loginAccnt", null);
			userId = jo.optString("userId", null);
			userNameReal = jo.optString("userNameReal", null);
            userName = jo.optString("userName", null);
            thumbUrl = jo.optString("thumbUrl", null);
			custId = jo.optString("custId", null);
			userNo = jo.optString("userNo", null);
			// serverTime is 0 when the reply has none.
			serverTime = jo.optLong("serverTime", 0);

			JSONObject client = jo.optJSONObject("client");
			if (client != null) {

				clientId = client.optString("clientId", null);
				accessKey = client.optString("accessKey", null);
			}

			/**
			 * [ user option initialize ]
			 */
			try {
				// This inner try keeps settings errors from marking the login failed; they are
				// only logged.
				JSONObject option = jo.optJSONObject("option");
				// A missing option object is treated as empty, so custOpts is still read from
				// the top level.
				if (option == null)
					option = new JSONObject();

				/**
				 * "userOption"
				 */
				JSONObject userOption = option.optJSONObject("userOption");

				// optJSONObject above returns null for a missing userOption, so group and custom
				// options are still applied.
				if (userOption != null) {

					// alarm bit flags
					int alarm = 0;

					// Each option defaults to 1, so a missing key sets its bit. For example,
					// pushOnOff 0 with the rest missing gives 0x02|0x04|0x08|0x20 = 0x2E; bit 0x10
					// is never set here.
					if (userOption.optInt("pushOnOff", 1) == 1)
						alarm = alarm | 0x01;

					if (userOption.optInt("vibOnOff", 1) == 1)
						alarm = alarm | 0x02;

					if  (userOption.optInt("feedAlarmYn", 1) == 1)
						alarm = alarm | 0x04;

					if  (userOption.optInt("cmntAlarmYn", 1) == 1)
						alarm = alarm | 0x08;

					if  (userOption.optInt("chatAlarmYn", 1) == 1)
						alarm = alarm | 0x20;

                    // notification bit flags
                    int noti = 0;

                    // Same default-on rule: all three missing or 1 gives 0x07, and notiProfileYn 0
                    // alone gives 0x03.
                    if  (userOption.optInt("notiFeedYn", 1) == 1)
                        noti = noti | 0x01;

                    if  (userOption.optInt("notiCmntYn", 1) == 1)
                        noti = noti | 0x02;

                    if  (userOption.optInt("notiProfileYn", 1) == 1)
                        noti = noti | 0x04;

					// All user options go into this one editor and are saved together by
					// settings.save below.
					SharedPreferences.Editor editor = settings.edit();

					/**
					 * [ All Group or Chat option 설정 ]
					 */
					settings.setNotifyFlags(editor, alarm);
					settings.setNotiFlags(editor, noti);
                    // Do-not-disturb times default to 0 and it is enabled only when
                    // alarmOffRepeatYn is exactly 1.
                    settings.setDoNotDisturbFrom(editor, userOption.optLong("alarmOffRepeatStarttime", 0));
					settings.setDoNotDisturbTo(editor, userOption.optLong("alarmOffRepeatEndtime", 0));
					settings.setDoNotDisturbEnabled(editor, (userOption.optInt("alarmOffRepeatYn", 0) == 1));

                    settings.setFeedShowAllWithChannel(editor, userOption.optInt("chnlIncludeYn", 1) == 1);

                    // For this one package name the display counts are fixed at 3, and
                    // notiShowCount, linkShowCount and fileSizeType are not written.
                    if (TTTalkApplication.appContext.getPackageName().equalsIgnoreCase("com.lorsatix.mthink.khu")) {
                        // fixed display counts for this package
                        settings.setGroupShowCount(editor, 3);
                        settings.setChannelShowCount(editor, 3);
                        settings.setPreviewLines(editor, 3);
                    }
                    else {
                        // Server values win when present; the defaults are 3 for every count and 2
                        // for fileSizeType.
                        settings.setGroupShowCount(editor, userOption.optInt("grpDispCnt", 3));
                        settings.setChannelShowCount(editor, userOption.optInt("chnlDispCnt", 3));
                        settings.setNotiShowCount(editor, userOption.optInt("notiDispCnt", 3));
                        settings.setLinkShowCount(editor, userOption.optInt("linkDispCnt", 3));
                        settings.setPreviewLines(editor, userOption.optInt("previewCnt", 3));
                        settings.setFileSizeType(editor, userOption.optInt("fileSizeType", 2));
                    }
                    settings.save(editor);

                }

                /*
                 * [ 그룹별 알람 전체 설정 ]
                 */
                JSONArray groupOptions = option.optJSONArray("groupOptions");
                // Group options use the same bit layout as the user alarm minus 0x02, with
                // pushAlarmYn setting 0x01. Entries without a grpId are skipped, and each group is
                // written on its own.
                if (groupOptions != null) {

                    for (int i = 0; i < groupOptions.length(); i++) {

                        JSONObject groupJo = groupOptions.getJSONObject(i);

                        String groupId = groupJo.optString("grpId");
                        if (TextUtils.isEmpty(groupId))
                            continue;

                        int alarm = 0;

                        if  (groupJo.optInt("pushAlarmYn", 1) == 1)
                            alarm = alarm | 0x01;

                        if  (groupJo.optInt("feedAlarmYn", 1) == 1)
                            alarm = alarm | 0x04;

                        if  (groupJo.optInt("cmntAlarmYn", 1) == 1)
                            alarm = alarm | 0x08;

                        if  (groupJo.optInt("chatAlarmYn", 1) == 1)
                            alarm = alarm | 0x20;

                        settings.setGroupNotifyFlags(settings.getGroupSettings(groupId), alarm);
                    }
                }


                /**
				 * [ user customized option ] - optCode/optValue
				 */
                JSONArray customOptions = jo.optJSONArray("custOpts");

                // custOpts is read from the top-level object, not from "option". Entries are
                // applied in order, so a later entry with the same optCode overwrites an earlier
                // one.
                for (int i = 0; i < customOptions.length(); i++) {
                	JSONObject json = customOptions.getJSONObject(i);
					applyCustomOptions(json);
				}

			} catch (Exception e) {
				Logger.error("ResponseLogin", "parse - settings Exception=" + e.getMessage(), e);
			}

		} catch (Exception e) {
			Logger.error("ResponseLogin", "parse - Exception=" + e.getMessage(), e);
			markFailed(e);
		}
		return this;
	}

    /**
     * Applies one optCode/optValue pair through its own SettingsStore2 editor, committed at the
     * end. A missing or mistyped optCode or optValue throws JSONException, which is printed and
     * skips only this entry.
     */
    private void applyCustomOptions(JSONObject json) {
        try {
            int optCode = json.getInt("optCode");
            String optValue = json.getString("optValue");

            SettingsStore2 settings = SettingsStore2.getInstance(TTTalkApplication.appContext);
            SharedPreferences.Editor ed = settings.openEditor();

            switch (optCode) {

                case 81:
                    // Boolean options are true only when optValue parses to 1. A non-numeric value
                    // throws NumberFormatException, which this method does not catch, so it
                    // reaches parse's settings catch and stops the remaining custOpts entries.
                    settings.setNameOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 82:
                    settings.setPhoneNumberOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 83:
                    settings.setEmailOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 84:
                    settings.setUserPhotoOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 85:
                    settings.setPasswordOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 91:
                    settings.setChannelOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 92:
                    settings.setInviteOutsideOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 93:
                    settings.setPollPhotoOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 94:
                    settings.setLogoutOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 95:
                    settings.setShareOutsideOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 96:
                    settings.setCreateWorkgroupOption(ed, Integer.valueOf(optValue) == 1);
                    break;

                case 320:
                    settings.setPrivacyOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 330:
                    settings.setDownloadOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 370:
                    settings.setEnterUnivOption(ed, Integer.valueOf(optValue) == 1);
                    break;


                case 910:
                    settings.setWriteFeedOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 920:
                    settings.setRealNameOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 930: // chat name switched off: clear it
                    // Any value other than 1 clears the name. Because entries run in order, a 940
                    // after a 930 of 0 sets the name again.
                    if (Integer.valueOf(optValue) != 1)
                        settings.setChatName(ed, null);
                    break;
                case 940: // chat name text
                    settings.setChatName(ed, optValue);
                    break;
                case 950:
                    settings.setRestChatListOption(ed, Integer.valueOf(optValue) == 1);
                    break;
                case 960:
                    settings.setAppReportOption(ed, Integer.valueOf(optValue) == 1);
                    break;

                case 970:
                    settings.setOrganizationOption(ed, Integer.valueOf(optValue) == 1);
                    break;

                case 980:
                    // The URL is stored as the raw string, without parsing.
                    settings.setDashboardUrl(ed, optValue);
                    break;

                case 100777:
                    settings.setDuplicationNotiOption(ed, Integer.valueOf(optValue) == 1);
                    break;

                // An unknown code still commits the untouched editor.
                default:
                    // nothing to do !!!
                    break;
            }

            settings.commitEditor(ed);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
