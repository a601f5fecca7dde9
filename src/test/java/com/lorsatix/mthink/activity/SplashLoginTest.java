/*
 * Runs the app's start-up through AppDriver, which resets the app, opens the launcher splash
 * against the stub server and drives the agreement and login. Each test then checks where its path
 * ends: the main screen, an error left on the splash, the held-key retry, a reconnect from a
 * stored session, the browser, or the stored push token. Each test begins from AppDriver.launch or
 * AppDriver.start, and both clear the previous test's session before the splash opens.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorsatix.mthink.khu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.SettingsStore2;
import testutil.AppDriver;

/** The start from the launcher: agreement, login through the dialog, hand-off to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashLoginTest {

    /**
     * Used both to resolve the expected error and title strings and, through shadowOf, to read the
     * activities the app asked to start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginOpensTheMainScreenAndFinishesTheSplash() {
        TTTalkMainSplash splash = AppDriver.launch();
        AppDriver.agree(splash);
        AppDriver.login(splash, "alice", "alice-pw");
        TTTalkMainActivity main = AppDriver.awaitMain(splash);
        // The splash finishing shows it handed off to the main screen rather than staying beneath
        // it.
        assertTrue(splash.isFinishing());
        assertEquals("alice", SettingsStore2.getInstance(main).getUserId());
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() {
        TTTalkMainSplash splash = AppDriver.launch();
        AppDriver.agree(splash);
        AppDriver.login(splash, "bruno", "wrong");
        String text = AppDriver.screenText(splash);
        assertTrue(text, text.contains(app.getString(R.string.error_network_invalid_id_or_password)));
        assertFalse(splash.isFinishing());
        // Null means the failed login started no activity at all, so the main screen was never
        // requested.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A key still held from another login (40102) is offered the retry that resets it. */
    @Test
    public void heldKeyOffersTheResetRetry() {
        // Logging chen in first leaves his key held, so the second login below meets the held-key
        // error. awaitMain then presses the retry that resets the key.
        AppDriver.start("chen");
        TTTalkMainSplash splash = AppDriver.launch();
        AppDriver.agree(splash);
        AppDriver.login(splash, "chen", "chen-pw");
        String text = AppDriver.screenText(splash);
        assertTrue(text, text.contains(app.getString(R.string.error_network_device_already_registed)));
        AppDriver.awaitMain(splash);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedSessionReconnectsWithoutTheLoginDialog() {
        AppDriver.start("alice");
        // Built directly rather than through launch, because launch would clear the session that
        // start has just stored.
        TTTalkMainSplash splash = Robolectric.buildActivity(TTTalkMainSplash.class).setup().get();
        AppDriver.idle();
        assertFalse(AppDriver.screenText(splash).contains(app.getString(R.string.dialog_login_title)));
        assertTrue(splash.isFinishing());
        // Fails unless the next started activity is the main screen.
        AppDriver.next(TTTalkMainActivity.class);
    }

    @Test
    public void findPasswordOpensTheBrowserAtTheServersPage() {
        TTTalkMainSplash splash = AppDriver.launch();
        splash.findViewById(R.id.btn_find_passwd).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(AppDriver.server().getBaseUrl() + "/web/#/findPasswd", intent.getDataString());
    }

    @Test
    public void mainScreenSendsThePushTokenAndKeepsIt() {
        TTTalkMainActivity main = AppDriver.start("bruno");
        // The main screen must have stored the same token that the Firebase instance reports.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, SettingsStore2.getInstance(main).getGcmPushId());
    }
}
