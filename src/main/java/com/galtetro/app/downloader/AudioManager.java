/*
 * Routes a tap on an audio to a start, cancel or delete action chosen by its status, and starts a
 * download only when the preferred download folder has room for it. Downloads are handed to
 * DownloadService. On the one platform level where parallel downloads are disallowed, the audio is
 * queued instead while another download is being prepared or running, and enqueuePendingDownload
 * later starts queued audios one at a time. Cancels and deletes become jobs on the shared job
 * manager. One static executor polls progress every second; startProgressTimer creates it only
 * when absent, and stopProgressTimer shuts it down once no AudioDownload row has a nonzero queue
 * id.
 */
package com.galtetro.app.downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.downloader.jobs.CancelDownloadJob;
import com.galtetro.app.downloader.jobs.DeleteDownloadJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.EnoughStorageEvent;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Esta clase contiene los métodos estáticos necesarios para controlar las descargas de audios
 */

public class AudioManager {

    /**
     * Shared by startProgressTimer and stopProgressTimer; null means no progress polling is
     * scheduled.
     */
    private static ScheduledThreadPoolExecutor mExecutor;

    public static void performClick(Context context, Audio audio) {

        // ERROR and ONLINE run the same space check and start; DOWNLOADING cancels and DOWNLOADED
        // deletes. Any other status falls through with no action, since there is no default case.
        switch (audio.getStatus()) {
            case ERROR:
                long availableBytes = GaltetroUtils.remainingLocalStorage(new UserPreferences(context).getDownloadFolder());
                // A negative free-space value lets the download go ahead. Otherwise free bytes
                // must strictly exceed the file size, so 5,000,000 free bytes for a 5,000,000-byte
                // file is rejected.
                if (availableBytes < 0 || availableBytes > audio.getFilesize()) {
                    Toast.makeText(context, context.getString(R.string.init_download), Toast.LENGTH_SHORT).show();
                    enqueueDownload(context, audio);
                }else {
                    // On rejection the storage event is posted for listeners, and the condition is
                    // sent to Crashlytics as a non-fatal exception; nothing is queued or started.
                    EventBus.getDefault().post(EnoughStorageEvent.NOT_ENOUGH_STORAGE);
                    Exception e = new Exception("No hay suficiente espacio para descargar el audio");
                    Crashlytics.logException(e);
                }
                break;
            case ONLINE:
                long remainingLocalStorage = GaltetroUtils.remainingLocalStorage(new UserPreferences(context).getDownloadFolder());
                if (remainingLocalStorage < 0 || remainingLocalStorage > audio.getFilesize()) {
                    Toast.makeText(context, context.getString(R.string.init_download), Toast.LENGTH_SHORT).show();
                    enqueueDownload(context, audio);
                }else {
                    EventBus.getDefault().post(EnoughStorageEvent.NOT_ENOUGH_STORAGE);
                    Exception e = new Exception("No hay suficiente espacio para descargar el audio");
                    Crashlytics.logException(e);
                }
                break;
            case DOWNLOADING:
                cancelDownload(context, audio);
                break;
            case DOWNLOADED:
                deleteDownload(context, audio);
                break;
        }
    }

    /**
     * Begin a new download
     * @param context
     * @param audio
     */
    public static void enqueueDownload(Context context, Audio audio) {

        // This event is posted before the branch below, so listeners see DOWNLOADING even when the
        // audio is only queued.
        DownloadChangedEvent downloadEvent = new DownloadChangedEvent(audio, Audio.Status.DOWNLOADING);
        EventBus.getDefault().post(downloadEvent);

        // Serialising applies only when isParallelDownloadsAllowed is false. The audio is then
        // queued if the service flag is set or DownloadManager reports a running download.
        // Otherwise the service is started and the progress timer is ensured.
        if (!isParallelDownloadsAllowed() && (DownloadService.isProcessingAction() || isAudioDownloading(context))) {
            audio.queueAudio(context);
        } else {
            DownloadService.enqueueDownload(context, audio, false);
            startProgressTimer(context);
        }
    }

    /**
     * Does nothing when parallel downloads are allowed. Otherwise it clears the service flag and
     * starts only the first queued audio, which goes back through enqueueDownload.
     */
    public static void enqueuePendingDownload(Context context) {

        if (!isParallelDownloadsAllowed()) {
            DownloadService.setProcessingAction(false);
            List<Audio> pendingAudios = Audio.getQueuedAudios();
            if (pendingAudios != null && pendingAudios.size() > 0) {
                enqueueDownload(context, pendingAudios.get(0));
            }
        }
    }

    /**
     * Cancel a download
     * @param context
     * @param audio
     */
    public static void cancelDownload(Context context, Audio audio) {
        CancelDownloadJob job = new CancelDownloadJob(context, audio);
        GaltetroJobManager.getInstance(context).addJob(job);
    }

    public static void cancelAllDownloads(Context context) {
        // Each audio whose stored status is DOWNLOADING gets its own CancelDownloadJob.
        List<Audio> downloadingAudio = new Select().from(Audio.class).where("status=?", Audio.Status.DOWNLOADING).execute();

        for(Audio audio : downloadingAudio) {
            cancelDownload(context, audio);
        }
    }

    /**
     * Delete a downloaded file
     * @param context
     * @param audio
     */
    public static void deleteDownload(Context context, Audio audio) {
        DeleteDownloadJob job = new DeleteDownloadJob(context, audio);
        GaltetroJobManager.getInstance(context).addJob(job);
    }

    public static void deleteAllDownload(Context context) {
        // A single job is built from the boolean flag rather than from a specific audio.
        DeleteDownloadJob job = new DeleteDownloadJob(context, true);
        GaltetroJobManager.getInstance(context).addJob(job);
    }

    public static void startProgressTimer(Context context) {

        // The null check makes repeated calls harmless. Only the first call after a stop creates
        // the one-thread executor, which runs DownloadProgressRunnable at once and then every 1000
        // ms.
        if (mExecutor == null) {
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.scheduleAtFixedRate(new DownloadProgressRunnable(context), 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    public static void stopProgressTimer() {
        // Polling continues while any AudioDownload has a nonzero queue id. shutdownNow interrupts
        // a running poll, and nulling the field lets startProgressTimer build a new executor.
        List<AudioDownload> audioDownloads = new Select().from(AudioDownload.class).where("queueid != ?", 0).execute();
        if (audioDownloads.size() == 0 && mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    /**
     * Returns true as soon as any stored queue id is RUNNING; pending or paused entries do not
     * count. Returns false when no ids are stored or the query yields no rows.
     */
    public static boolean isAudioDownloading(Context context) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long[] qIds = AudioDownload.getAllQueueId();
        if (qIds != null && qIds.length > 0) {
            Cursor c = manager.query(new DownloadManager.Query().setFilterById(qIds));
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_RUNNING) {
                        c.close();
                        return true;
                    }
                }
                c.close();
            }else if (c != null) {
                c.close();
            }
        }
        return false;
    }

    public static boolean isParallelDownloadsAllowed() {
        // Only API level JELLY_BEAN (16) disallows parallel downloads; older and newer levels
        // allow them.
        return Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN;
    }

}
