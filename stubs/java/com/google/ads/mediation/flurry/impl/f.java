// Stand-in for class f of the Flurry AdMob mediation adapter (not served), written from its caller
// FlurrySessionManager: the activity lifecycle callbacks that end an activity's Flurry session when it stops.
package com.google.ads.mediation.flurry.impl;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.reflect.Method;

class f implements Application.ActivityLifecycleCallbacks {
    private final FlurrySessionManager manager;

    f(FlurrySessionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // With these callbacks registered, FlurrySessionManager ends sessions only on a forced call;
        // its endSession(Context, boolean) is private, so it is reached by reflection.
        try {
            Method endSession = FlurrySessionManager.class.getDeclaredMethod("endSession", android.content.Context.class, boolean.class);
            endSession.setAccessible(true);
            endSession.invoke(manager, activity, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
