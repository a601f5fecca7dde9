/*
 * AppActions implementation in which most list and intent methods return null. getIdList returns a
 * fixed id order, and server settings are kept in static fields backed by SharedPreferences
 * through the ServerSettingPrefs singleton. The first getInstance call loads stored values into
 * those fields, so getters call it before reading them; setters write both the field and the
 * preferences.
 */
package com.lorsatix.mthink.khu.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.RequestTypes;
import com.lorsatix.mthink.activity.RingtoneFragment;

import java.util.ArrayList;

import app.settings.AppActions;

public class DatabankSettings implements AppActions {

	/**
	 * Static list shared by every instance; getIdList returns this same object, so a caller's
	 * edits show up for all callers.
	 */
	private static ArrayList<Integer> menuIds = new ArrayList<Integer>();
	static {
		menuIds.add(2);
		menuIds.add(0);
		menuIds.add(1);
		menuIds.add(3);
		menuIds.add(4);
	}

	@Override
	public ArrayList<RingtoneFragment.RingtoneItem> getGroupItems(Context ctx) {
		return null;
	}

	@Override
	public ArrayList<RequestTypes.BaseRequest> getItemsFor(Context ctx) {
		return null;
	}

	@Override
	public Intent createMainIntent(Context ctx) {
		return null;
	}

	@Override
	public ArrayList<String> getNameList() {
		return null;
	}

	@Override
	public ArrayList<RequestTypes.BaseRequest> getItemList() {
		return null;
	}

	@Override
	public ArrayList<Integer> getIndexList() {
		return null;
	}

	@Override
	public ArrayList<Integer> getIdList() {
		return menuIds;
	}

	@Override
	public Intent createIntentForIndex(Context ctx, int index) {
		return null;
	}

	@Override
	public Intent createLoginIntent(Context ctx) {
		return null;
	}

	@Override
	public Intent createSettingsIntent(Context ctx) {
		return null;
	}

	@Override
	public boolean isAvailable(Context ctx) {
		return true;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void setTitle(String title) {
		// The title setter stores the API server URL.
		ServerSettingPrefs prefs = ServerSettingPrefs.getInstance();
		prefs.setApiServerUrl(title);
	}

	@Override
	public String getSubtitle() {
		// The result is discarded; the call only makes sure stored values have been loaded into
		// the static fields before one is read.
		ServerSettingPrefs.getInstance();
		return apiServerUrl;
	}

	/**
	 * Built-in values returned by getSubtitle, getMode, getCount and getKey until ServerSettingPrefs
	 * loads the stored ones. The setters write to ServerSettingPrefs and to these fields.
	 */
	private static String apiServerUrl = "https://talk.example";
	private static int apiServerPort = 80;
	private static int apiServerPortSsl = 443;
	private static String mqttServerUrl = "tcp://chat.example:1883";

	@Override
	public int getCount() {
		ServerSettingPrefs.getInstance();
		// getCount reports the SSL port.
		return apiServerPortSsl;
	}

	@Override
	public void setMode(int mode) {
		ServerSettingPrefs prefs = ServerSettingPrefs.getInstance();
		// The mode setter writes the SSL port, so a value set here reads back through getCount;
		// getMode returns the plain port, which only loading from preferences changes.
		prefs.setApiServerPortSsl(mode);
	}

	@Override
	public int getMode() {
		ServerSettingPrefs.getInstance();
		return apiServerPort;
	}

	@Override
	public String getKey() {
		ServerSettingPrefs.getInstance();
		// getKey and setKey carry the MQTT server URL.
		return mqttServerUrl;
	}

	@Override
	public void setKey(String key) {
		ServerSettingPrefs prefs = ServerSettingPrefs.getInstance();
		prefs.setMqttServerUrl(key);

	}

	@Override
	public boolean isFeatureEnabled(int formId) {
		// Returns true only for ids 3, 5, 7, 10, 11, 14, 15 and 16; every other id, including 6, 0
		// and negatives, gives false.
		if (formId == 1) {
			return false;
		} else if (formId == 2) {
			return false;
		} else if (formId == 3) {
			return true;
		} else if (formId == 4) {
			return false;
		} else if (formId == 5) {
			return true;
		} else if (formId == 7) {
			return true;
		} else if (formId == 8) {
			return false;
		} else if (formId == 9) {
			return false;
		} else if (formId == 10) {
			return true;
		} else if (formId == 11) {
			return true;
		} else if (formId == 12) {
			return false;
		} else if (formId == 13) {
			return false;
		} else if (formId == 14) {
			return true;
		} else if (formId == 15) {
			return true;
		} else if (formId == 16) {
			return true;
		}
		return false;
	}

	public static class ServerSettingPrefs {

		private static final String NAME = "ServerSettingPreferences";
		private static final String API_SERVER_URL = "API_SERVER_URL";
		private static final String API_SERVER_PORT_SSL = "API_SERVER_PORT_SSL";
		private static final String API_SERVER_PORT = "API_SERVER_PORT";
		private static final String MQTT_SREVER_URL = "MQTT_SREVER_URL";

		private SharedPreferences sharedPreferences;
		/**
		 * Created lazily by getInstance and kept for the life of the process.
		 */
		private static ServerSettingPrefs prefs;

		private ServerSettingPrefs() {
			// TTTalkApplication.instance must already be set; otherwise getSharedPreferences is
			// called on null.
			final TTTalkApplication application = TTTalkApplication.instance;
			sharedPreferences = application.getSharedPreferences(NAME, Context.MODE_PRIVATE);

			// URL defaults are the fields' current values; port defaults are fixed at 80 and 443.
			apiServerUrl = sharedPreferences.getString(API_SERVER_URL, apiServerUrl);
			apiServerPort = sharedPreferences.getInt(API_SERVER_PORT, 80);
			apiServerPortSsl = sharedPreferences.getInt(API_SERVER_PORT_SSL, 443);
			mqttServerUrl = sharedPreferences.getString(MQTT_SREVER_URL, mqttServerUrl);
		}

		/**
		 * Synchronized so two threads making the first call create just one instance and load
		 * preferences once.
		 */
		public synchronized static ServerSettingPrefs getInstance() {
			if (prefs == null)
				prefs = new ServerSettingPrefs();

			return prefs;
		}

		public void setApiServerPortSsl(int port) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The field is updated before writing, so the in-memory value changes even if saving
			// fails.
			apiServerPortSsl = port;
			editor.putInt(API_SERVER_PORT_SSL, port);
			// commit writes synchronously and returns false on failure; apply then queues an
			// asynchronous write as a second attempt.
			if (!editor.commit()) {
				editor.apply();
			}
		}

		public void setApiServerUrl(String url) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			apiServerUrl = url;
			editor.putString(API_SERVER_URL, url);
			if (!editor.commit()) {
				editor.apply();
			}
		}

