/*
 * Wraps the permission check and request behind one eagerly created shared instance. hasPermission
 * compares ContextCompat's result to PERMISSION_GRANTED, and requestPermission asks the fragment
 * for one permission at a time.
 */
package lime.taxi.key.lib.ngui.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Runtime permission checks and requests. The answer to a request comes to the fragment's
 * onRequestPermissionsResult with the given request code.
 */
public final class RuntimePermissionUtils {
    private static final RuntimePermissionUtils instance = new RuntimePermissionUtils();

    public static RuntimePermissionUtils getInstance() {
        return instance;
    }

    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Fragment fragment, String permission, int requestCode) {
        // The single permission is sent as a one-element array.
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }
}
