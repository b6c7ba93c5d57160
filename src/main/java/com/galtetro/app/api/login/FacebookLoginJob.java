/*
 * Exchanges a Facebook token for a platform session and posts the result on the default EventBus.
 * onRun builds its own RestAdapter and calls the facebookLogin endpoint with the token. It then
 * posts the parsed Response, with both name and email set to the email passed in. onCancel posts a
 * Response whose stat is ERROR.
 */
package com.galtetro.app.api.login;

import com.galtetro.app.model.Login;
import com.galtetro.app.model.Stat;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class FacebookLoginJob extends Job {

	public static final int PRIORITY = 1;
	private String token;
    private String email;

	public static class Response extends Login{
		private Stat stat;
		private String errorcode;
	
		public Response(long id, String name, String email, long session, Stat stat, String errorcode) {
			super(id, name, email, session);	
			this.stat = stat;
			this.errorcode = errorcode;
		}
		
		/**
		 * Error-only response: id and session are 0, name and email are null, and only stat is
		 * set.
		 */
		public Response(Stat s){
			super(0, null, null, 0);
			stat = s;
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
	
	public FacebookLoginJob(String token, String email) {
		super(new Params(PRIORITY));
		this.token = token;
        this.email = email;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(
				"http://api.audio-platform.example/1-1").setLogLevel(RestAdapter.LogLevel.BASIC).build();
		Service service = restAdapter.create(Service.class);

		Response response = service.login(token);
		if(response != null){
			// Both the name and the email field take the constructor's email, replacing whatever
			// the server sent for them.
			response.setName(email);
		    response.setEmail(email);
		}
		EventBus.getDefault().post(response);

	}

	@Override
	protected void onCancel() {
		Response response = new Response(Stat.ERROR);
		EventBus.getDefault().post(response);

	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// No retries: a throwable cancels the job, so subscribers get the ERROR response from
		// onCancel.
		return false;
	}

	interface Service {
		@FormUrlEncoded
		@POST("/?function=facebookLogin&format=json")
		public Response login(@Field("token") String pw);
	}
}
