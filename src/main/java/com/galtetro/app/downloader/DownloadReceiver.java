/*
 * Handles DownloadManager broadcasts. On completion it clears the service's processing flag and
 * finds the Audio tied to the finished queue id through AudioDownload. It then reads
 * DownloadManager's final status and local file name and passes them to a StoreDownloadJob, unless
 * the audio is already DOWNLOADED. Finally it asks AudioManager to stop the progress timer, which
 * happens only when no active queue ids remain. A notification click opens MainActivity with a
 * flag asking it to show downloads.
 */
package com.galtetro.app.downloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.activeandroid.ActiveAndroid;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.model.Audio;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // Clearing the flag first lets AudioManager start a new download even if the lookups
            // below find nothing.
            DownloadService.setProcessingAction(false);
            // The id defaults to 0 when the extra is absent.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            String selectAudio = "SELECT audio FROM AudioDownload WHERE queueid = ?";
            // The nested select maps queue id to audio id in one query. If no Audio matches,
            // moveToFirst fails and control goes straight to stopping the timer.
            Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT * FROM Audio WHERE _id = (" + selectAudio + ")", new String[]{String.valueOf(downloadId)});
            if (cursor != null) {
                try{
                    if (cursor.moveToFirst()) {
                        Audio audio = new Audio(cursor);
                        Log.e("DOWNLOAD: Descarga completada " + audio.getTitle() + audio.getStatus().name());

                        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);

                        String filename = null;

                        Cursor c = manager.query(query);
                        if (c != null) {
                            try {
                                if (c.moveToFirst()) {
                                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    int status = c.getInt(columnIndex);

                                    try {
                                        // The file is opened and closed at once. A missing file,
                                        // an I/O error or a null pointer is only printed and does
                                        // not change what follows.
                                        manager.openDownloadedFile(downloadId).close();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }catch (NullPointerException ee) {
                                        ee.printStackTrace();
                                    }

                                    // The DownloadManager status read above is passed along with
                                    // the file name, whatever that status is.
                                    if (audio.getStatus() != Audio.Status.DOWNLOADED) {
                                        // Below ICE_CREAM_SANDWICH the file name is not read and
                                        // null is passed to the job.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                            filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                                        StoreDownloadJob job = new StoreDownloadJob(context, audio, filename, status);
                                        GaltetroJobManager.getInstance(context).addJob(job);
                                    } else {
                                        // Ya estaba descargado: no se detiene el temporizador de progreso
                                        return;
                                    }
                                }
                            } finally {
                                if (c != null) {
                                    c.close();
                                }
                            }
                        }

                    }
                }finally {
                    if (cursor != null){
                        cursor.close();
                    }
                }
            }

            // Reached for every completion except the already-DOWNLOADED case, including when no
            // audio matched the id.
            AudioManager.stopProgressTimer();

        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent newIntent = new Intent(context, MainActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This call replaces the flags from the line above, so the intent carries NEW_TASK and
            // CLEAR_TOP. NEW_TASK is needed to start an activity from a receiver's context.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.putExtra("show_download", true);
            context.startActivity(newIntent);
        }

    }

}
