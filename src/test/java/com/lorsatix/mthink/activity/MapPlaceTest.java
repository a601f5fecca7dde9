/*
 * Robolectric tests cover the map place picker: searching by part of a name, picking a result and
 * returning the place to the compose screen, and opening a feed's shared place as a map marker.
 * The helper field reads MapActivity's private geocoder and googleMap fields, and the map's
 * markers, by reflection. Search results and address lookups arrive asynchronously, so search and
 * waitFor call AppDriver.idle in a loop until a condition holds or 15 seconds pass. answerGeocoder
 * must run before a result is picked, because the reverse lookup for the picked point reads the
 * address it sets.
 */
package com.lorsatix.mthink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;

import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import testutil.AppDriver;

/** The place attachment: a place searched on the map, picked and sent back to the compose screen. */
@RunWith(RobolectricTestRunner.class)
public class MapPlaceTest {

    @Test
    public void placeFoundByPartOfItsNameIsPickedAndAttachedWithItsPositionAndImage() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        FeedComposeActivity compose = FeedTimelineTest.openCompose(main);
        compose.findViewById(R.id.btn_attach_place).performClick();
        // The compose screen starts the map for a result, and that intent is replayed into a built
        // MapActivity so the result can be handed back with receiveResult.
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        MapActivity map = Robolectric.buildActivity(MapActivity.class, pick).setup().get();
        AppDriver.idle();
        // The geocoder is given its answer before anything is picked, so the lookup for the picked
        // point yields this address line.
        answerGeocoder(map, "1 Campus Road");

        // "hall" matches only part of a place name, and exactly one result must come back.
        ListView results = search(map, "hall");
        assertEquals(1, results.getCount());
        assertEquals("Main hall", ((TextView) results.getChildAt(0).findViewById(R.id.establish_text)).getText().toString());
        results.performItemClick(results.getChildAt(0), 0, 0);
        // Picking a result fills the point text from the geocoder and empties the result list.
        waitFor(() -> "1 Campus Road".contentEquals(((TextView) map.findViewById(R.id.place_point_text)).getText()));
        assertEquals(0, results.getCount());

        // Tapping the point box must finish the map with RESULT_OK and the place in the result
        // intent.
        map.findViewById(R.id.place_point_box).performClick();
        waitFor(map::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        // The map was built by hand instead of started by compose, so its result is delivered to
        // compose directly.
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, result);
        AppDriver.idle();

        TTTalkContent.FeedAttachPlace place = result.getParcelableExtra(MapActivity.EXTRA_PLACE);
        assertNotNull(place);
        assertEquals(37.5665, place.latitude, 1e-6);
        assertEquals(126.9780, place.longitude, 1e-6);
        assertEquals("1 Campus Road", place.address);
        // The place must carry a saved image file with content and non-zero dimensions.
        assertTrue(new File(place.localPath).length() > 0);
        assertTrue(place.width > 0 && place.height > 0);
        ViewGroup strip = compose.findViewById(R.id.layout_attachments);
        assertEquals(1, strip.getChildCount());
        // The attachment strip must gain one child whose content description is the place's
        // address.
        assertEquals("1 Campus Road", strip.getChildAt(0).getContentDescription());
    }

    @Test
    public void oneCharacterIsNotSearchedAndANewSearchShowsNoOldResults() throws Exception {
        TTTalkMainActivity main = AppDriver.start("alice");
        MapActivity.startPicker(main, 1);
        MapActivity map = AppDriver.next(MapActivity.class);
        ListView results = search(map, "ground");
        assertEquals("Sports ground", ((TextView) results.getChildAt(0).findViewById(R.id.establish_text)).getText().toString());
        // Back must empty the result list.
        map.onBackPressed();
        assertEquals(0, results.getCount());

        // A single character is typed, then the loop idles for 1.5 seconds of wall time so any
        // delayed search would have run; the list must still be empty.
        touch(map.findViewById(R.id.edit_place_input));
        ((EditText) map.findViewById(R.id.edit_place_input)).setText("M");
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            AppDriver.idle();
        }
        assertEquals(0, results.getCount());
    }

    @Test
    public void sharedPlaceOfAFeedOpensTheMapWithAMarkerTitledWithTheAddress() throws Exception {
        // Another user posts directly to the server with a place attachment addressed to G2, and
        // the returned feed id is opened as the test's user.
        String feedId = AppDriver.actAs("bruno", "/api/feed/post", new JSONObject().put("message", "Meet here").put("sumupText", "Meet here")
                .put("place", new JSONObject().put("content_type", 50).put("address", "5 Campus Road").put("latitude", 37.57).put("longitude", 126.982))
                .put("recipients", new JSONArray().put(new JSONObject().put("recipientId", "G2").put("recipientType", 20)))).getString("feedId");
        TTTalkMainActivity main = AppDriver.start("alice");
        FeedDetailActivity.startFeed(main, 0, feedId);
        FeedDetailActivity detail = AppDriver.next(FeedDetailActivity.class);
        assertEquals("5 Campus Road", ((TextView) detail.findViewById(R.id.attach_place_text)).getText().toString());
        detail.findViewById(R.id.attach_place_image).performClick();
        MapActivity map = AppDriver.next(MapActivity.class);

        // The map object is private to MapActivity, and its runtime class keeps a private markers
        // list whose entries hold their MarkerOptions in a field named options.
        Object googleMap = field(MapActivity.class, map, "googleMap");
        java.util.List<?> markers = (java.util.List<?>) field(googleMap.getClass(), googleMap, "markers");
        assertEquals(1, markers.size());
        MarkerOptions marker = (MarkerOptions) field(markers.get(0).getClass(), markers.get(0), "options");
        assertEquals("5 Campus Road", marker.getTitle());
        assertEquals(37.57, marker.getPosition().latitude, 1e-6);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField looks only at type itself, so type must be the class that declares the
        // field, not a subclass.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Types the text into the place field and waits for the result rows. */
    private static ListView search(MapActivity map, String text) {
        // A down and up touch reaches the field before the text is set.
        touch(map.findViewById(R.id.edit_place_input));
        ((EditText) map.findViewById(R.id.edit_place_input)).setText(text);
        ListView results = map.findViewById(R.id.list_place_view);
        // Waits until a row view is attached, not just until the adapter has items, because
        // callers read getChildAt(0).
        waitFor(() -> results.getChildCount() > 0);
        return results;
    }

    private static void touch(android.view.View view) {
        // Both events use zero times and land at (1, 1) in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The device's geocoder answers every position with the address. */
    private static void answerGeocoder(MapActivity map, String line) throws Exception {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        // setFromLocation makes the shadow geocoder return this one address for any position it is
        // asked about.
        shadowOf((Geocoder) field(MapActivity.class, map, "geocoder")).setFromLocation(Collections.singletonList(address));
    }

    private static void waitFor(BooleanSupplier done) {
        // Idles until the condition holds or 15 seconds of wall time pass, then checks the
        // condition once more so a timeout fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppDriver.idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
