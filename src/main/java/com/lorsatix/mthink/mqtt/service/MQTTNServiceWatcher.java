/*
 * Android service that, on each start command, opens the push connection and stays sticky when a
 * user session is logged in, and otherwise stops itself as not sticky. startWatching launches it
 * from any context, and destroying the service stops the shared PushManager instance.
 */
package com.lorsatix.mthink.mqtt.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import config.AppConfig;
import push.PushManager;

/**
 * Keeps the push connection open while a user is logged in, and closes it when the service ends.
 */
public class MQTTNServiceWatcher extends Service {

    public static void startWatching(Context context) {
        context.startService(new Intent(context, MQTTNServiceWatcher.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!AppConfig.UserSession.isLoggedIn()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        PushManager pushManager = PushManager.getInstance(this);
        pushManager.init();
        pushManager.start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        PushManager.getInstance(this).stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
