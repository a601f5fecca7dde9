/*
 * Robolectric tests for the settings screens that tap rows of a settings list, answer the dialogs
 * those rows open, and then check both the local UserSettings store and the user record kept by
 * the in-process server. Rows are found by the public int field count on each adapter item rather
 * than by position or label, and dialogs are read from Robolectric's record of the latest dialog.
 * The views are searched top-down for the visible AdapterView inside one_pane, so a page shown
 * over another is the one acted on. Some tests change server records that later tests read, and
 * put them back afterwards.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.lorsatix.mthink.khu.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;

import settings.UserSettings;
import testutil.AppDriver;

/** Settings: do-not-disturb, group alarms, ringtone, password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A linear scan of the server's users by userId. It returns the object held in the server's
     * data, so later changes show through and edits made to it change the server state; null if
     * the id is absent.
     */
    private static JSONObject serverUser(String userId) throws Exception {
        JSONArray users = AppDriver.server().data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("userId").equals(userId)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** Taps the settings row whose item has the given count (the row's id in the code). */
    private static void tapRow(View root, int count) throws Exception {
        // getField finds only public fields, and it throws if the item's class has no count field.
        AdapterView<?> list = find(root, AdapterView.class);
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            // Null items are skipped; the first item whose count matches is the one tapped.
            if (item != null && item.getClass().getField("count").getInt(item) == count) {
                // A row view is built through the adapter because performItemClick passes a view
                // to the listener and the row may not be on screen.
                View row = list.getAdapter().getView(position, null, (ViewGroup) list);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no row " + count);
    }

    private static <T> T find(View view, Class<T> type) {
        // Only shown views match, and children are searched from last to first, so the most
        // recently added visible view wins, for example a page placed over an earlier one in the
        // same container.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void setTime(int hour, int minute) {
        // The latest dialog must be an AlertDialog that holds a TimePicker; its positive button
        // confirms the chosen time.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** The settings screen, opened from the side menu's settings item. */
    private static SettingsActivity openSettings(TTTalkMainActivity main) {
        SettingsActivity.startSettings(main);
        return AppDriver.next(SettingsActivity.class);
    }

    private static View top(SettingsActivity settings) {
        // The one_pane container holds the settings page currently shown, so searches from here
        // reach the active list.
        return settings.findViewById(R.id.one_pane);
    }

    @Test
    public void doNotDisturbWithTimesIsUploadedOnClose() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        SettingsActivity settings = openSettings(main);
        // After these three taps and the two times, the assertions below expect do-not-disturb to
        // be on with a start hour of 22.
        tapRow(top(settings), 3);
        tapRow(top(settings), 4);
        setTime(22, 30);
        tapRow(top(settings), 5);
        setTime(6, 15);
        UserSettings prefs = UserSettings.getInstance(settings);
        assertTrue(prefs.isDoNotDisturbEnabled());
        Calendar from = Calendar.getInstance();
        // The value is stored as epoch milliseconds, so only the hour is checked; the date part
        // depends on when the test runs.
        from.setTimeInMillis(prefs.getDoNotDisturbFrom());
        assertEquals(22, from.get(Calendar.HOUR_OF_DAY));

        // The settings are uploaded when the screen is left, and the server must then hold the
        // same millisecond values as the local store.
        settings.onBackPressed();
        AppDriver.idle();
        assertTrue(settings.isFinishing());
        JSONObject option = serverUser("alice").getJSONObject("userOption");
        assertEquals("1", option.getString("alarmOffRepeatYn"));
        assertEquals(prefs.getDoNotDisturbFrom(), option.getLong("alarmOffRepeatStarttime"));
        assertEquals(prefs.getDoNotDisturbTo(), option.getLong("alarmOffRepeatEndtime"));
        // Off again, so that the later tests' notifications are not held back at night.
        option.put("alarmOffRepeatYn", "0");
    }

    @Test
    public void groupChatAlarmOffIsSentForTheGroup() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        SettingsActivity.startGroupSettings(main, "G1");
        SettingsActivity settings = AppDriver.next(SettingsActivity.class);
        // In group G1's settings, row 7 turns the chat alarm off; the left title button closes the
        // screen and sends the change.
        tapRow(top(settings), 7);
        settings.findViewById(R.id.title_left_button).performClick();
        AppDriver.idle();
        assertTrue(!UserSettings.getInstance(settings).getGroupSettings("G1").isPopup());
        // The server keeps group options per group id under groupOptions, and this one now holds
        // "0".
        assertEquals("0", serverUser("alice").getJSONObject("groupOptions").getJSONObject("G1").getString("chatAlarmYn"));
    }

    @Test
    public void chosenRingtoneIsStored() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        SettingsActivity settings = openSettings(main);
        tapRow(top(settings), 0);
        // The page shown after tapping row 0 is the notification settings fragment, which the
        // reflection below depends on.
        Fragment page = settings.getSupportFragmentManager().findFragmentById(R.id.one_pane);
        // Below API 26 the sound row asks the host for the ringtone page; this API has no such row.
        Field field = NotificationSettingsFragment2.class.getDeclaredField("listener");
        // The private listener field is opened by reflection so that the ringtone page can be
        // requested on this API level, where no row asks for it.
        field.setAccessible(true);
        ((NotificationSettingsFragment2.NotificationSettingsListener) field.get(page))
                .onSettingsRequested((NotificationSettingsFragment2) page, null);
        AppDriver.idle();
        AdapterView<?> list = find(top(settings), AdapterView.class);
        String silent = settings.getString(R.string.settings_notification_ringtone_silent);
        // The loop does not stop at the first match, so every row titled with the silent label is
        // clicked.
        for (int position = 0; position < list.getCount(); position++) {
            if (silent.equals(((RingtoneFragment.RingtoneItem) list.getItemAtPosition(position)).title)) {
                list.performItemClick(list.getAdapter().getView(position, null, (ViewGroup) list), position, position);
            }
        }
        // The back button is searched inside the page that now fills one_pane, which is the
        // ringtone page.
        settings.getSupportFragmentManager().findFragmentById(R.id.one_pane).getView().findViewById(R.id.title_left_button).performClick();
        AppDriver.idle();
        // Silent is stored as the four-letter string "null", both locally and on the server.
        assertEquals("null", UserSettings.getInstance(settings).getDefaultRingtoneUri());
        assertEquals("null", serverUser("alice").getJSONObject("userOption").getString("alarmSound"));
    }

    @Test
    public void programScreenRegistersThePushTokenAgain() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        SettingsActivity settings = openSettings(main);
        // Row 13 opens the program screen that holds the push and debug actions.
        tapRow(top(settings), 13);
        // The token is removed first so the check below can only pass if a resend writes it again.
        serverUser("alice").remove("pushToken");
        settings.findViewById(R.id.debug_push_action_resend).performClick();
        AppDriver.idle();
        String token = serverUser("alice").getString("pushToken");
        // The token the server received must equal the push id kept in the local store.
        assertEquals(token, app.settings.SettingsStore2.getInstance(settings).getGcmPushId());
        // The dialog that reports the resend is dismissed so the check's result can be read from
        // the screen.
        ShadowDialog.getLatestDialog().dismiss();
        settings.findViewById(R.id.debug_push_action_check).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.screenText(settings), AppDriver.screenText(settings).contains(settings.getString(R.string.info_fcm_no_problems)));
    }

    @Test
    public void debugLogGoesToTheMailAppAsAFileItCanRead() throws Exception {
        SettingsActivity settings = openSettings(AppDriver.start("alice"));
        tapRow(top(settings), 13);
        // The debug action is tapped before the line below is logged, so that line ends up in the
        // log that gets sent.
        settings.findViewById(R.id.debug_action_button).performClick();
        AppDriver.idle();
        logging.Logger.info("SettingsTest", "log line for the mail");
        settings.findViewById(R.id.debug_send_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The started activity is a chooser, and the mail intent is carried inside it as
        // EXTRA_INTENT.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is shared as a content URI, and that same URI is placed in ClipData, which
        // read-permission grant flags apply to.
        assertEquals("content", log.getScheme());
        assertEquals(log, mail.getClipData().getItemAt(0).getUri());
        // Reading through the content resolver checks that the file really holds the line logged
        // above.
        String text = new String(settings.getContentResolver().openInputStream(log).readAllBytes());
        assertTrue(text, text.contains("log line for the mail"));
    }

    @Test
    public void pushRegistrationEndingAfterTheScreenWasRecreatedDoesNotCrash() throws Exception {
        SettingsActivity.startSettings(AppDriver.start("alice"));
        // The screen is built through a controller so that it can be recreated while the request
        // is still pending.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        AppDriver.idle();
        tapRow(top(controller.get()), 13);
        serverUser("alice").remove("pushToken");
        // The server holds the reply until the screen is recreated, as when the phone turns meanwhile.
        synchronized (AppDriver.server()) {
            controller.get().findViewById(R.id.debug_push_action_resend).performClick();
            // Only the main looper runs here, so the click starts the resend but cannot wait on
            // the server, which is held by this block.
            shadowOf(Looper.getMainLooper()).idle();
            // The screen is recreated before the server can reply, so the reply reaches a screen
            // that no longer exists.
            controller.recreate();
        }
        AppDriver.idle();
        // The test passes if the late reply is handled without an exception and the server stored
        // a token.
        assertTrue(serverUser("alice").has("pushToken"));
    }

    @Test
    public void passwordIsCheckedByTheRulesThenChangedAndLogsIn() throws Exception {
        TTTalkMainActivity main = AppDriver.start("chen");
        SettingsActivity settings = openSettings(main);
        settings.findViewById(R.id.layout_profile_header).performClick();
        AppDriver.idle();
        // The profile header opens the profile page, which holds the password change row.
        settings.findViewById(R.id.password_change_layout).performClick();
        AppDriver.idle();
        // Each row is the old password, the new password, its confirmation, and the name of the
        // expected error string; each row breaks exactly one rule, such as an empty old password,
        // a space, too few characters, no digit or symbol, or a confirmation that differs.
        String[][] refused = {
                {"", "abcdefg1!", "abcdefg1!", "error_password_empty"},
                {"chen-pw", "abc defg1!", "abc defg1!", "error_password_space"},
                {"chen-pw", "abcd1!", "abcd1!", "error_password_length"},
                {"chen-pw", "abcdefghij", "abcdefghij", "error_password_characters"},
                {"chen-pw", "abcdefg1!", "abcdefg1?", "error_password_confirm"},
        };
        for (String[] attempt : refused) {
            fill(settings, attempt[0], attempt[1], attempt[2]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The message id is read from R.string by name through reflection, so the table can
            // hold plain names.
            int message = R.string.class.getField(attempt[3]).getInt(null);
            assertTrue(attempt[3] + ": " + AppDriver.screenText(settings),
                    AppDriver.screenText(settings).contains(settings.getString(message)));
            dialog.dismiss();
            // After every refused attempt the server's password must still be the old one.
            assertEquals("chen-pw", serverUser("chen").getString("password"));
        }
        // A well-formed new password with the wrong old password is refused by the server, leaving
        // the password unchanged.
        fill(settings, "wrong-pw", "abcdefg1!", "abcdefg1!");
        assertEquals("chen-pw", serverUser("chen").getString("password"));
        ShadowDialog.getLatestDialog().dismiss();
        try {
            fill(settings, "chen-pw", "abcdefg1!", "abcdefg1!");
            assertEquals("abcdefg1!", serverUser("chen").getString("password"));
            // Logging in again from the splash with the new password proves the change took effect
            // beyond the settings screen.
            TTTalkMainSplash splash = AppDriver.launch();
            AppDriver.agree(splash);
            AppDriver.login(splash, "chen", "abcdefg1!");
            assertNotNull(AppDriver.awaitMain(splash));
        } finally {
            // The password is put back even when an assertion fails, so later tests can still log
            // in as chen.
            serverUser("chen").put("password", "chen-pw");
        }
    }

    @Test
    public void guestLogsOutFromSettingsAndReturnsToTheSplash() throws Exception {
        TTTalkMainActivity main = AppDriver.start("dana");
        // dana opens settings from the side menu entry whose row type is 10.
        MainScreenTest.clickMenu(main, r -> r.type == 10);
        SettingsActivity settings = AppDriver.next(SettingsActivity.class);
        // Row 15 is the logout row, and confirming it clears the stored user id.
        tapRow(top(settings), 15);
        MainScreenTest.confirm();
        assertNull(app.settings.SettingsStore2.getInstance(settings).getUserId());
        TTTalkMainSplash splash = AppDriver.next(TTTalkMainSplash.class);
        assertNotNull(splash);

        // The next member's side menu has its section titles again.
        AppDriver.agree(splash);
        AppDriver.login(splash, "alice", "alice-pw");
        TTTalkMainActivity again = AppDriver.awaitMain(splash);
        again.findViewById(R.id.title_left_button).performClick();
        AppDriver.idle();
        String menu = AppDriver.screenText(again);
        // After a new login the section title must sit on the line right before the group entry.
        assertTrue(menu, menu.contains("Basic groups\nEngineering(2)"));
    }

    /**
     * Fills the three password fields and taps change; callers read the resulting dialog or the
     * server record afterwards.
     */
    private static void fill(SettingsActivity settings, String old, String password, String confirm) {
        ((EditText) settings.findViewById(R.id.edit_old_password)).setText(old);
        ((EditText) settings.findViewById(R.id.edit_new_password)).setText(password);
        ((EditText) settings.findViewById(R.id.edit_new_password_confirm)).setText(confirm);
        settings.findViewById(R.id.change_password_button).performClick();
        AppDriver.idle();
    }
}
