// Stand-in for Flurry's FlurryAgent (not served), written from its caller FlurrySessionManager:
// the static calls it makes are written to android.util.Log instead of being sent to Flurry.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void addOrigin(String originName, String originVersion) {
        Log.i(TAG, "Origin " + originName + " " + originVersion);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "Session started for " + context.getClass().getSimpleName() + " with key " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "Session ended for " + context.getClass().getSimpleName());
    }
}
