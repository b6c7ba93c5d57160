// Replacement for ActiveAndroid's Application base class (library not served by any registry), written from the
// app's GaltetroApplication: opens the database on creation and closes it on termination.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }
}
