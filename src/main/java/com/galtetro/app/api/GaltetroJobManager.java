package com.galtetro.app.api;

import android.content.Context;

import com.path.android.jobqueue.JobManager;

/**
 * @class GaltetroJobManager
 * The one {@link JobManager} of the process: every job of the app is queued here.
 */
public class GaltetroJobManager extends JobManager {

    private static GaltetroJobManager sInstance;

    private GaltetroJobManager(Context context) {
        super(context);
    }

    public static synchronized GaltetroJobManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GaltetroJobManager(context.getApplicationContext());
        }
        return sInstance;
    }
}
