// Stand-in for the Google Play services class GooglePlayServicesRepairableException that the app's code runs against.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
