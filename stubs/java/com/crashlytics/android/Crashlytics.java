// Stand-in for Crashlytics (not served), written from the app's callers: the kit handed to Fabric.with,
// and logException, which writes the exception to android.util.Log instead of a crash report.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }
}
