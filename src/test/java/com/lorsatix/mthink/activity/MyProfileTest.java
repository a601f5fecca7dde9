/*
 * Tests that open the profile page (a SettingsActivity) as chen, change the name or photo, save
 * with title_right_button, and check the stub server's users data and the app's own state. The
 * photo tests step through the source dialog and then deliver each activity result by hand with
 * ShadowActivity.receiveResult, because Robolectric records started activities but does not run
 * them. user() reads the shared server JSON, so each test writes the fields it changed back in a
 * finally block.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lorsatix.mthink.khu.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import testutil.AppDriver;

/** Editing my profile from the settings: the name, and a cropped photo. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    @Test
    public void editedNameReachesTheServerAndTheSideMenuHeader() throws Exception {
        TTTalkMainActivity main = AppDriver.start("chen");
        SettingsActivity profile = openProfile(main);
        ((EditText) profile.findViewById(R.id.edit_user_name_input)).setText("Chen the Second");
        // title_right_button saves the edited name.
        profile.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        try {
            // The page finishes itself once the save completes.
            assertTrue(profile.isFinishing());
            assertEquals("Chen the Second", user("chen").getString("userName"));
            android.view.View header = null;
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                // Keeps the user_name_text of the last SlidingMenuFragment found, which is the
                // side menu header.
                header = fragment instanceof SlidingMenuFragment ? fragment.getView().findViewById(R.id.user_name_text) : header;
            }
            assertEquals("Chen the Second", ((android.widget.TextView) header).getText().toString());
        } finally {
            // Writes the name back so other tests that share the server data still see "Chen".
            user("chen").put("userName", "Chen");
        }
    }

    @Test
    public void croppedPhotoIsUploadedAndShown() throws Exception {
        // The storage permission is granted up front so the photo flow is not held at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        TTTalkMainActivity main = AppDriver.start("chen");
        SettingsActivity profile = openProfile(main);
        // Position 0 of the sheet must be the gallery option labelled action_photo.
        ShadowActivity settings = choosePhotoSource(profile, R.string.action_photo, 0);
        // The gallery intent serves only as the request key when its result is delivered.
        Intent gallery = settings.getNextStartedActivityForResult().intent;
        // Returns RESULT_OK with a file Uri of an image made by FeedTimelineTest.image, in the way
        // a gallery pick would.
        settings.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(FeedTimelineTest.image(profile))));
        AppDriver.idle();
        // After the pick, the page starts the crop screen for a result.
        Intent cropStart = settings.getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cropStart.getComponent().getClassName());
        // The crop screen is built by hand from a copy of the intent the page started, because
        // Robolectric does not launch it.
        CropImageActivity crop = org.robolectric.Robolectric.buildActivity(CropImageActivity.class, new Intent(cropStart)).setup().get();
        AppDriver.idle();
        // btn_done sets the crop screen's result code and intent.
        crop.findViewById(R.id.btn_done).performClick();
        AppDriver.idle();
        // Hands the crop screen's result back to the profile page as if the crop screen had
        // finished.
        settings.receiveResult(cropStart, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        AppDriver.idle();
        profile.findViewById(R.id.title_right_button).performClick();
        AppDriver.idle();
        try {
            String thumb = user("chen").getString("thumbUrl");
            // The server stored the uploaded photo under a "/files/" path.
            assertTrue(thumb, thumb.startsWith("/files/"));
            // The app's ContentStore must hold the same thumbUrl as the server.
            assertEquals(thumb, com.lorsatix.mthink.store.TTTalkContent.ContentStore.getInstance().getUser("chen").thumbUrl);
        } finally {
            user("chen").put("thumbUrl", "");
        }
    }

    @Test
    public void cameraPhotoIsWrittenThroughTheAppsFileProviderAndCropped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        SettingsActivity profile = openProfile(AppDriver.start("chen"));
        ShadowActivity settings = choosePhotoSource(profile, R.string.action_camera, 1);
        Intent camera = settings.getNextStartedActivityForResult().intent;
        // The started intent wraps the real capture intent in EXTRA_INTENT; the output Uri is read
        // from that inner intent's MediaStore.EXTRA_OUTPUT extra.
        Uri output = ((Intent) camera.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // Writes the image bytes through the content resolver, as a camera app would write to the
        // Uri it was given.
        try (java.io.OutputStream out = profile.getContentResolver().openOutputStream(output)) {
            out.write(java.nio.file.Files.readAllBytes(FeedTimelineTest.image(profile).toPath()));
        }
        // The data intent is null because a camera result leaves the image at the output Uri.
        settings.receiveResult(camera, Activity.RESULT_OK, null);
        AppDriver.idle();
        assertEquals(CropImageActivity.class.getName(), settings.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Taps the photo and picks the source at the position of the sheet, which must be the titled one; returns the page's shadow. */
    static ShadowActivity choosePhotoSource(SettingsActivity profile, int title, int position) {
        // The shadow records every activity the page starts for a result.
        ShadowActivity settings = shadowOf(profile);
        // Drains entries queued before the tap, so the caller's next
        // getNextStartedActivityForResult returns the one this pick starts; the loop condition
        // does the consuming.
        while (settings.getNextStartedActivityForResult() != null) {
            // the screens started before this one
        }
        profile.findViewById(R.id.user_photo_image).performClick();
        AppDriver.idle();
        // The latest dialog is expected to be an AlertDialog holding a list of photo sources.
        android.widget.ListView sheet = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        // Checks the label at that position before clicking it, so a reordered sheet fails here
        // rather than starting the wrong source.
        assertEquals(profile.getString(title), sheet.getItemAtPosition(position).toString());
        // Passes the position as both the position and the item id.
        sheet.performItemClick(sheet.getChildAt(position), position, position);
        AppDriver.idle();
        return settings;
    }

    /** The profile page, as the profile card's profile button opens it. */
    static SettingsActivity openProfile(Activity from) {
        SettingsActivity.startNotificationSettings(from);
        // Takes the page as the next started SettingsActivity.
        return AppDriver.next(SettingsActivity.class);
    }

    /**
     * Scans the server's users array in order and returns null when no entry has that userId.
     */
    static JSONObject user(String userId) throws Exception {
        org.json.JSONArray users = AppDriver.server().data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("userId").equals(userId)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }
}
