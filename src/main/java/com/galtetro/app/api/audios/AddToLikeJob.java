/*
 * Likes one audio on the server and mirrors the like in the local database. runTask builds the
 * Retrofit service from the shared adapter and sends the session with the audio id. It attaches
 * the audio and the close-dialog flag to the parsed reply. On an OK stat it raises the stored
 * recommend count, saves an AudioLike row and notifies listeners of success; any other stat is
 * reported as an error, and Retrofit failures go to handleError. A cancellation takes the same
 * error route, and no throwable causes a rerun.
 */
package com.galtetro.app.api.audios;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioLike;
import com.galtetro.app.model.RateAudioEvent;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.util.Log;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class AddToLikeJob extends GaltetroJob<AddToLikeJob.Response> {

    private Context mContext;

    private Audio mAudio;
    /**
     * Set only by the three-argument constructor, otherwise false; it is copied onto the Response
     * so the listener can decide whether to close its dialog.
     */
    private boolean mCloseDialog;

    public AddToLikeJob(Context context, Audio audio) {
        super(context);
        mContext = context;
        mAudio = audio;
    }

    public AddToLikeJob(Context context, Audio audio, boolean closeDialog) {
        super(context);
        mContext = context;
        mAudio = audio;
        mCloseDialog = closeDialog;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            Service service = mAdapter.create(Service.class);
            UserPreferences userPreferences = new UserPreferences(mContext);
            Response response = service.addToLike(userPreferences.getSession(), mAudio.getId());
            response.setAudio(mAudio);
            response.setCloseDialog(mCloseDialog);
            // Posted for every parsed reply, before stat is checked, so subscribers hear of the
            // like even when the server answers with an error.
            EventBus.getDefault().post(new RateAudioEvent(RateAudioEvent.RateKind.LIKE));
            if (response.stat == Stat.OK) {
                // The local update runs before listeners are notified, so a listener that reads
                // the database already sees the new count.
                updateAudio();
                response.status = ResponseStatus.SUCCESS;
                notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
            } else
                notifyListeners(ResponseStatus.ERROR, response, Response.class);

        } catch (RetrofitError retrofitError) {
            retrofitError.printStackTrace();
            handleError(retrofitError, Response.class);
        }
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    /**
     * Reloads the audio by id from the database rather than using mAudio, so the increment starts
     * from the stored count: a stored 4 becomes 5. The like is then recorded as an AudioLike row
     * built from mAudio.
     */
    public void updateAudio() {
        Audio audio = new Select().from(Audio.class).where("_id = ?", mAudio.getId()).executeSingle();
        Log.d("audios: " + audio.getNumcomments());
        audio.setNumrecommends(audio.getNumrecommends() + 1);
        audio.saveAudio();
        AudioLike like = new AudioLike(mAudio);
        like.save();
    }


    @Override
    protected void onCancel() {
        handleError(Response.class);
    }

    public interface Service {
        @FormUrlEncoded
        @POST("/?function=addToLike&format=json")
        Response addToLike(@Field("session") long session, @Field("audiolist") long audioId);
    }

    /**
     * Filled from the server's JSON for stat and errorcode; runTask sets audio and closeDialog
     * itself.
     */
    public static class Response implements ServerResponse {

        Audio audio;
        Stat stat;

        String errorcode;
        boolean closeDialog;

        /**
         * Assigned directly by runTask only on an OK stat, so it stays null on the error path.
         */
        ResponseStatus status;

        public Audio getAudio() {
            return audio;
        }

        public void setAudio(Audio audio) {
            this.audio = audio;
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
        }

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
        }

        public boolean isCloseDialog() {
            return closeDialog;
        }

        public void setCloseDialog(boolean closeDialog) {
            this.closeDialog = closeDialog;
        }
    }
}
