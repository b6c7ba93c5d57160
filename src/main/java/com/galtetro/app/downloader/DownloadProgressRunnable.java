/*
 * Polls progress for audios marked DOWNLOADING. It reads their queue ids from AudioDownload, asks
 * DownloadManager for those entries, and writes a rounded percentage into the AudioDownload and
 * its Audio. Stored progress in either record only moves forward. After each handled entry it
 * notifies table observers through GaltetroUtils and posts a DOWNLOADING event so listeners can
 * refresh. AudioManager runs it every second on a single thread.
 */
package com.galtetro.app.downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class DownloadProgressRunnable implements Runnable {

    private Context mContext;

    public DownloadProgressRunnable(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The subquery limits polling to AudioDownload rows whose Audio is in DOWNLOADING status.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT * FROM AudioDownload where audio IN (SELECT _id FROM Audio WHERE status=?)",
                new String[]{String.valueOf(Audio.Status.DOWNLOADING.name())});
        DownloadManager.Query query = null;

        HashMap<Long, Long> ids = new HashMap<>();
        if (cursor != null) {
            try {
                // The array is sized from the row count so every queue id fits. With no rows,
                // query stays null and DownloadManager is not asked at all.
                long qIds[] = new long[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    long queueId = cursor.getLong(cursor.getColumnIndex("queueid"));
                    long audioId = cursor.getLong(cursor.getColumnIndex("audio"));
                    ids.put(queueId, audioId);
                    qIds[i] = queueId;
                    i++;
                }
                if (qIds.length > 0) {
                    query = new DownloadManager.Query();
                    query.setFilterById(qIds);
                }
            } finally {
                cursor.close();
            }
        }

        if (query != null) {
            cursor = manager.query(query);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        long _id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Failed entries match none of these cases and are skipped. A successful
                        // entry is handled like a running one, so its final percentage is stored.
                        switch (status) {
                            case DownloadManager.STATUS_RUNNING:
                            case DownloadManager.STATUS_PENDING:
                            case DownloadManager.STATUS_PAUSED:
                            case DownloadManager.STATUS_SUCCESSFUL:
                                int progress = 0;
                                // A total of -1 means the size is not known yet, and progress
                                // stays 0. For 2,500,000 of 10,000,000 bytes the result is
                                // round(25.0) = 25.
                                if (totalBytes > -1) {
                                    progress = Math.round((float) downloadedBytes / totalBytes * 100);
                                }

                                // The row is looked up again by DownloadManager's own id column,
                                // not through the ids map built above.
                                AudioDownload audioDownload = new Select().from(AudioDownload.class).where("queueid =?", new String[] {String.valueOf(_id)}).executeSingle();

                                if (audioDownload != null) {
                                    // A lower reading, such as one below DownloadService's random
                                    // 1–2 head start, leaves the stored value unchanged, but the
                                    // row is saved either way.
                                    if (progress >= audioDownload.getProgress()) {
                                        audioDownload.setProgress(progress);
                                    }
                                    audioDownload.save();
                                    if (audioDownload.getAudio() != null) {
                                        if (progress >= audioDownload.getAudio().getProgress()) {
                                            audioDownload.getAudio().setProgress(progress);
                                        }
                                        audioDownload.getAudio().save();
                                    }
                                }

                                // Observers are notified even when no AudioDownload matches the
                                // id; the event is posted only when one does.
                                GaltetroUtils.notifyAudiableTables(mContext);
                                if (audioDownload != null) {
                                    DownloadChangedEvent downloadEvent = new DownloadChangedEvent(audioDownload.getAudio(), Audio.Status.DOWNLOADING);
                                    EventBus.getDefault().post(downloadEvent);
                                }
                                break;
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (cursor != null)
                cursor.close();
        }
    }
}
