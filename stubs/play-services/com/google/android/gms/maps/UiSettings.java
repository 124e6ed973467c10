// Stand-in for the Google Play services class UiSettings that the app's code runs against.
package com.google.android.gms.maps;

/** Keeps the settings; scroll gestures drive the stand-in map view's one-finger pan. */
public final class UiSettings {
    private boolean scrollGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
