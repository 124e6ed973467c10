// Stand-in for the Google Play services class SupportMapFragment that the app's code runs against.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Its view is a plain FrameLayout standing for the map: a one-finger drag on it pans the camera
 * of its one GoogleMap while scroll gestures are enabled, and a tap clicks the marker under it. The map starts at the options' camera.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMapOptions options;
    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap googleMap = getMap();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext()) {
            private float lastX;
            private float lastY;
            private float downX;
            private float downY;
            private boolean moved;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // A finger that goes down and up without moving taps the map.
                float slop = 8 * getResources().getDisplayMetrics().density;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    moved = false;
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getPointerCount() > 1 || Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    moved = true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
                    getMap().tap(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f,
                            getResources().getDisplayMetrics().density);
                }
                // The finger that stays after a second one lifts carries the drag on.
                int pointer = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        && event.getActionIndex() == 0 ? 1 : 0;
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                        && getMap().getUiSettings().isScrollGesturesEnabled()) {
                    getMap().pan(event.getX() - lastX, event.getY() - lastY,
                            getResources().getDisplayMetrics().density);
                }
                lastX = event.getX(pointer);
                lastY = event.getY(pointer);
                return true;
            }
        };
    }

    private GoogleMap getMap() {
        if (map == null) {
            CameraPosition camera = options != null && options.camera != null
                    ? options.camera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
            map = new GoogleMap(camera);
        }
        return map;
    }
}
