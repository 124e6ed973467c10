/*
 * Static helpers for runtime permission checks that report every permission as granted below API
 * 23, where permissions are granted at install time.
 */
package com.torletor.utility;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Utility class for checking Android Marshmallow or newer permissions
 */
public abstract class PermissionUtil {

    /**
     * An empty array passes. Any single non-granted entry fails, so {GRANTED, DENIED} returns
     * false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Below API 23 the loop is skipped and true is returned; an empty array also returns true.
     */
    public static boolean hasSelfPermission(Activity activity, String[] permissions) {
        if (isMNC()) {
            for(String permission : permissions) {
                if (!(activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasSelfPermission(Activity activity, String permission) {
        if (!isMNC() || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;
        return false;
    }

    public static boolean isMNC() {
        return Build.VERSION.SDK_INT >= 23;
    }

}
