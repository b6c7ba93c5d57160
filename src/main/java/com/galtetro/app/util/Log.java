/*
 * Wraps android.util.Log so every message goes out under one fixed tag. Info and debug messages
 * are written only after initialize(true), while error and warning messages ignore the debug flag.
 * Most methods drop a null message without logging anything.
 */
package com.galtetro.app.util;

public class Log {

    private static final String LOG_TAG = "Galtetro Lite";
    /**
     * Stays false until initialize is called, so info and debug output is suppressed by default.
     */
    private static boolean sDebug;

    public static void initialize(boolean debug) {
        sDebug = debug;
    }

    public static void i(String msg) {
        if (sDebug && msg != null)
            android.util.Log.i(LOG_TAG, msg);
    }

    public static void i(String msg, Exception e) {
        if (sDebug && msg != null)
            android.util.Log.i(LOG_TAG, msg, e);
    }

    public static void e(String msg) {
        if (msg != null)
            android.util.Log.e(LOG_TAG, msg);
    }

    public static void e(String msg, Exception e) {
        if (msg != null)
            android.util.Log.e(LOG_TAG, msg, e);
    }

    public static void w(String msg) {
        if (msg != null)
            android.util.Log.w(LOG_TAG, msg);
    }

    public static void w(String msg, Exception e) {
        // Unlike its siblings, this overload has no null check on the message before handing it to
        // android.util.Log.
        android.util.Log.w(LOG_TAG, msg, e);
    }

    public static void d(String msg) {
        if (sDebug && msg != null)
            android.util.Log.d(LOG_TAG, msg);
    }

    public static void d(String msg, Exception e) {
        if (sDebug && msg != null)
            android.util.Log.d(LOG_TAG, msg, e);
    }
}
