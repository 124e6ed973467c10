// Stand-in for the Google Play services class Polyline that the app's code runs against.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a stand-in GoogleMap, holding the points of the options it was added with. */
public final class Polyline {
    private final List<LatLng> points;

    /** Stand-in constructor, used by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
