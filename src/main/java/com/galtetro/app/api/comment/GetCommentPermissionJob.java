/*
 * Asks the server whether the current session may comment on an audio and passes the reply on
 * unchanged. Retrofit decodes the reply straight into Response, whose code field holds the
 * server's answer. A non-null reply is sent to listeners as SUCCESS, and a null one as ERROR with
 * no response. Retrofit errors and cancellation go through handleError, and nothing is stored
 * locally.
 */
package com.galtetro.app.api.comment;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.UserPreferences;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetCommentPermissionJob extends GaltetroJob<GetCommentPermissionJob.Response>{

    /**
     * Unboxed into the long idAudio query parameter, so it must not be null when the job runs.
     */
    private Long audioId;
    private Context context;

    public GetCommentPermissionJob(Context context, Long audioId) {
        super(context);
        this.context = context;
        this.audioId = audioId;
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
            // The decoded object is the same one listeners receive.
            Response response = service.getCommentPermission(audioId, user.getSession());
            if(response!=null){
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

        @GET("/?function=getCommentPermission&format=json")
        Response getCommentPermission(@Query("idAudio") long idAudio,
                                      @Query("session") long session);

    }

    @Override
    protected void onCancel() {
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

        /**
         * Set only from the server reply; its possible values are not checked or interpreted in
         * this class.
         */
        String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

}
