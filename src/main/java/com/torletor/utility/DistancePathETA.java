package com.torletor.utility;

import com.google.android.gms.maps.model.PolylineOptions;

/**
 * A route from the directions service: its distance and duration texts (e.g. "5.4 km", "11 mins")
 * and the line of its points.
 */
public class DistancePathETA {
    private String distance;
    private String duration;
    private PolylineOptions polylineOptions;

    public DistancePathETA(String distance, String duration, PolylineOptions polylineOptions) {
        this.distance = distance;
        this.duration = duration;
        this.polylineOptions = polylineOptions;
    }

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public PolylineOptions getPolylineOptions() {
        return polylineOptions;
    }

    @Override
    public String toString() {
        return "distance " + distance + " duration " + duration + " points "
                + polylineOptions.getPoints().size();
    }
}
