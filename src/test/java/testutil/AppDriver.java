package testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.TTTalkMainActivity;
import com.lorsatix.mthink.activity.TTTalkMainSplash;
import com.lorsatix.mthink.khu.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import app.settings.AppActions;
import config.AppConfig;
import push.PushManager;
import stubserver.StubServer;

/**
 * Drives the app as a user would, from the launcher against the stub server: one start and login per
 * test, the main looper run until the app's background work is done, the next screen built, the
 * shown texts read.
 */
public class AppDriver {

    private static StubServer server;

    /** Classes whose single instance holds the last run's context or data. */
    private static final String[] SINGLETONS = {"app.chat.ChannelManager", "app.chat.ProfileViewer",
            "app.chat.ChatFileUploader", "app.chat.FeedPostSender", "app.chat.FeedCommentSender",
            "app.chat.ChatFileDownloader", "app.chat.FeedFileDownloader", "app.settings.SettingsStore2",
            "chat.DownloadManager", "settings.UserSettings", "push.PushManager",
            "com.lorsatix.mthink.common.Session", "com.lorsatix.mthink.store.TTTalkContent$ContentStore",
            "com.lorsatix.mthink.khu.settings.DatabankSettings$ServerSettingPrefs"};

    /** The stub server and broker, started once for the JVM. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            final StubServer started = server;
            Runtime.getRuntime().addShutdownHook(new Thread(started::stop));
        }
        return server;
    }

    /** A fresh start from the launcher, logged in as userId; returns the main screen. */
    public static TTTalkMainActivity start(String userId) {
        TTTalkMainSplash splash = launch();
        agree(splash);
        login(splash, userId, userId + "-pw");
        return awaitMain(splash);
    }

    /** start(userId), then waits for the push connection's subscription to the user's topic, since a push sent before it is lost. */
    public static TTTalkMainActivity startWithPushes(String userId) {
        TTTalkMainActivity main = start(userId);
        long end = System.currentTimeMillis() + 20000;
        while (!server().isSubscribed(app.settings.SettingsStore2.getInstance(main).getMqttClientId(), userId) && System.currentTimeMillis() < end) {
            idle();
        }
        idle();
        return main;
    }

    /** Waits until the splash's login starts the main screen, and builds it; a 40102 question is answered with the retry. */
    public static TTTalkMainActivity awaitMain(Activity splash) {
        long end = System.currentTimeMillis() + 20000;
        while (!isNext(TTTalkMainActivity.class) && System.currentTimeMillis() < end) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (isNext(TTTalkMainActivity.class) || !(dialog instanceof AlertDialog) || !dialog.isShowing()) {
                continue;
            }
            Button retry = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            if (retry == null || !retry.isShown()) {
                fail("login stopped at: " + screenText(splash));
            }
            // 40102, a key still held from an earlier login: the retry resets it
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        TTTalkMainActivity main = next(TTTalkMainActivity.class);
        runStartedServices();
        return main;
    }

    /** Runs the services the app started (Robolectric only records them), e.g. the push connection's watcher. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /** Clears the stored session and data, points the app at the stub server and opens the splash. */
    public static TTTalkMainSplash launch() {
        resetApp();
        AppActions actions = TTTalkApplication.AppComponent.getActions();
        actions.setTitle(server().getBaseUrl());
        actions.setKey(server().getMqttUrl());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity", launcher);
        assertEquals(TTTalkMainSplash.class.getName(), launcher.getComponent().getClassName());
        TTTalkMainSplash splash = Robolectric.buildActivity(TTTalkMainSplash.class, launcher).setup().get();
        idle();
        return splash;
    }

    /** Agrees to the personal-information agreement when the splash shows it. */
    public static void agree(Activity splash) {
        View agree = splash.findViewById(R.id.btn_agree);
        if (agree != null && agree.isShown()) {
            agree.performClick();
            idle();
        }
    }

    /** Fills the shown login dialog and submits it. */
    public static void login(Activity splash, String userId, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no login dialog: " + screenText(splash), dialog);
        EditText id = dialog.findViewById(R.id.login_user_id_edit);
        assertNotNull("no login dialog: " + screenText(splash), id);
        id.setText(userId);
        ((EditText) dialog.findViewById(R.id.login_password_edit)).setText(password);
        dialog.findViewById(R.id.login_submit_button).performClick();
        idle();
    }

    /** A request made by another user straight to the stub server: logs userId in, sends, logs out. */
    public static org.json.JSONObject actAs(String userId, String path, org.json.JSONObject body) {
        try {
            org.json.JSONObject login = post(path("/api/login"), null, null, new org.json.JSONObject()
                    .put("userId", userId).put("password", userId + "-pw").put("mode", 2));
            String key = login.getJSONObject("client").getString("accessKey");
            org.json.JSONObject reply = post(path(path), userId, key, body);
            post(path("/api/logout"), userId, key, new org.json.JSONObject());
            return reply;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String path(String path) {
        return server().getBaseUrl() + path;
    }

    private static org.json.JSONObject post(String url, String userId, String key, org.json.JSONObject body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (userId != null) {
            c.setRequestProperty("X-User-Id", userId);
            c.setRequestProperty("X-Access-Key", key);
        }
        c.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the background HTTP tasks and the posted work are done (10 s at most). */
    public static void idle() {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 25 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            quiet = busy() || startServices() ? 0 : quiet + 1;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Builds the next started activity, which must be of the given type. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The shown texts of the activity's window and of its shown dialogs, one a line. */
    public static String screenText(Activity a) {
        StringBuilder text = new StringBuilder();
        collect(a.getWindow().getDecorView(), text);
        for (Dialog dialog : shownDialogs(a)) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    /** The dialogs shown now over the activity, oldest first. */
    public static List<Dialog> shownDialogs(Activity a) {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (dialog.isShowing() && context instanceof ContextWrapper && context != a) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == a) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence s = view instanceof EditText && ((EditText) view).length() == 0 ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (s != null && s.toString().trim().length() > 0) {
                text.append(s.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Runs the services that the app started since the last look, as the system would; true if any. */
    @SuppressWarnings("unchecked")
    private static boolean startServices() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
                started = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }

    private static boolean isNext(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
    }

    /** True while an app executor runs a task or the main looper has work due. */
    private static boolean busy() {
        return active(executor("com.lorsatix.mthink.TTTalkApplication$AppExecutor"))
                || active(executor("app.chat.BackgroundTask"))
                || active(AsyncTask.THREAD_POOL_EXECUTOR)
                || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static boolean active(Object executor) {
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
        }
        return false;
    }

    private static Object executor(String className) {
        try {
            for (Field field : Class.forName(className).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && ExecutorService.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return field.get(null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** Forgets the previous run: its broker connection, its singletons and the stored session. */
    private static void resetApp() {
        // The last run's pending work ends first, while its session still holds.
        idle();
        // Cleared before the singletons go, so the next load starts from the defaults as a new process does.
        AppConfig.UserSession.clear();
        try {
            // FileProvider keeps the folders it found, and each test has its own.
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        Object old = field.get(null);
                        if (old instanceof PushManager) {
                            ((PushManager) old).stop();
                        }
                        field.set(null, null);
                    }
                }
            } catch (ClassNotFoundException e) {
                // not in this build: it holds nothing
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
