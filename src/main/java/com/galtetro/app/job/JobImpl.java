package com.galtetro.app.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

/**
 * @class JobImpl
 * Base of the app's local (non network) jobs: only {@link #onRun()} is left to the subclasses,
 *      and a job that throws is not run again.
 */
public abstract class JobImpl extends Job {

    public JobImpl(int priority) {
        super(new Params(priority));
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
