/*
 * Reports whether the app, or a process it is serving through IPC, holds the contacts or call-log
 * read permission, using Context.checkCallingOrSelfPermission.
 */
package com.pingan.pavoipphone.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsUtil {

    public static boolean hasReadContactPermission(Context context){
        return checkPermission(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasReadCallLogPermission(Context context){
        return checkPermission(context, Manifest.permission.READ_CALL_LOG);
    }

    private static boolean checkPermission(Context context, String permission) {
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
}
