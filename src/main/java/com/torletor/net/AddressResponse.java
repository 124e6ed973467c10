/*
 * Plain holder for two addresses and the distance, path and ETA between them. It is filled only
 * through setters and computes nothing itself.
 */
package com.torletor.net;

import com.torletor.utility.DistancePathETA;
import com.torletor.utility.TwistAddress;

public class AddressResponse {
    /**
     * The two address slots and the path result are independent, and any of them may stay null
     * when a caller sets only some.
     */
    private TwistAddress twistAddress1;
    private DistancePathETA distancePathETA;
    private TwistAddress twistAddress2;

    public AddressResponse() {
    }

    public TwistAddress getTwistAddress1() {
        return twistAddress1;
    }

    public void setTwistAddress1(TwistAddress twistAddress1) {
        this.twistAddress1 = twistAddress1;
    }

    public TwistAddress getTwistAddress2() {
        return twistAddress2;
    }

    public void setTwistAddress2(TwistAddress twistAddress2) {
        this.twistAddress2 = twistAddress2;
    }

    public DistancePathETA getDistancePathETA() {
        return distancePathETA;
    }

    public void setDistancePathETA(DistancePathETA distancePathETA) {
        this.distancePathETA = distancePathETA;
    }
}
