/*
 * Asks the server to mark one subscription as read and, on confirmation, sets the local unread
 * count to zero. runTask posts the subscription id and session as form fields, and the server's
 * JSON reply is parsed straight into Response. That same object goes to listeners whatever its
 * stat value. A RetrofitError is reported through handleError, and the job is not retried.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.Subscription;

import retrofit.RetrofitError;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class MarkAsReadSubscriptionJob extends GaltetroJob<MarkAsReadSubscriptionJob.Response> {
	
	private Subscription mSubscription;
	
	public MarkAsReadSubscriptionJob(Context context, final Subscription subscription) {
		super(context);
		mSubscription = subscription;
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
			// A null subscription leaves idSuscription out of the form body, since Retrofit skips
			// null fields.
			final Response data = service.markAsReadSuscription(mSubscription != null ? mSubscription.getSubscriptionId() : null, LoginManagerImpl.getInstance(mContext).getSessionId(mContext));
			// The local count is zeroed and saved only when the reply's stat is Stat.OK. A null
			// stat or any other value leaves the stored subscription unchanged, while listeners
			// still receive SUCCESS.
			if(mSubscription != null && data.getStat() != null && data.getStat() == Stat.OK){
				mSubscription.setUnread(0);
				mSubscription.save();
			}
			notifyListeners(ResponseStatus.SUCCESS, data, Response.class);
		} catch (RetrofitError e) {
			e.printStackTrace();
			handleError(e, Response.class);
		}
	}

	interface Service {
        @FormUrlEncoded
		@POST("/?function=markAsReadSuscription&format=json")
		Response markAsReadSuscription(@Field("idSuscription") final Long idSubscription, @Field("session") final long session);

	}

	@SuppressWarnings("serial")
	public static class Response implements ServerResponse {

		ResponseStatus status;
		Stat stat;
		
		
		public Stat getStat() {
			return stat;
		}


		public void setStat(Stat stat) {
			this.stat = stat;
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
