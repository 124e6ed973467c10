// Stand-in for the Google Play services class BitmapDescriptor that the app's code runs against.
package com.google.android.gms.maps.model;

/** An icon for a marker; the stand-in map draws none. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
