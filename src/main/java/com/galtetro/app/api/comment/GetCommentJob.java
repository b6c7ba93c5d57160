/*
 * Loads one page of comments for an audio, stores it locally and hands it to listeners. runTask
 * reads the session from UserPreferences and calls getComments with the audio id, session and
 * page. A non-null list is saved with Comment.saveAll under the audio id and then sent as SUCCESS
 * inside a Response. A null list is sent as ERROR with no response, and Retrofit errors and
 * cancellation both go through handleError.
 */
package com.galtetro.app.api.comment;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Comment;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetCommentJob extends GaltetroJob<GetCommentJob.Response>{

    /**
     * Passed to the server unchanged; no range check is made here.
     */
    private int mPage;
    /**
     * Unboxed into the long parameter of getComments, so it must not be null when the job runs.
     */
    private Long audioId;
    private Context context;

    public GetCommentJob(Context context, Long audioId, int page) {
        super(context);
        this.context = context;
        this.audioId = audioId;
        this.mPage = page;
    }

    @Override
    public Class getResponseType() {
    	return Response.class;
    }

    @Override
    public void runTask() {
        try {
        	CommentsService service = mAdapter.create(CommentsService.class);
            UserPreferences user = new UserPreferences(context);
            ArrayList<Comment> comments = service.getComments(audioId, user.getSession(), mPage);
            if (comments!= null) {
                // The page is saved before listeners are notified, so a listener that reads the
                // database sees it.
                Comment.saveAll(comments, audioId);
                Response response = new Response();
                response.setData(comments);
                notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
            }else{
                notifyListeners(ResponseStatus.ERROR, null, Response.class);
            }
        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    interface CommentsService {

        @GET("/?function=getComments&format=json")
        ArrayList<Comment> getComments(@Query("idAudio") long idAudio,
                                       @Query("session") long session,
                                       @Query("page") int page);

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

        ArrayList<Comment> data;

		public ArrayList<Comment> getData() {
			return data;
		}

		public void setData(ArrayList<Comment> data) {
			this.data = data;
		}

	
    }


}
