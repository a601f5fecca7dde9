/*
 * Shows a map screen in one of two modes chosen by a launcher extra. In pick mode, the camera
 * centre is reverse-geocoded into an address, and a tap on the address box returns a map snapshot
 * with coordinates as the activity result. In show mode, one marker is placed at the given
 * coordinates. In pick mode, typing at least two characters sends a place search that fills a
 * dropdown list, and choosing an entry fetches its details and moves the camera there. The
 * latitude, longitude and zoomLevel fields are shared state: camera moves write them, and the
 * geocoding tasks and the send step read them.
 */
package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import api.UrlBuilder;
import api.RequestCallback;

import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.UiListView;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logging.Logger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import app.settings.SettingsStore2;
import app.response.ErrorResponse;
import app.response.BaseResponse;
import app.response.PlaceDetailResponse;
import app.response.PlaceSearchResponse;
import setup.ActivitySetup;
import app.chat.BackgroundTask;
import util.DensityUtils;
import util.ViewUtils;

public class MapActivity extends TTTalkActivity {
    /**
     * Key under which the picked place, a FeedAttachPlace, is put into the result Intent before
     * the activity finishes with RESULT_OK.
     */
    public static String EXTRA_PLACE = "com.lorsatix.mthink.map_place";
    /**
     * Carries MODE_PICK or MODE_SHOW. onCreate falls back to MODE_SHOW when this extra is absent.
     */
    private static String EXTRA_LAUNCHER = "com.lorsatix.mthink.map_launcher";
    private static String EXTRA_LATITUDE = "com.lorsatix.mthink.map_latitude";
    private static String EXTRA_LONGITUDE = "com.lorsatix.mthink.map_longitude";
    private static String EXTRA_ADDRESS = "com.lorsatix.mthink.map_address";

    /**
     * Launcher modes. Only MODE_PICK is tested explicitly; any other value takes the show path.
     */
    private static int MODE_PICK = 0;
    private static int MODE_SHOW = 1;

