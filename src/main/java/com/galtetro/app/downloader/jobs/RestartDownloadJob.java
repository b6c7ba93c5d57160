/*
 * Retries downloads. It removes the given AudioDownload entries from DownloadManager in one call
 * and deletes their partial files. It then enqueues each audio in mAudios again through
 * DownloadService and notifies observers of the Audio content URI. Removal uses only
 * mDownloadAudios and re-enqueueing uses only mAudios, so the two lists are handled independently.
 */
package com.galtetro.app.downloader.jobs;

import android.app.DownloadManager;
import android.content.Context;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;
import com.galtetro.app.downloader.DownloadService;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementación de un Job para reintentar una descarga
 *
 */
public class RestartDownloadJob extends Job {

    public static final int PRIORITY = 1;
    private Context mContext;
    private List<AudioDownload> mDownloadAudios;
    private List<Audio> mAudios;

    public RestartDownloadJob(Context context, List<Audio> audios, List<AudioDownload> downloadAudios) {
        super(new Params(PRIORITY));
        mContext = context;
        mDownloadAudios = downloadAudios;
        mAudios = audios;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        long[] downloadIds = new long[mDownloadAudios.size()];
        ArrayList<Long> ids = new ArrayList<>(mDownloadAudios.size());
        ArrayList<Long> downloadAudiosIds = new ArrayList<>(mDownloadAudios.size());

        int n = 0;
        for (AudioDownload downloadAudio : mDownloadAudios) {
            // Each entry's queue id goes into the array handed to a single remove call.
            downloadIds[n++] = downloadAudio.getQueueid();
            ids.add(downloadAudio.getAudio().getId());
            downloadAudiosIds.add(downloadAudio.getId());
            if (downloadAudio.getFile() != null) {
                File destFile = new File(downloadAudio.getFile());
                if (destFile.exists()) {
                    destFile.delete();
                }
            }
        }
        // The guard skips the remove call when there are no entries.
        if (downloadIds.length > 0)
            manager.remove(downloadIds);

        for (Audio audio : mAudios) {
            DownloadService.enqueueDownload(mContext, audio, false);
        }
        // Notifying the Audio table URI lets observers of Audio rows refresh after the re-enqueue.
        Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(Audio.class, null), null);
    }


    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
