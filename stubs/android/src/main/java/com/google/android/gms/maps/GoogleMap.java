/*
 * Stand-in for the Google Maps SDK's map, under the package name the app imports: no registry
 * serves the SDK and its tile servers can't be reached, so this is a plain map view. It keeps a
 * camera (centre and zoom), draws the Web Mercator tile grid in the map type's colour, the
 * markers with their titles and the device's last known location, pans when dragged, reports
 * camera moves and draws itself into a snapshot bitmap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * The SDK's GoogleMap is a final class obtained from a MapView or MapFragment and is not a View.
 * This one is a View that draws a plain grid instead of downloaded tiles.
 */
public class GoogleMap extends View {
    /** Background colours by map type: none, normal, satellite, terrain, hybrid. */
    private static final int[] TYPE_COLORS = {0xFFDDDDDD, 0xFFF2EFE9, 0xFF2E4A2E, 0xFFDCE8C8, 0xFF3B5440};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final ArrayList<Marker> markers = new ArrayList<>();
    private int mapType = 1;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;
    private LatLng myLocation;
    private float lastX;
    private float lastY;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public GoogleMap(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    /**
     * The SDK's moveCamera takes a CameraUpdate. Here it takes the CameraPosition that
     * CameraUpdateFactory returns and applies it at once.
     */
    public void moveCamera(CameraPosition update) {
        camera = update;
        invalidate();
        cameraMoved();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    /** Shows the device's last known location; needs a location permission, as the SDK does. */
    public void setMyLocationEnabled(boolean enabled) {
        // The SDK's my-location layer keeps following the device. This reads the first last-known
        // fix among enabled providers once and never updates it.
        myLocation = null;
        if (enabled) {
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    break;
                }
            }
        }
        invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** The listener hears of a move after the caller returns, as with the SDK. */
    private void cameraMoved() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null) {
                    cameraListener.onCameraChange(camera);
                }
            }
        });
    }

    private double worldSize() {
        return 256 * density * Math.pow(2, camera.zoom);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize();
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    /**
     * Only one-finger panning is handled. Pinch and double-tap zoom are absent, and tapping a
     * marker does nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            double world = worldSize();
            double x = worldX(camera.target.longitude) - (event.getX() - lastX);
            double y = Math.max(0, Math.min(world, worldY(camera.target.latitude) - (event.getY() - lastY)));
            double longitude = ((x / world * 360) % 360 + 360) % 360 - 180;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
            camera = new CameraPosition(new LatLng(latitude, longitude), camera.zoom);
            lastX = event.getX();
            lastY = event.getY();
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            cameraMoved();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawColor(TYPE_COLORS[mapType >= 0 && mapType < TYPE_COLORS.length ? mapType : 1]);
        double left = worldX(camera.target.longitude) - width / 2.0;
        double top = worldY(camera.target.latitude) - height / 2.0;

        float tile = 256 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(mapType == 1 || mapType == 3 ? 0xFFC8C2B4 : 0xFF7F9F7F);
        for (float x = (float) (-(left % tile)); x < width; x += tile) {
            canvas.drawLine(x, 0, x, height, paint);
        }
        for (float y = (float) (-(top % tile)); y < height; y += tile) {
            canvas.drawLine(0, y, width, y, paint);
        }

        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Marker marker : markers) {
            LatLng position = marker.options.getPosition();
            float x = (float) (worldX(position.longitude) - left);
            float y = (float) (worldY(position.latitude) - top);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFD93025);
            canvas.drawCircle(x, y, 8 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, 8 * density, paint);
            String title = marker.options.getTitle();
            if (marker.infoWindowShown && title != null) {
                float textWidth = paint.measureText(title);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x - textWidth / 2 - 6 * density, y - 40 * density, x + textWidth / 2 + 6 * density, y - 14 * density, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(title, x, y - 21 * density, paint);
            }
        }

        if (myLocation != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF1A73E8);
            canvas.drawCircle((float) (worldX(myLocation.longitude) - left), (float) (worldY(myLocation.latitude) - top), 6 * density, paint);
        }
    }
}
