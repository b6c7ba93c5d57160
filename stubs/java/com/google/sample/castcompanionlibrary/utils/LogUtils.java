// Stand-in for the Cast Companion Library's LogUtils (not served), written from its caller
// (AudioMediaRouteControllerDialog): log tags with the library's "ccl_" prefix, logging to android.util.Log.
package com.google.sample.castcompanionlibrary.utils;

import android.util.Log;

public class LogUtils {
    private static final String LOG_PREFIX = "ccl_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    /** Tags are cut to the 23 characters android.util.Log accepts. */
    public static String makeLogTag(Class<?> cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
