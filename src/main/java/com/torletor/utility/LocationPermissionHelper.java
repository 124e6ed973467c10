package com.torletor.utility;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

public class LocationPermissionHelper extends Fragment {

    public static final String TAG = "LocationPermissionHelpe";
    // Request code for location permission request.
    private static final int REQUEST_LOCATION_PERMISSIONS = 10;

    // Permission check states
    private static boolean sLocationPermissionDenied = false;

    /*
     * Callback interface for a BaseActivity that needs to be notified when location permission is granted.
     *
     */
    public interface LocationCallback {
        void onLocationPermissionGranted();

        void onLocationPermissionDenied();
    }

    private LocationCallback mCallback;

    public static LocationPermissionHelper newInstance() {
        return new LocationPermissionHelper();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this helper fragment across configuration changes such as orientation changes.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof LocationCallback)) {
            throw new IllegalArgumentException(
                    "activity must extend BaseActivity and implement LocationPermissionHelper.LocationCallback");
        }
        mCallback = (LocationCallback) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Whenever we're fully in the foreground, verify that we still have permission. The user can
        // revoke this permission at any time via Settings.
        checkLocationPermissions(getActivity(), mCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallback = null;
    }

    /**
     * Checks if the LOCATION permission has been granted.  If it has, then it calls through to the
     * LocationCallback directly.  If it has not been granted, then it delegates to the system to
     * handle the permission request with REQUEST_LOCATION_PERMISSIONS.
     *
     * @param context  The {@link Activity} used to check if permissions are granted.
     * @param callback A callback to notify upon permissions being granted or denied.
     */
    public void checkLocationPermissions(Activity context, LocationCallback callback) {
        Log.d(TAG, "checkLocationPermissions");
        mCallback = callback;
        // Check if the location permission has been granted.
        if (PermissionUtil.hasSelfPermission(context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION})) {
            mCallback.onLocationPermissionGranted();
        } else if (!sLocationPermissionDenied) {
            // The permission has not been granted, request it from the user.
            String[] perm = {android.Manifest.permission.ACCESS_FINE_LOCATION };
            requestPermissions(perm, REQUEST_LOCATION_PERMISSIONS);
        }
    }

    /**
     * Set the permission status that indicates whether a permission has been denied by the user.
     *
     * @param isDenied desired permission status
     */
    public void setLocationPermissionDenied(boolean isDenied) {
        sLocationPermissionDenied = isDenied;
    }

    /**
     * @return the current permission status (whether or not permission has previously been denied).
     */
    public static boolean isLocationPermissionDenied() {
        return sLocationPermissionDenied;
    }

    /**
     * Handles permission check result.
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSIONS) {
            // Request for location permission.
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // All required permissions have been granted, perform location action.
                mCallback.onLocationPermissionGranted();
            } else {
                Log.i("BaseActivity", "LOCATION permission was NOT granted.");
                mCallback.onLocationPermissionDenied();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
