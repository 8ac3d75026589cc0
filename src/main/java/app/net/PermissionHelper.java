/*
 * Filters a permission request down to what is not yet granted before asking the system. It then
 * logs the system's per-permission answers when the activity forwards them. Nothing is stored
 * between the request and the result.
 */
package app.net;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests. The answer reaches the activity's onRequestPermissionsResult, which
 * hands it to onRequestPermissionsResult here.
 */
public class PermissionHelper {
    private static final String TAG = "PermissionHelper";

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // Wraps the single permission in an array, so it gets the same filtering as a group.
        requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Asks only for the permissions not held yet; when all are held nothing is asked and no
     * result follows.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Collects the permissions still missing, in the order given. For example, asking for
        // camera and storage with camera already granted requests storage alone.
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing, the system is never called, so onRequestPermissionsResult never
        // runs for this request code.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        }
    }

    /**
     * Logs what the user granted or denied; the screens go on either way and check again when
     * they next ask.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // The loop stops at the shorter of the two arrays, so arrays of unequal length are never
        // indexed past their end. An empty result logs nothing.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            Logger2.log(TAG, "request " + requestCode + ": " + permissions[i] + (granted ? " granted" : " denied"));
        }
    }
}
