/*
 * Creates an anonymous account in two server steps and posts a RegistrationAnonymousResponse on
 * the default EventBus. onRun calls register, derives a validation code from the returned user id
 * with GaltetroUtils.generateValidation, and sends it with validateUser. On success it builds a
 * Login from the id, a localized anonymous user name and the session from the validation reply.
 * Failure paths and cancellation also post a RegistrationAnonymousResponse, so subscribers listen
 * for that type rather than Response.
 */
package com.galtetro.app.api.login;

import android.content.Context;

import com.galtetro.app.R;
import com.galtetro.app.model.Login;
import com.galtetro.app.model.Stat;
import com.galtetro.app.util.GaltetroUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

public class LoginAnonymousJob extends Job {

	public static final int PRIORITY = 1;
	private Context context;

	/**
	 * Raw server reply used by both calls: register supplies the id, and validateUser supplies the
	 * session.
	 */
	public static class Response {
		private long id;
		private Stat stat;
		private String errorcode;
		private long session;

		public Response(long id, Stat stat, String errorcode, long session) {
			this.id = id;
			this.stat = stat;
			this.errorcode = errorcode;
			this.session = session;
		}		
		
		public Response(Stat s){
			stat = s;
		}
		
		public long getId() {
			return id;
		}


		public void setId(long id) {
			this.id = id;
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

	/**
	 * Event posted to subscribers. login is set only on the OK path, and errorcode only when
	 * register itself answers with ERROR.
	 */
	public static class RegistrationAnonymousResponse{

		 Login login;
		 Stat stat;
		 String errorcode;

		public RegistrationAnonymousResponse(Login login, Stat stat) {
			this.login = login;
			this.stat = stat;
		}

		public RegistrationAnonymousResponse(Stat stat) {
			this.stat = stat;
		}

		public Login getLogin() {
			return login;
		}

		public Stat getStat() {
			return stat;
		}

		public String getErrorcode() {
			return errorcode;
		}	
		
	}
	
	public LoginAnonymousJob(Context context) {
		super(new Params(PRIORITY));
		this.context = context;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(
				"http://api.audio-platform.example/1-1").setLogLevel(RestAdapter.LogLevel.BASIC).build();
		Service service = restAdapter.create(Service.class);

		Response response = service.register();
		if (response != null && response.getStat() != Stat.ERROR) {
			long idUser = response.getId();
			String IMEI = GaltetroUtils.generateValidation(idUser);	
			Response res = service.validateUser(idUser, IMEI);
			if ((res != null) && (res.getStat() != Stat.ERROR)){
				// The session comes from the validateUser reply, not from register. The email
				// argument and the last argument are null for anonymous accounts.
				Login login = new Login(idUser, context.getResources().getString(R.string.anonymous_register_usernamen) , null, res.session, null);
				RegistrationAnonymousResponse regResponse = new RegistrationAnonymousResponse(login, Stat.OK);
				EventBus.getDefault().post(regResponse);	
			}else{
				EventBus.getDefault().post(new RegistrationAnonymousResponse(Stat.ERROR));
			}
			
		} else if (response != null) {
			// Reached only when register answered with stat ERROR, so its stat and errorcode are
			// passed on to subscribers. A failed validateUser step instead posts a bare ERROR with
			// no errorcode.
			RegistrationAnonymousResponse regResponse = new RegistrationAnonymousResponse(response.getStat());
			regResponse.errorcode = response.errorcode;
			EventBus.getDefault().post(regResponse);
		} else {
			EventBus.getDefault().post(new RegistrationAnonymousResponse(Stat.ERROR));
		}
	}

	@Override
	protected void onCancel() {
		EventBus.getDefault().post(new RegistrationAnonymousResponse(Stat.ERROR));
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// No retries: a throwable cancels the job and onCancel posts an ERROR event.
		return false;
	}

	interface Service {
		@GET("/?function=getMobilePreRegister&format=json")
		public Response register();

		@FormUrlEncoded
		@POST("/?function=validateMobileUser&format=json")
		public Response validateUser(@Field("idUser") long idUser,
				@Field("code") String imei);
	}
}
