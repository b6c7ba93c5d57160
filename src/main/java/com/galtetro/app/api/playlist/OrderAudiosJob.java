/*
 * Reorders the audios of one playlist, first in memory, then on the server, and only after a
 * server OK in the local database. runTask reads the playlist's audios by ascending position and
 * gives each the index where its old position appears in mNewPositions. It sends the audio ids in
 * that new order as a comma-joined list. If the reply stat is OK it saves all audios in one
 * transaction; otherwise it notifies ERROR. A RetrofitError goes to handleError.
 */
package com.galtetro.app.api.playlist;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.UserPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class OrderAudiosJob extends GaltetroJob<OrderAudiosJob.Response> {

    private final long mPlaylistId;
    /**
     * Index i holds the old position of the audio that should end up at index i.
     */
    private final ArrayList<Integer> mNewPositions;

    interface Service {

        @FormUrlEncoded
        @POST("/?function=orderAudiosInList&format=json")
        Response orderAudiosInList(@Field("list_id") long listId,
                                   @Field("audiolist") String audiolist,
                                   @Field("session") long session);

    }

    public OrderAudiosJob(Context context, long playlistId, ArrayList<Integer> newPositions) {
        super(context);
        mNewPositions = newPositions;
        mPlaylistId = playlistId;
    }

    @Override
    public Class getResponseType() {
        return Response.class;
    }

    @Override
    public void runTask() {

        //Code to order AudioPlaying objects with new position
        List<AudioPlaying> audios = new Select().from(AudioPlaying.class)//Get selected audios from DB
                .where("playlist=?", mPlaylistId)
                .orderBy("position ASC")
                .execute();

        // With no list returned, nothing is sent and no listener is notified.
        if (audios != null){

            //New index with right id audio order
            SparseArrayCompat<Long> ordenation = new SparseArrayCompat<Long>(audios.size());
            // Example: audios with ids 10, 11 and 12 sit at positions 0, 1 and 2, and
            // mNewPositions is [2, 0, 1]. Position 0 is found at index 1, position 1 at index 2
            // and position 2 at index 0, so ordenation maps 0 to 12, 1 to 10 and 2 to 11.
            for (AudioPlaying audioPlaying: audios) {

                // An old position missing from mNewPositions falls back to 0, and put then
                // replaces whatever id was already stored at index 0.
                int newPos = 0;
                for (int i = 0; i < mNewPositions.size(); i++) {
                    if (mNewPositions.get(i) == audioPlaying.getPosition()) {
                        newPos = i;
                        break;
                    }
                }
                // Only the in-memory object changes here; nothing is written until the server
                // confirms.
                audioPlaying.setPosition(newPos);
                ordenation.put(newPos, audioPlaying.getAudio().getId());
            }
            // This job takes its session from UserPreferences rather than from LoginManagerImpl.
            UserPreferences preferences = new UserPreferences(mContext);

            //Build new list in right order to API
            ArrayList<Long> orderList = new ArrayList<Long>();

            // Sends, in the new order, the id of each index up to mNewPositions.size() that an
            // audio took. The example above becomes "12,10,11".
            for (int i = 0; i< mNewPositions.size(); i++){
                Long audioId = ordenation.get(i);
                // Indexes that no audio took are skipped, so the sent list can be shorter than
                // mNewPositions.
                if (audioId != null) {
                    orderList.add(audioId.longValue());
                }
            }

            Response response;
            try {
                Service service = mAdapter.create(Service.class);
                response = service.orderAudiosInList(mPlaylistId, TextUtils.join(",", orderList), preferences.getSession());

                // A null stat fails this check and takes the ERROR branch.
                if (response.stat == Stat.OK) {

                    // The new positions are saved inside one transaction, so the rows are
                    // committed together.
                    ActiveAndroid.beginTransaction();
                    for (AudioPlaying audioPlaying: audios){
                        audioPlaying.save();
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    ActiveAndroid.endTransaction();

                    notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
                }
            else{
                    // The database keeps the old order; only the loaded objects carry the new
                    // positions.
                    notifyListeners(ResponseStatus.ERROR, response, Response.class);
                }
            } catch (RetrofitError error) {
                error.printStackTrace();
                handleError(error, Response.class);
            }
        }
    }

    /**
     * Cancelling this job sends nothing to listeners.
     */
    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }

    public static class Response implements ServerResponse {

        Stat stat;
        ResponseStatus status;

        public Stat getStat() {
            return stat;
        }

        public void setStat(Stat stat) {
            this.stat = stat;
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
