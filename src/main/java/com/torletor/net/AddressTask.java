/*
 * Resolves coordinates into readable addresses with the platform Geocoder and, if asked, fetches
 * the distance, path and ETA between two points through MapUtils. It extends BaseTask but
 * overrides call(), so no Volley request is queued; the work runs on whichever thread invokes
 * call() and blocks there while geocoding. Input is either TwistAddress objects, which are filled
 * in place, or a pair of LatLng values used only for the path lookup. When finished the task posts
 * itself on the shared bus, and subscribers read the results through its getters.
 */
package com.torletor.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.torletor.utility.BusProvider;
import com.torletor.utility.DistancePathETA;
import com.torletor.utility.MapUtils;
import com.torletor.utility.TwistAddress;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class AddressTask extends BaseTask {

    private static final String TAG = "AddressTask";
    private Context context;
    private TwistAddress twistAddress1, twistAddress2;
    private LatLng latLng1, latLng2;
    private DistancePathETA distancePathETA;
    private boolean fetchPath;
    private boolean isCancelled;

    /**
     * Geocodes a single address only; fetchPath stays false, so no path lookup runs.
     */
    public AddressTask(Context context, TwistAddress twistAddress1) {
        // The url and params are null because call() is overridden and never builds a request from
        // them.
        super(Request.Method.POST, null, true, null);
        this.twistAddress1 = twistAddress1;
        this.context = context;
    }

    public AddressTask(Context context, TwistAddress twistAddress1, TwistAddress twistAddress2, boolean fetchPath) {
        super(Request.Method.POST, null, true, null);
        this.twistAddress1 = twistAddress1;
        this.twistAddress2 = twistAddress2;
        this.context = context;
        this.fetchPath = fetchPath;
    }

    /**
     * With LatLng input nothing is geocoded. The pair is used only when fetchPath is true;
     * otherwise call() just posts the task with a null path result.
     */
    public AddressTask(Context context, LatLng latLng1, LatLng latLng2, boolean fetchPath) {
        super(Request.Method.POST, null, true, null);
        this.latLng1 = latLng1;
        this.latLng2 = latLng2;
        this.context = context;
        this.fetchPath = fetchPath;
    }

    @Override
    public Void call() throws Exception {
        // The flag is read once, here. A task cancelled before call() posts nothing, while one
        // cancelled during the work still finishes and posts.
        if (!isCancelled) {
            // An address that already has text is kept, so a TwistAddress geocoded earlier costs
            // no second lookup.
            if (twistAddress1 != null && twistAddress1.getAddress() == null) {
                getAddress(twistAddress1, context);
            }
            if (twistAddress2 != null && twistAddress2.getAddress() == null) {
                getAddress(twistAddress2, context);
            }
            // Each constructor sets only one kind of pair, either two TwistAddress objects or two
            // LatLng values, so at most one of these two path branches can run.
            if (fetchPath && twistAddress1 != null && twistAddress2 != null) {
                distancePathETA = MapUtils.getMapPathDistanceEta(twistAddress1.getLatLng(), twistAddress2.getLatLng(), null);
                Log.d(TAG, "distancePathETA " + distancePathETA);
            }
            if (fetchPath && latLng1 != null && latLng2 != null) {
                distancePathETA = MapUtils.getMapPathDistanceEta(latLng1, latLng2, null);
                Log.d(TAG, "distancePathETA " + distancePathETA);
            }

            // Runs locally, so the result is delivered directly instead of through Volley
            onResponse(null);

        }
        return null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(JSONObject response) {
        // Posts the task itself rather than a separate response object, so subscribers match on
        // AddressTask and read the addresses and distancePathETA from it.
        BusProvider.getInstance().post(this);
    }

    /**
     * Builds a new TwistAddress from a Location and returns null if the Geocoder throws or finds
     * nothing. Being static synchronized, both getAddress overloads share the class lock and run
     * one at a time across all threads.
     */
    public synchronized static TwistAddress getAddress(Location location, Context context) {
        Geocoder geoCoder = new Geocoder(context);
        List<Address> addresses = null;
        TwistAddress address = null;
        try {
            // Asks for at most one result. An IOException, e.g. with no network, or an
            // IllegalArgumentException for a latitude outside -90..90 or a longitude outside
            // -180..180 is printed and leaves addresses null.
            addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            Log.d(TAG, "addresses " + addresses + "  " + Geocoder.isPresent());
        } catch (IOException e1) {
            System.out.println("exception In geocoding " + e1.getMessage());

        } catch (IllegalArgumentException e2) {
            System.out.println("exception In geocoding " + e2.getMessage());

        }
        if (addresses != null && addresses.size() > 0) {
            Address addressObj = addresses.get(0);
            if (addressObj != null) {
                address = new TwistAddress();
                StringBuilder addressString = new StringBuilder();
                address.setCity(addressObj.getLocality());
                address.setArea(addressObj.getSubLocality());
                // Joins every address line with a comma, so lines "12 Main St" and "Springfield"
                // give "12 Main St, Springfield". If the Address has no lines,
                // getMaxAddressLineIndex is -1 and the loop is skipped.
                for (int i = 0; i <= addressObj.getMaxAddressLineIndex(); i++) {
                    addressString.append(i > 0 ? ", " : "").append(addressObj.getAddressLine(i));
                }
                address.setAddress(addressString.toString());
            }

        }
        return address;
    }

    /**
     * Fills the given TwistAddress in place instead of returning a new one. On failure it is left
     * unchanged, so its address stays null and a later call() will try again.
     */
    public synchronized static void getAddress(TwistAddress twistAddress, Context context) {
        Geocoder geoCoder = new Geocoder(context);
        List<Address> addresses = null;

        try {
            addresses = geoCoder.getFromLocation(twistAddress.getLatitude(), twistAddress.getLongitude(), 1);

        } catch (IOException e1) {
            System.out.println("exception In geocoding " + e1.getMessage());

        } catch (IllegalArgumentException e2) {
            System.out.println("exception In geocoding " + e2.getMessage());

        }
        if (addresses != null && addresses.size() > 0) {
            Address addressObj = addresses.get(0);
            if (addressObj != null) {
                StringBuilder addressString = new StringBuilder();
                // City and area come from locality and sub-locality, which the Geocoder may leave
                // null.
                twistAddress.setCity(addressObj.getLocality());
                twistAddress.setArea(addressObj.getSubLocality());

                for (int i = 0; i <= addressObj.getMaxAddressLineIndex(); i++) {
                    addressString.append(i > 0 ? ", " : "").append(addressObj.getAddressLine(i));
                }
                twistAddress.setAddress(addressString.toString());
            }

        }

    }

    /**
     * Meant to be read by bus subscribers after the task has posted itself; before that, the
     * address text may still be null.
     */
    public TwistAddress getTwistAddress1() {
        return twistAddress1;
    }


    public TwistAddress getTwistAddress2() {
        return twistAddress2;
    }

    public DistancePathETA getDistancePathETA() {
        return distancePathETA;
    }

    public boolean isFetchPath() {
        return fetchPath;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Has an effect only if set before call() runs.
     */
    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }
}
