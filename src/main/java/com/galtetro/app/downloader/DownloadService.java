/*
 * An IntentService that turns a parcelled Audio into a DownloadManager request, handling intents
 * one at a time on its worker thread. It marks the audio DOWNLOADING, resolves the link through
 * GaltetroUtils into a final URL, size and content type, and treats text, xml or html responses as
 * broken links. It then picks a destination folder, falling back to a "galtetro" folder on
 * external storage, and enqueues the request unless DownloadManager already has an active entry
 * for this audio. Outcomes are saved through StoreAudioDownloadedJob and announced as
 * DownloadChangedEvent. The static isProcessingAction flag, read by AudioManager, is raised for
 * each handled audio and lowered on the failure paths shown, which then start the next queued
 * audio.
 */
package com.galtetro.app.downloader;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.galtetro.app.R;
import com.galtetro.app.job.StoreAudioDownloadedJob;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Servicio para la descarga de ficheros.
 *
 * Básicamente se usa para gestionar los diferentes
 * casos que se pueden dar con la descarga de un archivo
 * y el SD.
 */

public class DownloadService extends IntentService {

    public static final String EXTRA_AUDIO = "extra_audio";
    public static final String EXTRA_FORCE_DOWNLOAD = "force_download";
    /**
     * When true, the download goes to the external "galtetro" folder whatever the folder
     * preference says.
     */
    public static final String EXTRA_INTERNAL_STORAGE = "EXTRA_INTERNAL_STORAGE";
    /**
     * Static and shared with AudioManager, which queues new audios while it is true on levels that
     * disallow parallel downloads. It is also cleared by DownloadReceiver on completion.
     */
    private static boolean isProcessingAction = false;

    public DownloadService() {
        super("DownloadService");
    }

