// Stand-in for Nammu (the real library is not served from Maven Central): runtime permission
// checks and requests through the support library, with one pending callback at a time.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class Nammu {

    // Fits in 16 bits, as FragmentActivity requires.
    private static final int REQUEST_CODE = 4211;

    private static Context context;
    private static PermissionCallback pendingCallback;

    private Nammu() {
    }

    public static void init(Context context) {
        // Permissions are per app, so the application context gives the same answer without
        // keeping an activity alive.
        Context app = context.getApplicationContext();
        Nammu.context = app != null ? app : context;
    }

    /**
     * init must run first; until then context is null.
     */
    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForPermission(Activity activity, String[] permissions,
            PermissionCallback callback) {
        // A second request made before the first is answered replaces this callback, so the first
        // is never called.
        pendingCallback = callback;
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) return;
        // Forgotten before the call, so the callback may ask again.
        PermissionCallback callback = pendingCallback;
        pendingCallback = null;
        // An empty result, as when the request is cancelled, counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) callback.permissionGranted();
        else callback.permissionRefused();
    }
}
