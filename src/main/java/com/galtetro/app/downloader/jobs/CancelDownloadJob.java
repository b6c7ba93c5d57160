/*
 * Cancels one audio's queued download and reverts the audio to ONLINE. onRun reads the audio's
 * AudioDownload row with a raw query and asks DownloadManager to remove its queue id. When an
 * entry was removed, it saves the linked audio as ONLINE, refreshes the audio tables, posts a
 * DownloadChangedEvent and starts the next pending download. When nothing was removed or no row
 * exists, the given Audio itself is saved as ONLINE with the same event and refresh. A null audio
 * does nothing.
 */
package com.galtetro.app.downloader.jobs;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.downloader.DownloadChangedEvent;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.util.GaltetroUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

/**
 * Job para cancelar una descarga
 *
 */
public class CancelDownloadJob extends Job {

    /**
     * Job priority passed to Params in the constructor.
     */
    public static final int PRIORITY = 1;
    private Context mContext;
    private Audio mAudio;

    public CancelDownloadJob(Context context, Audio audio) {
        super(new Params(PRIORITY));
        mContext = context;
        mAudio = audio;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        boolean deletedSuccess = false;

        if (mAudio != null) {
            Cursor imageCursor = ActiveAndroid.getDatabase().rawQuery("SELECT * FROM AudioDownload WHERE audio =?", new String[]{String.valueOf(mAudio.getId())});
            if (imageCursor != null) {
                try {
                    if (imageCursor.moveToFirst()) {
                        AudioDownload audioDownload = new AudioDownload(imageCursor);
                        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                        // remove returns how many entries were removed. A count of 0 means
                        // DownloadManager did not know the queue id, which leads to the fallback
                        // further down.
                        int deleted = downloadManager.remove(audioDownload.getQueueid());
                        if (deleted > 0) {
                            if (audioDownload.getAudio() != null) {
                                audioDownload.getAudio().setStatus(Audio.Status.ONLINE);
                                audioDownload.getAudio().save();
                            }
                            GaltetroUtils.notifyAudiableTables(mContext);
                            DownloadChangedEvent event = new DownloadChangedEvent(mAudio, Audio.Status.ONLINE);
                            EventBus.getDefault().post(event);
                            deletedSuccess = true;
                            // The next pending download starts only after an actual removal.
                            AudioManager.enqueuePendingDownload(mContext);
                        }
                    }
                } finally {
                    // Closing in finally releases the cursor even when remove or building the
                    // model throws.
                    imageCursor.close();
                }
            }

            if (!deletedSuccess) {
                mAudio.setStatus(Audio.Status.ONLINE);
                mAudio.save();
                DownloadChangedEvent event = new DownloadChangedEvent(mAudio, Audio.Status.ONLINE);
                EventBus.getDefault().post(event);
                GaltetroUtils.notifyAudiableTables(mContext);
            }

        }


    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // A failed cancel is not retried by the job queue.
        return false;
    }

}
