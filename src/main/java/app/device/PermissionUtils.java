/*
 * Checks Android runtime permissions for an activity and can request the missing ones. Both public
 * checks rely on filterMissingPermissions, which keeps the permissions that hasPermission reports
 * as not granted. ensurePermissions either only reports the check or asks the system for the
 * missing permissions alone. The request's outcome arrives later through the activity's
 * permission-result callback, carrying the given request code.
 */
package app.device;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Utility for checking and requesting Android runtime permissions.
 */
public abstract class PermissionUtils {

    public static final boolean ensurePermissions(Activity context, String[] permissions, int requestCode, boolean requestIfMissing) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permissions, "permissions");

        // Without requesting, this only reports whether every permission is already granted.
        if (!requestIfMissing) {
            return hasAllPermissions(context, permissions);
        }

        String[] missing = filterMissingPermissions(context, permissions);
        if (!(missing.length == 0)) {
            ActivityCompat.requestPermissions(context, missing, requestCode);
            // false means a request is now pending, not that it was denied. For example, asking
            // for camera and location with only location granted requests camera alone.
            return false;
        }
        return true;
    }

    private static final String[] filterMissingPermissions(Activity activity, String[] permissions) {
        // Copies the missing entries, in input order, into a String array. An empty input gives an
        // empty array, which counts as all granted.
        Collection result = new ArrayList(permissions.length);
        
        ArrayList missing = new ArrayList();
        for (String perm : permissions) {
            if (!hasPermission(activity, perm)) {
                missing.add(perm);
            }
        }
        
        Iterator it = missing.iterator();
        while (it.hasNext()) {
            result.add((String) it.next());
        }
        
        String[] arr = new String[0];
        return (String[]) result.toArray(arr);
    }

    public static final boolean hasPermission(Activity context, String permission) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permission, "permission");
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static final boolean hasAllPermissions(Activity context, String[] permissions) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(permissions, "permissions");

        String[] missing = filterMissingPermissions(context, permissions);
        return missing.length == 0;
    }
}