    public DownloadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Defaults to false, which keeps the Wi-Fi-only preference in force in generateRequest.
        boolean forceDownload = intent.getBooleanExtra(EXTRA_FORCE_DOWNLOAD, false);
        Audio audio = intent.getParcelableExtra(EXTRA_AUDIO);
        boolean internalStorage = intent.getBooleanExtra(EXTRA_INTERNAL_STORAGE,false);
        // A missing audio extra makes the intent do nothing.
        if (audio != null) {

            isProcessingAction = true;
            audio.setStatus(Audio.Status.DOWNLOADING);
            audio.saveAudio(true, Audio.Status.DOWNLOADING);

            DownloadChangedEvent downloadEvent = new DownloadChangedEvent(audio, Audio.Status.DOWNLOADING);
            EventBus.getDefault().post(downloadEvent);

            // An existing AudioDownload row for this audio is reused, so a retry updates the same
            // row instead of adding one.
            AudioDownload download = new Select().from(AudioDownload.class).where("audio=?", audio.getId()).executeSingle();

            if( download == null ) {
                download = new AudioDownload();
            }
            download.setAudio(audio);

            String url;
            // A non-empty link takes priority over the file field.
            if (!TextUtils.isEmpty(audio.getLink()))
                url = audio.getLink();
            else
                url = audio.getFile();


            Uri uri = Uri.parse(url);
            // The file name is taken from the original URL before it is rewritten, with spaces
            // turned into underscores, e.g. ".../My Song.mp3" becomes "My_Song.mp3".
            String name = uri.getLastPathSegment();
            name = name.replaceAll(" ", "_");


            url = GaltetroUtils.getDownloadLink(this, url);

            HashMap<String, String> urlInfo;

            long fileSize;
            String contentType;

            // The map supplies "url", "size" and "content". Long.parseLong throws
            // NumberFormatException if the size is absent or not numeric.
            urlInfo = GaltetroUtils.retrieveRedirectUrlWithSize(url);
            url = urlInfo.get("url");
            fileSize = Long.parseLong(urlInfo.get("size"));
            contentType = urlInfo.get("content");

            // For a broken link, the audio is saved as ERROR with the download row and a URL_ERROR
            // event is posted. The flag is then cleared and the next queued audio is started.
            if (!TextUtils.isEmpty(contentType) && (contentType.contains("text") || contentType.contains("xml") || contentType.contains("html"))) {
                Exception e = new Exception("Download enlace caido: " + url + " id: " + audio.getId());
                Crashlytics.logException(e);
                audio.setStatus(Audio.Status.ERROR);
                StoreAudioDownloadedJob.launchJob(getApplication(), audio, download);
                DownloadChangedEvent downloadServiceEvent = new DownloadChangedEvent(audio, Audio.Status.ERROR, DownloadChangedEvent.Reason.URL_ERROR);
                EventBus.getDefault().post(downloadServiceEvent);

                isProcessingAction = false;
                AudioManager.enqueuePendingDownload(getApplicationContext());
                return;
            } else {
                download.setSize(fileSize);
                download.setContentType(contentType);
            }

            //Generamos un aleatorio entre 1-2 para que parezca que ha empezado
            double random = Math.random() * 10;
            // Math.random() * 10 lies in [0, 10). Its integer part modulo 2, plus 1, gives 1 or 2;
            // for example, 7.3 becomes 7, then 1, then 2.
            int rand = ((int) random % 2 + 1);
            download.setProgress(rand);
            audio.setProgress(rand);

            long downloadAt = System.currentTimeMillis();
            download.setDownloadAt(downloadAt);
            audio.setDownloadAt(downloadAt);

            // True from GINGERBREAD on. Below that level, the else branch saves ERROR and posts
            // NOT_COMPATIBLE.
            if (isDownloadManagerAvailable(getApplication())) {
                String folderName = new UserPreferences(getApplicationContext()).getDownloadFolder();

                // The trailing slash is removed before the canonical path is taken. If
                // getCanonicalPath fails, the trimmed name is kept.
                if (folderName.endsWith("/"))
                    folderName = folderName.substring(0, folderName.length() - 1);
                File file = new File(folderName);
                try {
                    folderName = file.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If the preferred folder cannot be created, downloads go to "galtetro" under
                // external storage instead.
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        folderName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/galtetro";
                        file = new File(folderName);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    }
                }

                // When this extra is set, the preference is ignored and the same "galtetro" folder
                // under external storage is used.
                if (internalStorage){
                    folderName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/galtetro";
                    file = new File(folderName);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                }

                // A null result means the URL was rejected; generateRequest has already posted
                // NOT_COMPATIBLE in that case.
                DownloadManager.Request updateRequest = generateRequest(this, audio, folderName, name, forceDownload, url);

                if(updateRequest != null) {

                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    // If DownloadManager already has a running, paused or pending entry for this
                    // audio, nothing new is enqueued. The row then keeps its earlier queue id and
                    // file.
                    boolean doDownload = !isAudioDownloading(manager, audio);

                    if (doDownload) {
                        long queueId;
                        try {
                            queueId = manager.enqueue(updateRequest); // Encolamos la descarga
                        } catch (SecurityException | IllegalArgumentException e) {
                            e.printStackTrace();
                            // After a SecurityException or IllegalArgumentException, the same
                            // request is retried once, aimed at the external "galtetro" folder. A
                            // second failure saves ERROR with no download row, posts an ERROR
                            // event, clears the flag and starts the next queued audio.
                            folderName = Environment.getExternalStorageDirectory() + "/galtetro";
                            File dir = new File(folderName);
                            dir.mkdirs();
                            updateRequest.setDestinationUri(Uri.fromFile(new File(folderName, name)));
                            try {
                                queueId = manager.enqueue(updateRequest);
                                Exception excepCalcDirectory = new Exception("Hubo error en la descarga (SecurityException) pero se ha descargado en " + folderName);
                                Crashlytics.logException(excepCalcDirectory);
                            } catch (SecurityException | IllegalArgumentException ex) {
                                ex.printStackTrace();
                                Crashlytics.logException(ex);
                                audio.setStatus(Audio.Status.ERROR);
                                StoreAudioDownloadedJob.launchJob(getApplication(), audio, null);
                                DownloadChangedEvent downloadServiceEvent = new DownloadChangedEvent(audio, Audio.Status.ERROR, DownloadChangedEvent.Reason.ERROR);
                                EventBus.getDefault().post(downloadServiceEvent);
                                Exception excepEnableDownload = new Exception("No se ha podido iniciar la descarga en directorio: " + folderName);
                                Crashlytics.logException(excepEnableDownload);
                                isProcessingAction = false;
                                AudioManager.enqueuePendingDownload(getApplicationContext());
                                return;
                            }
                        }
                        download.setQueueid(queueId);
                        // The stored path is built from folderName after any fallback, so it
                        // matches the request's destination.
                        download.setFile(folderName + "/" + name);
                    }
                    audio.setStatus(Audio.Status.DOWNLOADING);
                }else {
                    // The null-request case clears the flag and starts the next queued audio here.
                    // The ERROR status is saved by the launchJob call below.
                    audio.setStatus(Audio.Status.ERROR);
                    isProcessingAction = false;
                    AudioManager.enqueuePendingDownload(getApplicationContext());
                }

                // Saves audio and download in all three cases: enqueued, already active, or
                // rejected request.
                StoreAudioDownloadedJob.launchJob(getApplication(), audio, download);

            }else {
                // En caso de que el manager de descargas de Android no esté disponible
                download.setSize(0);
                // With the queue id set to 0, stopProgressTimer does not count this row as active.
                download.setQueueid(0);
                audio.setStatus(Audio.Status.ERROR);
                StoreAudioDownloadedJob.launchJob(getApplication(), audio, download);

                DownloadChangedEvent downloadServiceEvent = new DownloadChangedEvent(audio, Audio.Status.ERROR, DownloadChangedEvent.Reason.NOT_COMPATIBLE);
                EventBus.getDefault().post(downloadServiceEvent);
            }
        }
    }

    /**
     * Reads the stored queue id for this audio and returns true only for RUNNING, PAUSED or
     * PENDING. It returns false when there is no row, no cursor or no matching entry.
     */
    private boolean isAudioDownloading(DownloadManager manager, Audio audio) {
        AudioDownload audioDownload = new Select().from(AudioDownload.class).where("audio=?", audio.getId()).executeSingle();

        if (audioDownload != null) { // Ya existe la descarga asique obtenemos su estado
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(audioDownload.getQueueid());
            Cursor c = manager.query(query);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = c.getInt(columnIndex);
                        if (status == DownloadManager.STATUS_RUNNING ||
                                status == DownloadManager.STATUS_PAUSED ||
                                status == DownloadManager.STATUS_PENDING) {
                            return true;
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }

        return false;
    }

    public static boolean isDownloadManagerAvailable(Context context) {
        int currentapiVersion = Build.VERSION.SDK_INT;
        return (currentapiVersion >= Build.VERSION_CODES.GINGERBREAD);
    }

    /**
     * Any file already at the destination is deleted first, unless this audio's download is still
     * active. Returns null when the Request
     * constructor rejects the URL; in that case it also posts a NOT_COMPATIBLE event and shows a
     * toast.
     */
    private DownloadManager.Request generateRequest(Context context, Audio audio, String folderName, String name, boolean forceDownload, String url) {
        DownloadManager.Request updateRequest = null;
        try {
            updateRequest = new DownloadManager.Request(Uri.parse(url));
            File dir = new File(folderName, name);
            if (dir.exists() && !isAudioDownloading((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE), audio)) {
                dir.delete();
            }
            Uri destination = Uri.fromFile(dir);

            updateRequest.setDestinationUri(destination); //Lugar donde se guarda el archivo
            updateRequest.setTitle(audio.getTitle());//Título del Request que se muestra en la cola de descargas

            // Visualiza title y el porcentaje de progreso mientras se descarga
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // works only on API >= 11
                updateRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            }

            //Flags permitidos para la descarga
            UserPreferences userPrefs = new UserPreferences(getApplication());
            // Mobile data is allowed unless the Wi-Fi-only preference is on and the download is
            // not forced. For example, preference on with forceDownload false gives NETWORK_WIFI
            // alone, and forceDownload true gives mobile plus Wi-Fi.
            int allowedNetworkTypes = userPrefs.getWifiDownload() && !forceDownload ?
                    DownloadManager.Request.NETWORK_WIFI :
                    DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
            updateRequest.setAllowedNetworkTypes(allowedNetworkTypes);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            DownloadChangedEvent downloadServiceEvent = new DownloadChangedEvent(audio, Audio.Status.ERROR, DownloadChangedEvent.Reason.NOT_COMPATIBLE);
            EventBus.getDefault().post(downloadServiceEvent);
            Toast.makeText(context, R.string.download_manager_not_exists, Toast.LENGTH_LONG).show();
        }
        return updateRequest;
    }

    /**
     * The internal-storage extra is not set here, so onHandleIntent reads it as false.
     */
    public static void enqueueDownload(Context context, Audio audio, boolean forceDownload) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.EXTRA_AUDIO, audio);
        intent.putExtra(DownloadService.EXTRA_FORCE_DOWNLOAD, forceDownload);
        context.startService(intent);
    }

    public static void enqueueDownload(Context context, Audio audio, boolean forceDownload, boolean internalStorage){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.EXTRA_AUDIO, audio);
        intent.putExtra(DownloadService.EXTRA_FORCE_DOWNLOAD, forceDownload);
        intent.putExtra(EXTRA_INTERNAL_STORAGE, internalStorage);
        context.startService(intent);
    }

    public static boolean isSdPresent() {

        // True only for MEDIA_MOUNTED; a read-only mount reports a different state and returns
        // false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }

    public static boolean isProcessingAction(){
        return isProcessingAction;
    }

    public static void setProcessingAction(boolean processingAction){
        isProcessingAction = processingAction;
    }
}
