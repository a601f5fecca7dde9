/*
 * Wraps the support library's self-permission check, handing callers the raw grant result for one
 * permission.
 */
package app.permission;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Checks a runtime permission. */
public class PermissionUtil {

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
