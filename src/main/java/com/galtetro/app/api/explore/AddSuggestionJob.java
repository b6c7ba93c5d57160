/*
 * Sends the user's chosen categories to the server as suggestion sources. It calls
 * setSuggestionSource when the checked flag is true and deleteSuggestionSource when it is false.
 * Either constructor stores the categories and the flag. runTask then builds a Retrofit client
 * from the inherited adapter, joins the category ids into one comma-separated field, and posts it
 * with the session id and the CATEGORY type. On success or on a RetrofitError, listeners get a
 * Response carrying the same categories and flag.
 */
package com.galtetro.app.api.explore;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Category;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.SuggestionType;

import java.util.LinkedList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Adds one or more categories to the user's suggestion sources, or removes them when unchecked
 */
@SuppressWarnings("unchecked")
public class AddSuggestionJob extends GaltetroJob<AddSuggestionJob.Response> {

    /**
     * Held by reference from the list constructor, so later changes to the caller's list show up
     * both in the ids sent and in the Response.
     */
    private List<Category> mCategories;
    private boolean mIsChecked;

    public AddSuggestionJob(Context context, List<Category> categories, boolean isChecked) {
        super(context);
        mIsChecked = isChecked;
        mCategories = categories;
    }

    /**
     * Wraps the single category in a new one-element list, so runTask and getCategoriesIds treat
     * both constructors the same way.
     */
    public AddSuggestionJob(Context context, Category category, boolean isChecked) {
        super(context);
        mIsChecked = isChecked;
        mCategories = new LinkedList<>();
        mCategories.add(category);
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
        // A synchronous Retrofit 1 call raises RetrofitError on network, HTTP or conversion
        // failure. The catch turns that into a CONNECTION_ERROR result instead of letting it
        // propagate.
        try{
            Service service = mAdapter.create(Service.class);
            Response response;
            if(mIsChecked)
                response = service.setSuggestionSource(LoginManagerImpl.getInstance(mContext).getSessionId(mContext),
                    getCategoriesIds(), SuggestionType.CATEGORY.name());
            else
                response = service.deleteSuggestionSource(LoginManagerImpl.getInstance(mContext).getSessionId(mContext),
                    getCategoriesIds(), SuggestionType.CATEGORY.name());
            // Copies the job's categories and flag into the reply so listeners can match it to the
            // request. These fields are overwritten whatever the server returned for them.
            response.setCategories(mCategories);
            response.setChecked(mIsChecked);
            notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
        }catch (RetrofitError error){
            error.printStackTrace();
            // Builds a fresh Response with the same categories and flag, so the error result still
            // names the items and the action that failed.
            Response response = new Response();
            response.setCategories(mCategories);
            response.setChecked(mIsChecked);
            notifyListeners(ResponseStatus.CONNECTION_ERROR, response, Response.class);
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

    /**
     * Returns concatenated id's String to pass it to API
     * @return concatenated String
     */
    public String getCategoriesIds(){
        // Appends each id followed by a comma, then drops the last character. For example, ids 3
        // and 7 give "3,7," and then "3,7". An empty list leaves the empty string untouched.
        String categories = "";
        for(Category category : mCategories){
            categories += category.getId() + ",";
        }
        if(categories.length() > 0)
            categories = categories.substring(0, categories.length() - 1);
        return categories;
    }

    interface Service{
        @FormUrlEncoded
        @POST("/?function=setSuggestionSource&format=json")
        Response setSuggestionSource(@Field("session") long session, @Field("id") String id, @Field("type") String type);

        @FormUrlEncoded
        @POST("/?function=deleteSuggestionSource&format=json")
        Response deleteSuggestionSource(@Field("session") long session, @Field("id") String id, @Field("type") String type);
    }

    public static class Response implements ServerResponse{
        ResponseStatus status;
        Stat stat;
        String errorcode;
        List<Category> categories;
        boolean isChecked;

        /** Getters and setters */
        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }

        public Response(){
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(ResponseStatus status) {
            this.status = status;
        }

        public List<Category> getCategories() {
            return categories;
        }

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
        }

        public String getErrorcode() {
            return errorcode;
        }

        public void setErrorcode(String errorcode) {
            this.errorcode = errorcode;
        }
    }

}
