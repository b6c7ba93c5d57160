// Stand-in for ExoPlayer r1's Util (not served), written from the app's caller (GaltetroExoPlayer): the
// user agent in ExoPlayer's own form.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {
    private static final String LIBRARY_VERSION = "1.5.9";

    private Util() {
    }

    /** "applicationName/versionName (Linux;Android RELEASE) ExoPlayerLib/1.5.9" */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") "
                + "ExoPlayerLib/" + LIBRARY_VERSION;
    }
}
