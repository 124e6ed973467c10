// Stand-in for the Google Play services interface OnMapReadyCallback that the app's code runs against.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
