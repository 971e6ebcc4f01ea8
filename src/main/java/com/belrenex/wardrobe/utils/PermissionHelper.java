/*
 * Runtime permission flow in two steps. checkAndRequestPermissions requests only what is missing,
 * under a request code the caller chooses. The activity's onRequestPermissionsResult must then
 * pass the result to handlePermissionResult, which turns it into one granted or denied callback
 * carrying the same code.
 */
package com.belrenex.wardrobe.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);

        void onPermissionDenied(int requestCode);
    }

    /**
     * True when every permission is already granted; otherwise asks for the missing ones and returns false.
     */
    public static boolean checkAndRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Only ungranted permissions are requested. For example, with camera granted and storage
        // not, the dialog asks for storage only.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty permissions array also returns true without any request.
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Granted when every result is granted, else denied (an empty result is a cancelled request).
     */
    public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions,
                                              int[] grantResults, PermissionCallback callback) {
        // Starts true only for a non-empty result. One denial among several makes the whole
        // request denied, for example {0, -1} gives denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onPermissionGranted(requestCode);
        } else {
            callback.onPermissionDenied(requestCode);
        }
    }
}
