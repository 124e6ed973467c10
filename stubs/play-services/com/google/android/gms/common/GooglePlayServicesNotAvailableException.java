// Stand-in for the Google Play services class GooglePlayServicesNotAvailableException that the app's code runs against.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
