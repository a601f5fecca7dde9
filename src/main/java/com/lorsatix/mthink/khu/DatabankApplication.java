/*
 * Application subclass that gives the base application a DatabankSettings as its AppActions;
 * onCreate adds nothing beyond the base class.
 */
package com.lorsatix.mthink.khu;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.settings.DatabankSettings;

import app.settings.AppActions;

public class DatabankApplication extends TTTalkApplication {

	@Override
	protected AppActions createAppActions() {
		return new DatabankSettings();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
