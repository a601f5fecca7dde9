package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorsatix.mthink.khu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.SettingsStore2;
import testutil.AppDriver;

/** The start from the launcher: agreement, login through the dialog, hand-off to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashLoginTest {

    @Test
    public void loginOpensTheMainScreenAndFinishesTheSplash() {
        TTTalkMainSplash splash = AppDriver.launch();
        AppDriver.agree(splash);
        AppDriver.login(splash, "alice", "alice-pw");
        AppDriver.idle();
        AppDriver.idle();
        assertTrue(splash.isFinishing());
        TTTalkMainActivity main = AppDriver.next(TTTalkMainActivity.class);
        assertEquals("alice", SettingsStore2.getInstance(main).getUserId());
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() {
        TTTalkMainSplash splash = AppDriver.launch();
        AppDriver.agree(splash);
        AppDriver.login(splash, "bruno", "wrong");
        AppDriver.idle();
        assertTrue(AppDriver.screenText(splash), AppDriver.screenText(splash).contains(
                RuntimeEnvironment.getApplication().getString(R.string.error_network_invalid_id_or_password)));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
