// Stand-in for the Google Play services class BitmapDescriptor that the app's code runs against.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Keeps what it was made from: a bitmap, or a drawable resource id (0 when made from a bitmap). */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** Stand-in accessor, not in the real API. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stand-in accessor, not in the real API. */
    public int getResourceId() {
        return resourceId;
    }
}
