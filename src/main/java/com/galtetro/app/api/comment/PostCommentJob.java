/*
 * Publishes a comment on an audio, then updates local data and tells the rest of the app. runTask
 * posts the session, audio id and text as form fields and saves any returned comment list under
 * that audio. It then adds one to the audio's local comment count, notifies SUCCESS with no
 * response, and posts a COMMENT RateAudioEvent on the default EventBus. A Retrofit error is
 * reported directly as ERROR, skipping the count update and the event.
 */
package com.galtetro.app.api.comment;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.Comment;
import com.galtetro.app.model.RateAudioEvent;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class PostCommentJob extends GaltetroJob<PostCommentJob.Response> {

    private Context context;
    private String comment;
    private Long idAudio;

    public PostCommentJob(Context context, String comment, Long idAudio) {
        super(context);
        this.context = context;
        this.comment = comment;
        this.idAudio = idAudio;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            PublishCommentsService service = mAdapter.create(PublishCommentsService.class);
            UserPreferences user = new UserPreferences(context);
			ArrayList<Comment> comments =  service.setComment(user.getSession(),idAudio,comment);
            // The returned list is stored only when present; a null reply still counts as a
            // successful post.
            if(comments!=null)
                Comment.saveAll(comments, idAudio);
            // Runs whether or not a list came back, so each call that does not throw adds exactly
            // one to the count, for example 4 to 5.
            updateAudio();
            // Listeners get a null response, so any new comments must be read from the local store
            // saved above.
            notifyListeners(ResponseStatus.SUCCESS, null, Response.class);
            // Posted only after the count update and notification, on the success path alone.
            EventBus.getDefault().post(new RateAudioEvent(RateAudioEvent.RateKind.COMMENT));
        } catch (RetrofitError error) {
            error.printStackTrace();
            // Reported directly as ERROR rather than through handleError.
            notifyListeners(ResponseStatus.ERROR, null, Response.class);
        }

    }

    /**
     * Expects a local Audio row with this id; executeSingle returns null when none matches, and
     * the next line reads from the result.
     */
    public void updateAudio() {
        Audio audio = new Select().from(Audio.class).where("_id=?", idAudio)
                .executeSingle();
        audio.setNumcomments(audio.getNumcomments() + 1);
        // Saves the incremented count so it persists locally.
        audio.saveAudio();
    }

    interface PublishCommentsService {

        @FormUrlEncoded
        @POST("/?function=commentAudio&format=json")
        public ArrayList<Comment> setComment(@Field("session") long session,
                                             @Field("idAudio") long idAudio,
                                             @Field("text") String comment);   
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

    public static class Response implements ServerResponse {

        ResponseStatus status;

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
