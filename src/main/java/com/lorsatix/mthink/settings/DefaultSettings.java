package com.lorsatix.mthink.settings;

import android.content.Context;
import android.content.Intent;

import com.lorsatix.mthink.activity.TTTalkMainActivity;
import com.lorsatix.mthink.activity.TTTalkMainSplash;

/**
 * The screens a build opens when its AppActions gives no intent: the main screen after login,
 * the splash (login) after logout.
 */
public class DefaultSettings {

    public Intent createSettingsIntent(Context context) {
        return new Intent(context, TTTalkMainActivity.class);
    }

    public Intent createLoginIntent(Context context) {
        Intent intent = new Intent(context, TTTalkMainSplash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
