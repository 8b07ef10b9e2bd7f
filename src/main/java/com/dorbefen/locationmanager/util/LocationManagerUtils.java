/*
 * Keeps the application-wide context for later use and tells whether the app's package is
 * debuggable from the FLAG_DEBUGGABLE bit of its flags.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class LocationManagerUtils {

    private static Context applicationContext;

    public static void initializeContext(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isPackageDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