		public void setMqttServerUrl(String url) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			mqttServerUrl = url;
			editor.putString(MQTT_SREVER_URL, url);
			if (!editor.commit()) {
				editor.apply();
			}
		}

	}

	@Override
	public String getName() {
		// Takes no input and always builds the same fixed consent text, which ends with a question
		// asking the user to agree.
		String privacyMessage = "\n";
		privacyMessage += "개인정보 수집 이용에 대한 동의\n";
		privacyMessage += "한빛아카데미가 취급하는 모든 개인정보는 관련 법령에 근거하거나 정보주체의 동의에 의하여 수집·보유 및 처리되고 있습니다. \n";
		privacyMessage += "한빛아카데미는 개인정보보호법 등 관련 법령의 규정에 따라 수집·보유 및 처리하는 개인정보를 공공의 업무의 적절한 수행과 한빛아카데미 구성원의 권익을 보호하기 위해 적법하게 취급할 것입니다. \n";
		privacyMessage += "이에 따라 개인정보가 안전하게 관리될 수 있도록 필요한 사항을 아래와 같이 처리하고 있습니다.\n";
		privacyMessage += " \n";
		privacyMessage += "[개인정보 수집·이용 목적]\n";
		privacyMessage += "- 한빛아카데미 학생, 교직원에게 수업 및 학교 정보 제공 및 한빛톡 서비스(PUSH알림, 채널서비스, 수강과목별 그룹핑 및 채팅) 활용\n";
		privacyMessage += "\n";
		privacyMessage += "[수집하는 개인정보의 항목]\n";
		privacyMessage += "- 필수항목 : \n";
		privacyMessage += "[학생] 성명, 학번, 학과명, 학년, 학기, 학적코드, 수강정보, 휴대폰번호, 이메일ID, 통합 ID\n";
		privacyMessage += "[교직원] 성명, 교직원번호, 부서명, 신분코드, 보직명, 강의과목정보, 휴대폰번호, 이메일ID,  통합ID\n";
		privacyMessage += "\n";
		privacyMessage += "[개인정보 보유 및 이용기간]\n";
		privacyMessage += "- 학생 : 졸업, 제적, 자퇴 후 1년\n";
		privacyMessage += "- 교직원(정규직, 비정규직, 시간강사, 외부 강사 등) : 임용만료 시\n";
		privacyMessage += "\n";
		privacyMessage += "[미동의 시 불이익 사항]\n";
		privacyMessage += "귀하께서는 개인정보 수집이용을 동의하지 않을 수 있으며, 동의 거부 시 한빛톡 서비스 이용이 불가능합니다.\n";
		privacyMessage += " \n";
		privacyMessage += "필수항목의 개인정보수집 및 이용에 동의합니까?";
		return privacyMessage;
	}

}
