package com.lorsatix.mthink;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.settings.AppActions;

/**
 * Base of the app's Application: holds the application context, the main-thread handler and the
 * AppActions that the customer's Application supplies.
 */
public abstract class TTTalkApplication extends Application {

    public static TTTalkApplication instance;
    public static Context appContext;

    private static AppActions appActions;

    /** Supplies this build's AppActions. */
    protected abstract AppActions createAppActions();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        appActions = createAppActions();
    }

    /** Runs work on the main thread. */
    public static class MainHandler {

        private static final Handler handler = new Handler(Looper.getMainLooper());

        public static void post(Runnable runnable) {
            handler.post(runnable);
        }

        public static void post(Runnable runnable, long delayMillis) {
            handler.postDelayed(runnable, delayMillis);
        }
    }

    /** Runs work on a background thread. */
    public static class AppExecutor {

        private static final ExecutorService executor = Executors.newCachedThreadPool();

        public static void execute(Runnable runnable) {
            executor.execute(runnable);
        }
    }

    /** Gives the AppActions of this build. */
    public static class AppComponent {

        public static AppActions getActions() {
            return appActions;
        }
    }

    public static class connectivity {

        public static boolean isOnline(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            return info != null && info.isConnected();
        }
    }
}
