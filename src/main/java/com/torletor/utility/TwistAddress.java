/*
 * A serializable holder for a map point and its address text, so it can travel in Intent extras or
 * a Bundle; the coordinates default to 0.0, and the three strings stay null until set. getLatLng
 * builds a new LatLng from the current fields on every call, so later setter calls do not change a
 * LatLng already returned.
 */
package com.torletor.utility;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A point on the map with the address the geocoder gave for it, if any.
 */
public class TwistAddress implements Serializable {
    private double latitude;
    private double longitude;
    private String address;
    private String city;
    private String area;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