    /**
     * Fallback camera target. Pick mode always starts here, and show mode uses it per coordinate
     * when that extra is missing.
     */
    private static final LatLng DEFAULT_LOCATION = new LatLng(37.517180, 127.041268);
    private static final LatLngBounds BOUNDS_SIDNEY_OBSERVATORY = new LatLngBounds(new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));

    private View layoutTitle = null;
    private TextView titleText = null;
    private Button titleLeftButton = null;
    private Button titleRightButton = null;

    private View placePointLayout = null;
    private TextView addressText = null;
    private TextView addressTitleText = null;
    private ProgressBar addressProgress = null;

    private EditText placeInput = null;
    private Button deleteInputButton = null;
    private UiListView placeListView = null;
    private PlaceResultAdapter placeAdapter = null;

    /**
     * In pick mode these follow the camera centre; in show mode they hold the coordinates to mark.
     * LocationTask reads them when it runs, not when it is created, and the send step rejects a
     * value of exactly 0.0.
     */
    private double latitude;
    private double longitude;

    private LayoutInflater layoutInflater = null;
    private GoogleMap googleMap = null;
    private Geocoder geocoder = null;
    /**
     * Passed to every BackgroundTask created in this activity, and cancelAll is called on it in
     * onDestroy.
     */
    private BackgroundTask.FeedListener taskCallback = new BackgroundTask.FeedListener();
    /**
     * The most recently started LocationTask. Only its result is shown.
     */
    private LocationTask locationTask = null;
    /**
     * Set when the search field is touched, so hideKeyboard only calls ViewUtils when the keyboard
     * may be up.
     */
    private boolean inputFocused = false;
    /**
     * The last text seen by the search watcher, used to skip a repeated search for the same text.
     */
    private String lastSearch = "";
    /**
     * Starts at 15 and is updated on each camera change, so moving to a chosen place keeps the
     * zoom the user last set.
     */
    private float zoomLevel = 15.0f;

    /**
     * Opens the map in pick mode for a result. The caller reads EXTRA_PLACE from the returned
     * Intent under requestCode.
     */
    public static void startPicker(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_LAUNCHER, MODE_PICK);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    /**
     * Opens the map in show mode with a marker at the given point, with address as the marker
     * title. No result is expected, so startActivity is used.
     */
    public static void startWithLocation(Activity activity, double latitude, double longitude, String address) {
        Intent intent = new Intent(activity, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_LAUNCHER, MODE_SHOW);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        intent.putExtra(EXTRA_ADDRESS, address);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    /**
     * Closes the screen; used both by back handling and after a place has been sent. Hiding the
     * keyboard first keeps it from staying up over the previous screen, and the slide-down
     * animation mirrors the slide-up used when opening.
     */
    @Override
    public void onPreload() {
        hideKeyboard();
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    /**
     * While the search list is open, back only closes it and restores the close icon on the title
     * button. Otherwise the activity is finished.
     */
    @Override
    public void onBackPressed() {
        if (isListVisible()) {
            titleLeftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
            resetSearch();
        } else {
            onPreload();
        }
    }

    /**
     * Wires the title bar and address box, which both use the shared clickListener, then branches
     * on the launcher mode. Progress starts visible and the address text starts empty, so the box
     * cannot be sent until the first LocationTask result arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivitySetup.apply(this);
        layoutInflater = getLayoutInflater();
        SettingsStore2.getInstance(this);
        com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        layoutTitle = ViewFinder.find(this, R.id.layout_title);
        layoutTitle.setVisibility(View.VISIBLE);
        ViewFinder.find(layoutTitle, R.id.title_background);

        titleText = (TextView) ViewFinder.find(layoutTitle, R.id.title_title_text);
        titleLeftButton = (Button) ViewFinder.find(layoutTitle, R.id.title_left_button);
        titleRightButton = (Button) ViewFinder.find(layoutTitle, R.id.title_right_button);
        // The right title button is made invisible rather than gone, so it keeps its slot in the
        // title layout.
        titleRightButton.setVisibility(View.INVISIBLE);

        titleLeftButton.setOnClickListener(clickListener);
        titleLeftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
        titleText.setText(R.string.map_title);

        placePointLayout = ViewFinder.find(this, R.id.place_point);
        addressText = (TextView) ViewFinder.find(this, R.id.place_point_text);
        addressTitleText = (TextView) ViewFinder.find(this, R.id.place_point_title_text);
        addressProgress = (ProgressBar) ViewFinder.find(this, R.id.place_point_progress);
        ViewFinder.find(this, R.id.place_point_box).setOnClickListener(clickListener);
        addressProgress.setVisibility(View.VISIBLE);
        placePointLayout.setClickable(true);
        addressText.setText("");
        addressTitleText.setText("");

        geocoder = new Geocoder(this, Locale.getDefault());

        Intent intent = getIntent();
        // Show mode needs latitude and longitude set before showMarker, because its map callback
        // reads those fields.
        int launcher = intent.getIntExtra(EXTRA_LAUNCHER, MODE_SHOW);
        if (launcher == MODE_PICK) {
            setupMap();
        } else {
            latitude = intent.getDoubleExtra(EXTRA_LATITUDE, DEFAULT_LOCATION.latitude);
            longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, DEFAULT_LOCATION.longitude);
            showMarker(intent.getStringExtra(EXTRA_ADDRESS));
        }
    }

    /**
     * Cancelling through taskCallback stops pending geocoding tasks from updating views after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        taskCallback.cancelAll();
    }

    @Override
    public int getInvalidId() {
        return 90;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.map_activity;
    }

    /**
     * Removes the country name from an address line. replaceAll treats countryName as a regular
     * expression, and the result is trimmed. For example, "12 Main St Korea" with "Korea" gives
     * "12 Main St". A null country name returns the line unchanged.
     */
    private String stripText(String countryName, String input) {
        if (countryName != null) {
            return input.replaceAll(countryName, "").trim();
        }
        return input;
    }

    /**
     * Joins the address lines into one display string with the country name removed. When the
     * country code equals Locale.US's code ("US") and a country name exists, "USA" is stripped
     * instead. If no text remains, the original country name is returned. If
     * getMaxAddressLineIndex is -1, the loop is skipped and only the country name is returned.
     */
    private String formatAddress(Address address) {
        String countryName = address.getCountryName();
        String usCountry = Locale.US.getCountry();
        if (countryName != null && usCountry.equals(address.getCountryCode())) {
            countryName = "USA";
        }

        StringBuffer buffer = new StringBuffer();
        int maxLineIndex = address.getMaxAddressLineIndex();

        for (int lineIndex = 0; lineIndex <= maxLineIndex; ++lineIndex) {
            if (lineIndex == 0) {
                buffer.append(this.stripText(countryName, address.getAddressLine(lineIndex)));
            } else if (buffer.length() > 0) {
                String line = this.stripText(countryName, address.getAddressLine(lineIndex));
                if (!TextUtils.isEmpty(line)) {
                    buffer.append(", ");
                    buffer.append(line);
                }
            } else {
                buffer.append(this.stripText(countryName, address.getAddressLine(lineIndex)));
            }
        }

        if (buffer.length() == 0) {
            return address.getCountryName();
        }

        return buffer.toString();
    }

    /**
     * Sets up pick mode: the map with a camera listener, the location permission, the search
     * field, and the result list with its adapter. The map part runs later in onMapReady, while
     * the view wiring below runs at once.
     */
    private void setupMap() {
        final MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                MapActivity.this.googleMap = googleMap;
                // 1 is GoogleMap.MAP_TYPE_NORMAL.
                googleMap.setMapType(1);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapActivity.DEFAULT_LOCATION, zoomLevel));
                // Each camera move stores the new centre and zoom and starts a new LocationTask,
                // replacing locationTask. Older tasks still run, but their results are dropped in
                // onPostExecute. Without a Geocoder, progress stays as it is and the address stays
                // empty, so sending stays blocked.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        zoomLevel = cameraPosition.zoom;
                        latitude = cameraPosition.target.latitude;
                        longitude = cameraPosition.target.longitude;
                        if (Geocoder.isPresent()) {
                            addressProgress.setVisibility(View.VISIBLE);
                            addressText.setText("");
                            addressTitleText.setText("");
                            locationTask = new LocationTask(taskCallback);
                            locationTask.execute(new Void[0]);
                        }
                    }
                });
                // From API 23, location is a runtime permission, so the my-location layer is only
                // enabled once the Permissions library reports it granted. Below that, permissions
                // are granted at install and the layer is enabled directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    String[] permissionArr = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                    Permissions.Options options = new Permissions.Options();
                    options.setSettingsText(MapActivity.this.getResources().getString(R.string.settings_title));
                    options.sendDontAskAgainToSettings(false);
                    Permissions.check(MapActivity.this, permissionArr, null, options, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            MapActivity.this.googleMap.setMyLocationEnabled(true);
                        }
                    });
                } else {
                    MapActivity.this.googleMap.setMyLocationEnabled(true);
                }
                // Runs inside onMapReady, when the fragment's view exists.
                adjustMapMargin(mapFragment);
            }
        });
        // The adapter keeps its own items list. It starts null, so the list shows zero rows until
        // a search result is published.
        placeAdapter = new PlaceResultAdapter(this, R.layout.item_list_map_result);
        placeInput = (EditText) ViewFinder.find(this, R.id.edit_place_input);
        deleteInputButton = (Button) ViewFinder.find(this, R.id.btn_delete_input);
        deleteInputButton.setOnClickListener(clickListener);
        placeListView = (UiListView) ViewFinder.find(this, R.id.list_place_view);
        placeListView.setAdapter(placeAdapter);
        placeListView.setVisibility(View.GONE);
        placeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any non-idle scroll state (idle is 0) hides the keyboard so more results are
                // visible.
                if (scrollState != 0) {
                    MapActivity.this.hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        placeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                TTTalkContent.SearchPlace place = (TTTalkContent.SearchPlace) parent.getItemAtPosition(position);
                if (place != null) {
                    // Fetches the details of the chosen place. Failure and cancel are ignored, so
                    // the map simply stays where it is.
                    UrlBuilder.getPlaceDetail(MapActivity.this, 0, place.placeId, new RequestCallback() {
                        @Override
                        public void onFailure(int requestId, int code, ErrorResponse errorResponse) {

                        }

                        @Override
                        public void onCancel(int id, String failMessage) {

                        }

                        @Override
                        public BaseResponse parseResponse(int statusCode, String method, String content) {
                            return BaseResponse.parseAs(PlaceDetailResponse.class, content);
                        }

                        @Override
                        public void onSuccess(int id, String method, BaseResponse response) {
                            try {
                                final PlaceDetailResponse detail = (PlaceDetailResponse) response;
                                // A latitude or longitude of exactly 0.0 is treated as missing,
                                // and nothing further happens for that place.
                                if (detail.latitude != 0.0D && detail.longitude != 0.0D) {
                                    new BackgroundTask<Void, Void, List<Address>>(taskCallback) {
                                        @Override
                                        protected List<Address> doInBackground(Void... params) {
                                            try {
                                                return geocoder.getFromLocation(detail.latitude, detail.longitude, 1);
                                            } catch (Exception e) {
                                                return null;
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(List<Address> fromLocation) {
                                            try {
                                                if (fromLocation == null) {
                                                    return;
                                                }
                                                if (!fromLocation.isEmpty()) {
                                                    Address address = fromLocation.get(0);
                                                    String addressLine = formatAddress(address);
                                                    if (Logger.enabled) {
                                                        Logger.debug("MapActivity", "DetailTask - [localityName=" + addressLine + "] address=" + address.toString());
                                                    }

                                                    // Moves the camera only after reverse geocoding
                                                    // returns at least one address. The move also fires
                                                    // the camera-change listener, which starts a new
                                                    // LocationTask for the same centre.
                                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(detail.latitude, detail.longitude), zoomLevel));
                                                    addressText.setText(addressLine);
                                                    addressTitleText.setText(R.string.map_send_locaion);
                                                }

                                                addressProgress.setVisibility(View.GONE);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }.execute(new Void[0]);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    // Closes the search list right after the request is sent, without waiting for
                    // the details response.
                    if (isListVisible()) {
                        titleLeftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
                        resetSearch();
                    }
                }
            }
        });
        placeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    String search = editable.toString();
                    // Searches start at two characters. lastSearch is updated for every text, even
                    // shorter ones, so typing "ab", deleting to "a" and retyping "ab" sends the
                    // search again.
                    if (search.length() >= 2) {
                        if (Logger.enabled) {
                            Logger.debug("MapActivity", "afterTextChanged - search=" + search + ", old=" + lastSearch);
                        }

                        if (!search.equals(lastSearch)) {
                            placeAdapter.getFilter().filter(search);
                        }
                    }

                    lastSearch = search;
                } catch (Exception e) {
                    Logger.error("MapActivity", "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
                }
            }
        });
        placeInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Showing the list and switching the title button to a back icon marks search
                // mode, which back and the title button then undo. Returning false lets the
                // EditText still handle the touch for focus and cursor placement.
                inputFocused = true;
                if (placeListView.getVisibility() != View.VISIBLE) {
                    placeListView.setVisibility(View.VISIBLE);
                }

                titleLeftButton.setBackgroundResource(R.drawable.btn_title_back_selector);
                return false;
            }
        });
    }

    /**
     * Sets up show mode: one marker at the stored latitude and longitude, titled with the given
     * address, with its info window opened at once. The address box and search field are hidden.
     */
    private void showMarker(final String place) {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                MapActivity.this.googleMap = map;
                map.setMapType(1);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
                map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(place)).showInfoWindow();
                if (Build.VERSION.SDK_INT >= 23) {
                    String[] permissionArr = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                    Permissions.Options options = new Permissions.Options();
                    options.setSettingsText(MapActivity.this.getResources().getString(R.string.settings_title));
                    options.sendDontAskAgainToSettings(false);
                    Permissions.check(MapActivity.this, permissionArr, null, options, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            MapActivity.this.googleMap.setMyLocationEnabled(true);
                        }
                    });
                } else {
                    googleMap.setMyLocationEnabled(true);
                }
            }
        });
        View pointLayout = ViewFinder.find(this, R.id.place_point_layout);
        View inputLayout = ViewFinder.find(this, R.id.edit_input_layout);
        pointLayout.setVisibility(View.GONE);
        inputLayout.setVisibility(View.GONE);
        // These views are looked up so that isListVisible has a view to check when back is
        // pressed. The list is kept gone, so back always finishes. placeAdapter stays null in this
        // mode, and resetSearch is never reached because the list is never visible.
        placeInput = (EditText) ViewFinder.find(this, R.id.edit_place_input);
        placeListView = (UiListView) ViewFinder.find(this, R.id.list_place_view);
        placeListView.setVisibility(View.GONE);
    }

    /**
     * Always clears inputFocused, so a later call does nothing until the field is touched again.
     */
    private void hideKeyboard() {
        if (inputFocused) {
            ViewUtils.hideKeyboard(this, placeInput);
        }

        inputFocused = false;
    }

    private boolean isListVisible() {
        return placeListView.getVisibility() == View.VISIBLE;
    }

    /**
     * Leaves search mode. Clearing the text runs the text watcher with an empty string, which
     * resets lastSearch without searching. Nulling items makes getCount return 0, so the list
     * holds no rows.
     */
    private void resetSearch() {
        placeInput.setText("");
        hideKeyboard();
        placeListView.setVisibility(View.GONE);
        placeAdapter.items = null;
        placeAdapter.notifyDataSetChanged();
    }

    // Moves the map view below the title bar.
    private void adjustMapMargin(MapFragment mapFragment) {
        // Layout params are rebuilt with the parent's own width and height, so only the 65 dp top
        // margin changes.
        View mapParent = (View) mapFragment.getView().findViewById(1).getParent();
        int width = mapParent.getLayoutParams().width;
        int height = mapParent.getLayoutParams().height;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.setMargins(0, DensityUtils.dpToPx(65.0F), 0, 0);
        mapParent.setLayoutParams(params);
    }

    /**
     * Shared handler for the title button, the address box and the delete-input button. It is
     * assigned at field initialisation, so it exists before onCreate registers it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            // Same behaviour as onBackPressed.
            if (id == R.id.title_left_button) {
                if (isListVisible()) {
                    titleLeftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
                    resetSearch();
                } else {
                    onPreload();
                }
            } else if (id == R.id.place_point_box) {
                // While an address is still being resolved, progress is visible and the tap is
                // ignored.
                if (addressProgress.getVisibility() == View.VISIBLE) {
                    Logger.warn("MapActivity", "mOnClickListener.onClick - loading...");
                    return;
                }
                final String addressString = addressText.getText().toString();
                // An empty address, or a coordinate of exactly 0.0, counts as no usable position.
                if (TextUtils.isEmpty(addressString) || latitude == 0.0 || longitude == 0.0) {
                    Logger.warn("MapActivity", "mOnClickListener.onClick - address empty or latiude or longitude zero");
                    return;
                }

                // The marker is added first, and the snapshot waits 200 ms via postDelayed so the
                // marker can be drawn before the map is captured.
                googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
                placeListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {
                                // If saving the bitmap returns null, nothing is returned and the
                                // screen stays open.
                                FileLoader.FileImage image = FileLoader.saveBitmap(bitmap);
                                if (image != null) {
                                    TTTalkContent.FeedAttachPlace attachPlace = new TTTalkContent.FeedAttachPlace();
                                    attachPlace.localPath = image.filePath;
                                    attachPlace.fileName = image.fileName;
                                    attachPlace.fileSize = image.fileSize;
                                    attachPlace.height = image.height;
                                    attachPlace.width = image.width;
                                    attachPlace.address = addressString.trim();
                                    attachPlace.latitude = latitude;
                                    attachPlace.longitude = longitude;
                                    // The launching Intent is reused as the result, with
                                    // EXTRA_PLACE added. -1 is RESULT_OK.
                                    Intent intent = getIntent();
                                    intent.putExtra(EXTRA_PLACE, attachPlace);
                                    setResult(-1, intent);
                                    onPreload();
                                }
                            }
                        });
                    }
                }, 200L);
            } else if (id == R.id.btn_delete_input) {
                // Clearing the text makes the text watcher reset lastSearch to "". The list stays
                // as it is.
                placeInput.setText("");
            }
        }
    };

    /**
     * Reverse-geocodes the current camera centre on a background thread and shows the formatted
     * address. Only the task stored in locationTask may update the views.
     */
    private class LocationTask extends BackgroundTask<Void, Void, String> {
        public LocationTask(FeedListener listener) {
            super(listener);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Reads the shared latitude and longitude when it runs, so it uses the newest
                // centre even if the camera moved after the task started.
                List<Address> fromLocation = geocoder.getFromLocation(latitude, longitude, 1);
                if (!fromLocation.isEmpty()) {
                    Address address = fromLocation.get(0);
                    String addressLine = formatAddress(address);
                    if (Logger.enabled) {
                        Logger.debug("MapActivity", "LocationTask.onCameraChange - [localityName=" + addressLine + "] address=" + address.toString());
                    }

                    return addressLine;
                }
            } catch (Exception e) {
                Logger.warn("MapActivity", "LocationTask - Exception" + e);
            }

            // null means no address or a geocoder error. onPostExecute then sets empty text, and
            // the send step refuses an empty address.
            return null;
        }

        @Override
        protected void onPostExecute(String addressLine) {
            // A result from a task superseded by a later camera move is dropped.
            if (locationTask != this) {
                return;
            }
            // Hides progress even when addressLine is null, so the user sees that loading ended.
            addressProgress.setVisibility(View.GONE);
            addressText.setText(addressLine);
            addressTitleText.setText(R.string.map_send_locaion);
        }
    }

    /**
     * List adapter for place search results. It ignores ArrayAdapter's own storage and serves rows
     * from items, which the filter sets.
     */
    private class PlaceResultAdapter extends ArrayAdapter<TTTalkContent.SearchPlace> {
        /**
         * Replaced as a whole by publishResults and set to null by resetSearch. getItem and
         * getView read it directly.
         */
        private ArrayList<TTTalkContent.SearchPlace> items = null;

        public PlaceResultAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public TTTalkContent.SearchPlace getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public int getCount() {
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created on every call, so each search has its own filter.
            return new Filter() {
                // Results arrive asynchronously and are published from the request callback.
                @Override
                protected FilterResults performFiltering(final CharSequence constraint) {
                    // The returned results have count 0, so the framework's publishResults call
                    // for them only invalidates the list. The real rows come later, when the
                    // request's onSuccess calls publishResults again with the places.
                    FilterResults results = new FilterResults();
                    if (constraint != null) {
                        String search = constraint.toString();
                        UrlBuilder.searchPlaces(MapActivity.this, 0, search, new RequestCallback() {
                            @Override
                            public void onFailure(int requestId, int code, ErrorResponse errorResponse) {

                            }

                            @Override
                            public void onCancel(int id, String failMessage) {

                            }

                            @Override
                            public BaseResponse parseResponse(int statusCode, String method, String content) {
                                return BaseResponse.parseAs(PlaceSearchResponse.class, content);
                            }

                            @Override
                            public void onSuccess(int id, String method, BaseResponse response) {
                                PlaceSearchResponse searchResponse = (PlaceSearchResponse) response;
                                FilterResults searchResults = new FilterResults();
                                searchResults.count = searchResponse.places.size();
                                searchResults.values = searchResponse.places;
                                publishResults(constraint, searchResults);
                            }
                        });
                    }

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A response with no places also invalidates the list, and the previous items
                    // are kept.
                    if (results != null && results.count > 0) {
                        items = (ArrayList) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }

                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled through the holder in the view's tag, so rows are only inflated
            // when no convertView is given.
            TTTalkContent.SearchPlace place = this.items.get(position);
            PlaceViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_list_map_result, null);
                holder = new PlaceViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PlaceViewHolder) convertView.getTag();
            }

            holder.place = place;
            holder.establishText.setText(place.establish);
            holder.locationText.setText(place.location);
            // Picks a rounded background by position. A single row uses the single-item shape;
            // with 3 rows, positions 0, 1 and 2 get top, middle and bottom.
            if (this.getCount() == 1) {
                holder.itemView.setBackgroundResource(R.drawable.bg_list_item_single);
            } else {
                int lastPosition = this.getCount() - 1;
                if (position == 0) {
                    holder.itemView.setBackgroundResource(R.drawable.item_list_selector_top);
                } else if (position == lastPosition) {
                    holder.itemView.setBackgroundResource(R.drawable.item_list_selector_bottom);
                } else {
                    holder.itemView.setBackgroundResource(R.drawable.item_list_selector_middle);
                }
            }

            return convertView;
        }
    }

    /**
     * Row holder kept in the row view's tag. It extends RecyclerView.ViewHolder only to store
     * itemView, whose background getView sets. place records the entry the row currently shows.
     */
    private static class PlaceViewHolder extends RecyclerView.ViewHolder {
        public TextView establishText = null;
        public TextView locationText = null;
        public TTTalkContent.SearchPlace place = null;

        public PlaceViewHolder(View itemView) {
            super(itemView);
            this.establishText = (TextView) ViewFinder.find(itemView, R.id.establish_text);
            this.locationText = (TextView) ViewFinder.find(itemView, R.id.location_text);
        }
    }
}
