/*
 * Reports whether every named permission is granted to the app, returning false at the first one
 * that is not; an empty array gives true.
 */
package com.dalmeria.a.a;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {
    /**
     * True when every permission is granted.
     */
    public static boolean checkPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
