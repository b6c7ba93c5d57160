/*
 * Retrieves the suggestion sources registered for the signed-in user. runTask reads the session id
 * and calls getSuggestionSources synchronously through a Retrofit client built from the inherited
 * adapter. It wraps the returned list in a Response for listeners with SUCCESS status. Unlike
 * AddSuggestionJob, nothing here is stored locally, and a RetrofitError is passed to the inherited
 * handleError rather than to a hand-built error response.
 */
package com.galtetro.app.api.explore;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Suggestion;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Gets user suggestion sources
 */
@SuppressWarnings("unchecked")
public class GetSuggestionSources extends GaltetroJob<GetSuggestionSources.Response> {

    public GetSuggestionSources(Context context) {
        super(context);
    }

    @Override
    public void onAdded() {

    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try{
            Service service = mAdapter.create(Service.class);
            // The list is wrapped unchanged, with no check for null or empty, so listeners receive
            // whatever the converter produced.
            ArrayList<Suggestion> suggestions = service.getSuggestionSources(LoginManagerImpl.getInstance(mContext).getSessionId(mContext));
            Response serverResponse = new Response();
            serverResponse.setSuggestions(suggestions);
            // The class passed here is the same one getResponseType returns.
            notifyListeners(ResponseStatus.SUCCESS, serverResponse, Response.class);
        }catch (RetrofitError error){
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    @Override
    protected void onCancel() {
        handleError(Response.class);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    interface Service{
        @GET("/?function=getSuggestionSources&format=json")
        ArrayList<Suggestion> getSuggestionSources(@Query("session") long session);
    }

    public static class Response implements ServerResponse{
        ArrayList<Suggestion> suggestions;
        ResponseStatus status;

        /** Getters and setters */
        public ArrayList<Suggestion> getSuggestions() {
            return suggestions;
        }

        public void setSuggestions(ArrayList<Suggestion> suggestions) {
            this.suggestions = suggestions;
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
