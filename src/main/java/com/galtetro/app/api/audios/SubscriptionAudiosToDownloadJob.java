/*
 * Fetches the audios a subscription still needs and queues them for download through AudioManager.
 * runTask asks the server for them, sending the session id, the subscription id, a type of ALL or
 * LAST chosen from the download settings, and the stored last id. It skips audios whose local row
 * is already downloaded or downloading and enqueues the rest. It then saves the first returned id
 * as the subscription's new last id and notifies SUCCESS. A null list notifies nobody, while
 * cancellation and Retrofit errors go through handleError.
 */
package com.galtetro.app.api.audios;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.DownloadSettings;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.SubscriptionDownload;
import com.galtetro.app.util.Log;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class SubscriptionAudiosToDownloadJob extends GaltetroJob<SubscriptionAudiosToDownloadJob.Response> {

    public static final int PRIORITY = 1;
    /**
     * Supplies the download settings, subscription id and last id for the request; runTask also
     * writes the new last id back into it and saves it.
     */
    private SubscriptionDownload mSubscriptionDownload;

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel() {
        // A cancelled job reports through handleError.
        handleError(Response.class);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    public SubscriptionAudiosToDownloadJob(Context context, SubscriptionDownload subscriptionDownload) {
        super(context);
        this.mSubscriptionDownload = subscriptionDownload;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            Service service = mAdapter.create(Service.class);

            // Generar parametros de la petición http
            String type = "LAST";

            // DOWNLOAD_ALL requests "ALL", DOWNLOAD_LAST "LAST"; the alarm queues no job for NO_DOWNLOAD.
            if (mSubscriptionDownload.getDownloadSettings() == DownloadSettings.DOWNLOAD_ALL) {
                type = "ALL";
            }
            Log.e("Ejecutando job AudiosToDownload para suscripcion " + mSubscriptionDownload.getSubscription().getSubscriptionId());
            // The lastId sent is whatever the previous successful run stored on the subscription,
            // so each run starts from the point the last one recorded.
            ArrayList<Audio> audios = service.getSubscriptionAudiosToDownload(LoginManagerImpl.getInstance(mContext).getSessionId(mContext), type, mSubscriptionDownload.getSubscription().getSubscriptionId(), mSubscriptionDownload.getLastId());

            Response response = new Response();
            response.setAudios(audios);

            if (audios != null) {
                Log.e("Audios devueltos: " + audios.size());
                // Stays 0 until set, so the saved value is the id of the first audio in the
                // server's order, not the largest; for ids 57, 56, 55 it becomes 57. If the first
                // id is 0, the next nonzero id is taken instead.
                long lastId = 0;
                for (Audio audio : audios) {

                    if (lastId == 0) {
                        lastId = audio.getId();
                    }
                    // Si hemos descargado, no añadimos a la cola

                    Audio localAudio = new Select().from(Audio.class).where("_id =?", audio.getId()).executeSingle();
                    if (localAudio != null && (localAudio.getStatus() == Audio.Status.DOWNLOADED || localAudio.getStatus() == Audio.Status.DOWNLOADING)) {
                        continue;
                    } else {
                        Log.e("Añadiendo audio a cola");
                        // The local row is enqueued when one exists, so its stored state is reused
                        // rather than a fresh object built from the reply.
                        AudioManager.enqueueDownload(mContext, localAudio != null ? localAudio : audio);

                    }

                }

                // An empty list leaves lastId at 0, so the stored last id is kept, but SUCCESS is
                // still sent below.
                if (lastId > 0) {
                    mSubscriptionDownload.setLastId(lastId);
                    mSubscriptionDownload.save();
                }

                // Sent only when the server returned a list; the Response carries that same list.
                notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
            }


        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }

    }

    interface Service {

        @GET("/?function=getSubscriptionAudiosToDownload&format=json")
        ArrayList<Audio> getSubscriptionAudiosToDownload(@Query("session") long session, @Query("type") String type, @Query("idSubscription") long idSubscription, @Query("lastId") long lastId);
    }

    public static class Response implements ServerResponse {

        ArrayList<Audio> audios;
        ResponseStatus status;

        public ArrayList<Audio> getAudios() {
            return audios;
        }

        public void setAudios(ArrayList<Audio> audios) {
            this.audios = audios;
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }
    }
}
