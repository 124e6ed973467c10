// Stand-in for the Google Play services class LatLngBounds that the app's code runs against.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    /** Collects the points the app includes; the app builds no bounds from them. */
    public static final class Builder {
        private final java.util.List<LatLng> points = new java.util.ArrayList<>();

        public Builder include(LatLng point) {
            points.add(point);
            return this;
        }
    }
}
