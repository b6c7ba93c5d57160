// Replacement for ActiveAndroid's entry point (library not served by any registry), written from the app's callers:
// initialisation from the manifest meta-data, the database and its transactions, and the cache of loaded rows.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

public final class ActiveAndroid {

    private static final String TAG = "ActiveAndroid";
    private static final String DEFAULT_DB_NAME = "Application.db";
    private static final int DEFAULT_DB_VERSION = 1;

    private ActiveAndroid() {
    }

    /**
     * Opens the database named by the meta-data AA_DB_NAME / AA_DB_VERSION of the application (defaults otherwise)
     * and creates the tables of the comma separated Model classes in AA_MODELS, if given. Later calls do nothing
     * until {@link #dispose()}.
     */
    public static synchronized void initialize(Context context) {
        if (Cache.isInitialized()) return;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Bundle metaData = null;
        try {
            metaData = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No application info, using the default database", e);
        }
        if (metaData == null) metaData = new Bundle();
        Object name = metaData.get("AA_DB_NAME");
        Object version = metaData.get("AA_DB_VERSION");
        Cache.initialize(appContext, name != null ? name.toString() : DEFAULT_DB_NAME,
                version != null ? Integer.parseInt(version.toString().trim()) : DEFAULT_DB_VERSION);

        Object models = metaData.get("AA_MODELS");
        if (models != null) {
            for (String className : models.toString().split(",")) {
                className = className.trim();
                if (className.isEmpty()) continue;
                try {
                    Cache.getTableInfo(Class.forName(className).asSubclass(Model.class));
                } catch (ClassNotFoundException | ClassCastException e) {
                    Log.e(TAG, "AA_MODELS: " + className + " is not a Model class", e);
                }
            }
        }
    }

    public static synchronized void dispose() {
        if (Cache.isInitialized()) Cache.dispose();
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }

    /** Forgets the loaded rows, so the next loads read them from the database again. */
    public static void clearCache() {
        Cache.clearEntities();
    }
}
