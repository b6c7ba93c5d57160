/*
 * Fetches one page of audios for a subscription, filtered by unread flag, order, subcategory and
 * duration, and keeps a per-subscription copy in the AudioSubscription table. runTask passes every
 * constructor value to the server in one blocking call. When page is 1 it clears that
 * subscription's cached rows, then saves the new rows tagged with the subscription and notifies
 * listeners. A RetrofitError is reported through handleError, and the job is not rerun.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioSubscription;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Subscription;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetSubscriptionAudiosJob extends GaltetroJob<GetSubscriptionAudiosJob.Response> {
	
	private int mPage, mUnread;
	private Subscription mSubscription;
    private String mOrder;
    /**
     * Null object filters are left out of the query by Retrofit; unread is a primitive, so it is
     * always sent.
     */
    private Long mIdSubcategory;
    private Integer mDuration;

	
	public GetSubscriptionAudiosJob(Context context, final int page, final Subscription subscription, final int unread, String order, Long idSubcategory, Integer duration) {
		super(context);
		mPage = page;
		mSubscription = subscription;
		mUnread = unread;
		mOrder = order;
        mIdSubcategory = idSubcategory;
		mDuration = duration;
	}

	@Override
	public void onAdded() {
	}

	@Override
	protected void onCancel() {
		handleError(Response.class);
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		return false;

	}

	@SuppressWarnings({ "rawtypes", "unused" })
	public Class getResponseType() {
		return Response.class;
	}

	@Override
	public void runTask() {
		try {
			final Service service = mAdapter.create(Service.class);
			// With no subscription, the idSuscription parameter is omitted, while the local clear
			// and save still receive the null subscription.
			final ArrayList<Audio> data = service.getSuscriptionAudios(LoginManagerImpl.getInstance(mContext).getSessionId(mContext), mPage, mSubscription != null ? mSubscription.getSubscriptionId() : null, mUnread, mOrder, mIdSubcategory, mDuration);
			// Only page 1 resets the cache for this subscription, so fetching pages 1, 2 and 3 in
			// order builds the full list locally. Starting at page 2 appends to whatever was
			// stored before.
			if (mPage == 1) {
				AudioSubscription.clearTable(mSubscription);
			}
			AudioSubscription.saveAll(data, mSubscription);
			GetSubscriptionAudiosJob.Response response = new GetSubscriptionAudiosJob.Response();
			response.setData(data);
			notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
		} catch (RetrofitError e) {
			e.printStackTrace();
			handleError(e, Response.class);
		}
	}

	interface Service {

		@GET("/?function=getSuscriptionAudios&format=json")
		ArrayList<Audio> getSuscriptionAudios(@Query("session") final long session, @Query("page") final int latestItemPosition, @Query("idSuscription") final Long idSuscription, @Query("unread") final Integer unread, @Query("order") final String order, @Query("idSubcategory") final Long idSubcategory, @Query("duration") final Integer duration);

	}

	@SuppressWarnings("serial")
	public static class Response implements ServerResponse {

		ResponseStatus status;
		ArrayList<Audio> data;

		public ArrayList<Audio> getData() {
			return data;
		}

		public void setData(ArrayList<Audio> data) {
			this.data = data;
		}

		@Override
		public void setStatus(ResponseStatus responseStatus) {
			status = responseStatus;
		}

		@Override
		public ResponseStatus getStatus() {
			return status;
		}

	}

}
