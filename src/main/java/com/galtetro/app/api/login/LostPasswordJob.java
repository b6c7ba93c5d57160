/*
 * Asks the server to start password recovery for an email and posts the server's Response on the
 * default EventBus. onCancel instead posts a Response with stat ERROR and no error code.
 */
package com.galtetro.app.api.login;

import com.galtetro.app.model.Stat;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class LostPasswordJob extends Job {

	public static final int PRIORITY = 1;
	private String email;

	public static class Response {

		Stat stat;
		String errorcode;

		public Response(Stat stat, String errorcode) {
			this.stat = stat;
			this.errorcode = errorcode;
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

	public LostPasswordJob(String email) {
		super(new Params(PRIORITY));

		this.email = email;
	}

	@Override
	public void onAdded() {

	}

	@Override
	public void onRun() throws Throwable {
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint("http://api.audio-platform.example/1-1").setLogLevel(RestAdapter.LogLevel.BASIC)
				.build();
		Service service = restAdapter.create(Service.class);
		// The format value is sent again as a form field, alongside the format query parameter
		// already in the endpoint path.
		Response response = service.lostPwd(email, "json");
		EventBus.getDefault().post(response);
	}

	@Override
	protected void onCancel() {
		EventBus.getDefault().post(new Response(Stat.ERROR, null));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// No retries: a throwable cancels the job, so subscribers receive the ERROR response from
		// onCancel.
		return false;
	}

	interface Service {
		@FormUrlEncoded
		@POST("/?function=lostPwd&format=json")
		public Response lostPwd(@Field("email") String email,
				@Field("format") String format);
	}

}
