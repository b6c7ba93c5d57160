/*
 * Deletes either every stored download or those of one audio. For each matching AudioDownload it
 * removes the DownloadManager entry, the local file and the row, then resets the linked audio to
 * an online state. The constructor picks the mode: the boolean form sets mDeleteAll, the audio
 * form sets mAudio. Each audio is reloaded from the database when possible before its progress,
 * status and download time are cleared and it is saved, followed by a table refresh and a sticky
 * DownloadChangedEvent.
 */
package com.galtetro.app.downloader.jobs;

import android.app.DownloadManager;
import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.downloader.DownloadChangedEvent;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.Priority;
import com.galtetro.app.util.GaltetroUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

/**
 * Job para borrar una o todas las descargas
 *
 */
public class DeleteDownloadJob extends Job {

    public static final int PRIORITY = 1;
    private Context mContext;
    private Audio mAudio;
    private boolean mDeleteAll;

    public DeleteDownloadJob(Context context, boolean deleteAll) {
        super(new Params(Priority.HIGH));
        mContext = context;
        mDeleteAll = deleteAll;
    }

    public DeleteDownloadJob(Context context, Audio audio) {
        super(new Params(Priority.HIGH));
        mContext = context;
        mAudio = audio;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        List<AudioDownload> downloads;
        if (mDeleteAll) {
            downloads = new Select().from(AudioDownload.class).execute();
        } else {
            downloads = new Select().from(AudioDownload.class).where("audio=?", mAudio.getId()).execute();
        }

        for (AudioDownload download : downloads) {
            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.remove(download.getQueueid());
            if (download.getFile() != null) {
                File file = new File(download.getFile());
                if (file.exists()) {
                    file.delete();
                }
            }
            download.delete();
            // mAudio is reused per row. Rows without an audio are skipped only after their entry,
            // file and row are already gone.
            mAudio = download.getAudio();
            if (mAudio == null) {
                continue;
            }
            // Reloading means the latest stored fields are the ones saved. If the load returns
            // null, the row's own copy is used.
            Audio attachedAudio = Audio.load(Audio.class, mAudio.getId());
            if(attachedAudio!=null){
                mAudio = attachedAudio;
            }

            mAudio.setProgress(0);
            mAudio.setStatus(Audio.Status.ONLINE);
            mAudio.setDownloadAt(0L);
            // A local file path is replaced by the link so the audio streams again; a value
            // already containing "http" is kept.
            if (mAudio.getLink() != null && (mAudio.getFile() == null || !mAudio.getFile().contains("http"))) {
                mAudio.setFile(mAudio.getLink());
            }
            mAudio.save();
            GaltetroUtils.notifyAudiableTables(mContext);

            DownloadChangedEvent event = new DownloadChangedEvent(mAudio, Audio.Status.ONLINE);
            // The event is posted sticky so subscribers that register later still receive the last
            // state.
            EventBus.getDefault().postSticky(event);
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

}
