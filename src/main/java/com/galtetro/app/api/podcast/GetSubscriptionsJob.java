/*
 * Downloads the user's subscription list, hands it to listeners and then stores it through
 * Subscription.saveAll. runTask does one blocking call with the session id. A RetrofitError goes
 * to handleError, and the job is not retried.
 */
package com.galtetro.app.api.podcast;

import android.content.Context;

import com.galtetro.app.api.GaltetroJob;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Subscription;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class GetSubscriptionsJob extends GaltetroJob<GetSubscriptionsJob.Response> {
	
	
	public GetSubscriptionsJob(Context context) {
		super(context);
	}

	@Override
	public void onAdded() {
	}

	/**
	 * Cancellation sends no callback to listeners.
	 */
	@Override
	protected void onCancel() {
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
			final List<Subscription> subscriptions = service.getSuscriptions(LoginManagerImpl.getInstance(mContext).getSessionId(mContext));
			// Status is not set on this Response here; SUCCESS is passed separately to
			// notifyListeners.
			Response response = new Response();
			response.setSubscriptions(subscriptions);
			// Listeners receive the list before it is written locally, so the saved rows follow
			// the notification; the response itself carries the freshly downloaded list.
			notifyListeners(ResponseStatus.SUCCESS, response, Response.class);
			Subscription.saveAll(subscriptions);
		} catch (RetrofitError e) {
			e.printStackTrace();
			handleError(e, Response.class);
		}
	}

	interface Service {

		@GET("/?function=getSuscriptions&format=json")
		List<Subscription> getSuscriptions(@Query("session") final long session);

	}

	@SuppressWarnings("serial")
	public static class Response implements ServerResponse {

		ResponseStatus status;
		List<Subscription> subscriptions;

		public List<Subscription> getSubscriptions() {
			return subscriptions;
		}

		public void setSubscriptions(List<Subscription> subscriptions) {
			this.subscriptions = subscriptions;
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
