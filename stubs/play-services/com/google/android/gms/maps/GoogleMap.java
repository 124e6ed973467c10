// Stand-in for the Google Play services class GoogleMap that the app's code runs against.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws nothing: it keeps the markers, polylines, camera, info window and listeners the app gives
 * it. Camera updates apply at once (zoom kept within 2..21) and tell the camera-change listener;
 * a tap on a marker reaches the marker-click listener.
 */
public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings;
    private CameraPosition cameraPosition;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private View shownInfoWindow;

    GoogleMap(CameraPosition camera) {
        cameraPosition = camera;
        uiSettings = new UiSettings();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        shownInfoWindow = null;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveTo(update.change.apply(cameraPosition));
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** Stand-in accessor, not in the real API: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Stand-in accessor, not in the real API: the polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /**
     * Stand-in member, not in the real API; Marker.showInfoWindow calls it. As the real map does,
     * it asks the adapter for the window, then for its contents; the view it gets (null for the
     * default window) is the one getShownInfoWindow returns.
     */
    public void showInfoWindow(Marker marker) {
        shownInfoWindow = null;
        if (infoWindowAdapter != null) {
            shownInfoWindow = infoWindowAdapter.getInfoWindow(marker);
            if (shownInfoWindow == null) {
                shownInfoWindow = infoWindowAdapter.getInfoContents(marker);
            }
        }
    }

    /** Stand-in accessor, not in the real API: the adapter's view for the open info window. */
    public View getShownInfoWindow() {
        return shownInfoWindow;
    }

    /** Pans the camera by a finger's move of dx, dy pixels on a view of the given density. */
    void pan(float dx, float dy, float density) {
        double worldSize = 256 * density * Math.pow(2, cameraPosition.zoom);
        LatLng target = cameraPosition.target;
        double y = Math.max(0, Math.min(worldSize, project(target, worldSize)[1] - dy));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        double longitude = target.longitude - dx * 360 / worldSize;
        moveTo(CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), cameraPosition.zoom));
    }

    /**
     * A finger's tap dx, dy pixels from the view's centre: the newest marker within 24 dp of it
     * is clicked, and when the click listener does not take the click its info window opens.
     */
    void tap(float dx, float dy, float density) {
        double worldSize = 256 * density * Math.pow(2, cameraPosition.zoom);
        double[] centre = project(cameraPosition.target, worldSize);
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            double[] point = project(marker.getPosition(), worldSize);
            if (Math.hypot(point[0] - centre[0] - dx, point[1] - centre[1] - dy) <= 24 * density) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
    }

    /** Web Mercator pixel position of the point in a world of the given size. */
    private static double[] project(LatLng point, double worldSize) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return new double[]{worldSize * (point.longitude + 180) / 360,
                worldSize * (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI))};
    }

    private void moveTo(CameraPosition position) {
        cameraPosition = CameraPosition.fromLatLngZoom(position.target, Math.max(2, Math.min(21, position.zoom)));
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }
}
