/*
 * Marks a radio as a favourite on the server and, only when the reply's stat is OK, mirrors the
 * change in the local database. runTask posts the session from UserPreferences and the radio id,
 * then attaches the requested Radio to the reply. On OK it raises the stored recommend count,
 * saves a RadioLike row and notifies SUCCESS; any other stat notifies ERROR. RetrofitError and
 * cancellation both go through handleError, and the job is never rerun.
 */
package com.galtetro.app.api.radio;

import android.content.Context;

import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.RadioLike;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.UserPreferences;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class AddRadioToLikeJob extends GaltetroJob<AddRadioToLikeJob.Response> {

    private Radio mRadio;
    /**
     * Hides the base class's context; runTask uses this one to build UserPreferences.
     */
    private Context mContext;

    public AddRadioToLikeJob(Context context, Radio radio) {
        super(context);
        mContext = context;
        mRadio = radio;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {
        try {
            AddRadioToLikeJob.Service service = mAdapter.create(AddRadioToLikeJob.Service.class);

            UserPreferences preferences = new UserPreferences(mContext);
            Response response = service.addToLike(preferences.getSession(), mRadio.getId());
            // Attaches the requested Radio so listeners know which one the reply is about,
            // replacing any parsed value.
            response.setRadio(mRadio);

            // The database changes only after the server confirms; a null or "error" stat leaves
            // local rows untouched.
            if (response.getStat() == Stat.OK) {
                updateRadio();
                // The status field is written directly because setStatus on this Response has an
                // empty body.
                response.status = ResponseStatus.SUCCESS;
                notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
            } else {
                response.status = ResponseStatus.ERROR;
                notifyListeners(ResponseStatus.ERROR, response, Response.class);
            }
        } catch (RetrofitError error) {
            error.printStackTrace();
            handleError(error, Response.class);
        }
    }

    /**
     * Reloads the row by _id instead of using mRadio, so the count grows from the stored value: a
     * stored 4 becomes 5.
     */
    public void updateRadio() {
        Radio radio = new Select().from(Radio.class).where("_id = ?", mRadio.getId()).executeSingle();
        radio.setNumrecommends(radio.getNumrecommends() + 1);
        radio.save();

        // A RadioLike built from the reloaded radio records it locally as liked.
        RadioLike like = new RadioLike(radio);
        like.save();
    }

    /**
     * Function and format are fixed in the query string; session and idRadio are form fields.
     */
    public interface Service {
        @FormUrlEncoded
        @POST("/?function=addFavouriteRadio&format=json")
        Response addToLike(@Field("session") long session, @Field("idRadio") long idRadio);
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
        Stat stat;
        Radio radio;

        /**
         * Empty body: the job sets the status field itself.
         */
        @Override
        public void setStatus(ResponseStatus status) {

        }

        public Radio getRadio() {
            return radio;
        }

        public void setRadio(Radio radio) {
            this.radio = radio;
        }

        @Override
        public ResponseStatus getStatus() {
            return status;
        }

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
        }
    }
}
