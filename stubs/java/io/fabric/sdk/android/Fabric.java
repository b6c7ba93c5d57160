// Stand-in for io.fabric.sdk.android.Fabric (not served), written from the app's caller (MainActivity):
// with(context, kits) sets up the one process-wide instance; the kits need no start-up here.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric sInstance;

    private Fabric() {
    }

    /** The first call sets Fabric up; later calls return the same instance, as in the SDK. */
    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            Log.i(TAG, "Initialized for " + context.getPackageName() + " with " + kits.length + " kit(s)");
        }
        return sInstance;
    }
}
