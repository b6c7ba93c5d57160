/*
 * Records the result of a DownloadManager download for one audio and passes it on to
 * StoreAudioDownloadedJob. onRun looks up the audio's AudioDownload row and uses the row's stored
 * path when no filename was given, then branches on the status code. On success it moves the file
 * into the user's download folder if needed, may rename it, stamps the download times and starts
 * the next pending download. On failure it either continues the queue or re-enqueues the audio,
 * then clears the stored file. Both branches end by launching StoreAudioDownloadedJob with an
 * Audio that carries only the id and the fields set here.
 */
package com.galtetro.app.downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.galtetro.app.job.JobImpl;
import com.galtetro.app.job.StoreAudioDownloadedJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.Priority;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.util.FileUtil;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.Log;

import java.io.File;
import java.io.IOException;

public class StoreDownloadJob extends JobImpl {

    private Context mContext;
    private String mFilename;
    /**
     * DownloadManager status code. Only STATUS_SUCCESSFUL and STATUS_FAILED change anything; any
     * other value leaves the audio marked DOWNLOADING.
     */
    private int mStatus;
    private Audio mAudio;

    public StoreDownloadJob(Context context, Audio audio, String filename, int status) {
        super(Priority.HIGH);
        mContext = context;
        mFilename = filename;
        mStatus = status;
        mAudio = audio;
    }

    @Override
    public void onRun() throws Throwable {

        // A new Audio holding only the id is passed on instead of mAudio, so only the fields set
        // below reach StoreAudioDownloadedJob.
        Audio audio = new Audio();
        audio.setId(mAudio.getId());

        // When no row exists, a blank AudioDownload is used so the setters and the final launch
        // still have an object to work on.
        AudioDownload download = new Select().from(AudioDownload.class).where("audio=?", audio.getId()).executeSingle();
        if (download == null) {
            download = new AudioDownload();
        }

        if (TextUtils.isEmpty(mFilename)){
            mFilename = download.getFile();
        }

        // DOWNLOADING is the default and stays in place when mStatus is neither successful nor
        // failed.
        audio.setStatus(Audio.Status.DOWNLOADING);
        if (DownloadManager.STATUS_SUCCESSFUL == mStatus) {

            UserPreferences userPreferences = new UserPreferences(mContext);
            String destination = userPreferences.getDownloadFolder();

            File destinationFile = new File(destination);
            try {
                // The canonical path resolves relative parts and links so the startsWith check
                // compares like with like. On IOException the raw folder string is kept.
                destination = destinationFile.getCanonicalPath();

            } catch (IOException e) {
                //Ignore
                e.printStackTrace();
            }
            // Files already under the destination are left in place; others are moved, e.g.
            // /cache/a.mp3 with destination /sdcard/Podcasts becomes /sdcard/Podcasts/a.mp3.
            // mFilename changes only when moveFile reports success, so a failed move keeps the
            // original path.
            if (mFilename != null && !mFilename.startsWith(destination)) {

                File file = new File(mFilename);
                Uri sourceUri = Uri.fromFile(file);
                String fileName = sourceUri.getLastPathSegment();

                File source = new File(mFilename);
                File dest = new File(destination, fileName);

                if (FileUtil.moveFile(mContext, source, dest, userPreferences.getTreeDownloadUri()))
                    mFilename = dest.getAbsolutePath();
            }

            // Files are renamed only when parallel downloads are not allowed.
            if(mFilename!=null&&!AudioManager.isParallelDownloadsAllowed())
                mFilename = renameFile(mFilename);
            audio.setStatus(Audio.Status.DOWNLOADED);
            download.setFile(mFilename);
            download.setProgress(0);
            // Resetting the queue id and progress to zero marks the download as finished rather
            // than in progress.
            download.setQueueid(0l);
            download.setDownloadAt(System.currentTimeMillis());
            audio.setDownloadAt(System.currentTimeMillis());
            AudioManager.enqueuePendingDownload(mContext);
        } else if (DownloadManager.STATUS_FAILED == mStatus) {
            Crashlytics.logException(new Exception("Audio " + mAudio.getFile() + " ha fallado al descargar en: " + download.getFile()));
            Log.e("DOWNLOAD: Error audio " + mAudio.getTitle());
            String externalDestination = Environment.getExternalStorageDirectory() + "/galtetro";
            //si la carpeta seleccionada es la externa no se reintenta y se sigue con la cola
            if (TextUtils.isEmpty(download.getFile()) || download.getFile().startsWith(externalDestination))
                AudioManager.enqueuePendingDownload(mContext);
            //si es otra carpeta, se vuelve a encolar la descarga
            else
                DownloadService.enqueueDownload(mContext, mAudio, false, true);

            // The retry decision above reads download.getFile(), so it has to run before the path
            // is cleared here.
            audio.setStatus(Audio.Status.ERROR);
            audio.setProgress(0);
            download.setProgress(0);
            download.setFile(null);
        }


        // Runs after both branches and for any other status, so the store job always receives the
        // current state.
        StoreAudioDownloadedJob.launchJob(mContext, audio, download, true);
    }

    /**
     * For a valid file, inserts an underscore before the last dot, e.g. /x/ep.mp3 becomes
     * /x/ep_.mp3. The new path is returned only when renameTo succeeds. If the rename fails or
     * anything throws, the input path comes back unchanged.
     */
    public synchronized String renameFile(String _mFilename) {

        try {
            if (GaltetroUtils.isValidFile(_mFilename)) {
                File mFile = new File(_mFilename);
                String extension = "";
                String path = mFile.getCanonicalPath();
                if (path.contains(".")) {
                    extension = path.substring(path.lastIndexOf(".", path.length()));
                }
                String to = path.substring(0, path.lastIndexOf(".")) + "_" + extension;
                File tofile = new File(to);
                tofile.createNewFile();
                boolean ok = mFile.renameTo(tofile);
                if (ok) {
                    mFile.delete();
                    _mFilename = to;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return _mFilename;
    }
}
