// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK, which needs Google Play
// services, so a real map never becomes ready here). It keeps the markers, the camera position,
// the map type, the info-window adapter and the listeners, and works out the visible region from
// the camera and the size of the map's view with the Web Mercator projection. Nothing is drawn.
// A test finds markers with getMarkers() and clicks them with clickMarker / clickInfoWindow.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * No thread is checked here; the Maps SDK throws IllegalStateException when a map is used off the
 * main thread.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** Width of the whole world in dp at zoom 0. */
    private static final double TILE_DP = 256.0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private boolean idlePending;
    private Marker infoWindowMarker;

    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void remove(Marker marker) {
            markers.remove(marker);
            if (infoWindowMarker == marker) infoWindowMarker = null;
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker)) return;
            infoWindowMarker = marker;
            // The adapter renders the window's view; the stand-in asks for it but draws nothing.
            if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
                infoWindowAdapter.getInfoContents(marker);
            }
        }
    };

    GoogleMap(View view) {
        this.view = view;
    }

    void setView(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(owner, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera at once; the camera-idle listener hears of it on the main looper. */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            camera = frame(update.bounds, update.width, update.height, update.padding);
        } else {
            float zoom = Float.isNaN(update.zoom) ? camera.zoom : clampZoom(update.zoom);
            camera = new CameraPosition(update.target, zoom);
        }
        if (idlePending) return;
        idlePending = true;
        mainHandler.post(() -> {
            idlePending = false;
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public Projection getProjection() {
        int w = view != null ? view.getWidth() : 0;
        int h = view != null ? view.getHeight() : 0;
        if (w <= 0 || h <= 0) {
            DisplayMetrics dm = metrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        double world = worldPixels(camera.zoom);
        LatLng t = camera.target;
        double lngSpan = w / world * 360.0;
        double west, east;
        if (lngSpan >= 360.0) {
            west = -180.0;
            east = 179.999999;
        } else {
            west = t.longitude - lngSpan / 2;
            east = t.longitude + lngSpan / 2;
        }
        double y = mercatorY(t.latitude);
        double half = h / world / 2;
        LatLng sw = new LatLng(latitudeOf(Math.min(1.0, y + half)), west);
        LatLng ne = new LatLng(latitudeOf(Math.max(0.0, y - half)), east);
        return new Projection(new VisibleRegion(new LatLngBounds(sw, ne)));
    }

    // ---- test access: the markers on the map, and clicks on them as a user would make ----

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * A tap on a marker: the app's OnMarkerClickListener hears it; unless it returns true, the map
     * shows the marker's info window and centres the camera on it.
     */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker)) throw new IllegalArgumentException("marker is not on the map");
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        // The camera jumps to the marker at once here, where the Maps SDK animates it there.
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** A tap on the marker's info window, which must be shown: the app's OnInfoWindowClickListener hears it. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowMarker != marker) throw new IllegalStateException("the marker's info window is not shown");
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    // ---- projection ----

    private DisplayMetrics metrics() {
        return view != null ? view.getResources().getDisplayMetrics()
                : android.content.res.Resources.getSystem().getDisplayMetrics();
    }

    /** Width of the whole world in pixels at the given zoom. */
    private double worldPixels(float zoom) {
        return TILE_DP * metrics().density * Math.pow(2, zoom);
    }

    private CameraPosition frame(LatLngBounds b, int width, int height, int padding) {
        if (width <= 0 || height <= 0) throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int, int, int): View size is too small after padding is applied.");
        double west = b.southwest.longitude;
        double east = b.northeast.longitude;
        if (east < west) east += 360.0;
        double lngFraction = Math.max((east - west) / 360.0, 1e-9);
        double top = mercatorY(b.northeast.latitude);
        double bottom = mercatorY(b.southwest.latitude);
        double latFraction = Math.max(bottom - top, 1e-9);
        // Padding that leaves no room is taken as one pixel here, where the Maps SDK throws
        // IllegalStateException because the view is too small after padding is applied.
        double w = Math.max(1, width - 2 * padding);
        double h = Math.max(1, height - 2 * padding);
        double base = TILE_DP * metrics().density;
        double zoom = Math.min(log2(w / (base * lngFraction)), log2(h / (base * latFraction)));
        LatLng center = new LatLng(latitudeOf((top + bottom) / 2), (west + east) / 2);
        return new CameraPosition(center, clampZoom((float) zoom));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /** Web Mercator y in [0, 1], 0 at the top (north). */
    private static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
