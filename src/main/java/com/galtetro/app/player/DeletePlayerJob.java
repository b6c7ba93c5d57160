/*
 * Job that deletes every AudioQueue row for one audio id, notifies content observers of the
 * AudioQueue URI, and then launches the orphan-audio cleanup job.
 */
package com.galtetro.app.player;

import android.content.Context;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Delete;
import com.galtetro.app.job.DeleteOrphanAudiosJob;
import com.galtetro.app.job.JobImpl;
import com.galtetro.app.model.AudioQueue;

public class DeletePlayerJob extends JobImpl {
    public static final int PRIORITY = 1;

    private long mAudioId;
    private Context mContext;

    public DeletePlayerJob(Context context, long audioId) {
        super(PRIORITY);
        this.mAudioId = audioId;
        this.mContext = context;
    }

    @Override
    public void onRun() throws Throwable {
        deleteData(mAudioId);
        // Launched only after the queue rows for the audio have been deleted.
        DeleteOrphanAudiosJob.launchJob(mContext);
    }

    private void deleteData(long mAudioId) {
        new Delete().from(AudioQueue.class).where("audio=?", mAudioId).execute();
        // Without a context the rows are still deleted, but observers are not told.
        if (mContext != null) {
            mContext.getContentResolver().notifyChange(ContentProvider.createUri(AudioQueue.class, null), null);
        }
    }
}
