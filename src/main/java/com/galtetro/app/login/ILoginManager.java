package com.galtetro.app.login;

import android.content.Context;

/**
 * Interfaz para el login
 */
public interface ILoginManager {

	/**
	 * Login del usuario
	 * @param email Email del usuario
	 * @param password Password del usuario
	 */
	void login(Context context, String email, String password);
	
	/**
	 * Obtenemos el id de sesion
	 */
	long getSessionId(Context context);

	/**
	 * Guardamos el session Id de facebook.
	 * @param context
	 * @param sessionId session Id proporcionada por el servicio de facebook
	 */
	void setFacebookSessionId(Context context, String sessionId);

	/**
	 * Obtenemos el session Id de facebook
	 * @param context
	 */
	String getFacebookSessionId(Context context);

	/**
	 * The implementation stores the token as the Facebook session id before queuing the login job.
	 * logoutFacebook relies on that stored id, so it finds it even if the job fails.
	 */
	void registerFacebook(Context context, String token, String email);
	
	/**
	 * Logout del usuario
	 */
	void logout(Context context);
	
	/**
	 * Logout de facebook
	 * @param context
	 */
	void logoutFacebook(Context context);
	
	/**
	 * Recordatorio de la contraseña
	 * @param context
	 * @param email
	 */
	void lostPassword(Context context, String email);
	
	/**
	 * Registramos el usuario en el servicio
	 * @param context
	 * @param username
	 * @param email
	 * @param password
	 */
	void registerUser(Context context, String username, String email, String password);

	/**
	 * Return is user stored in the shared prefs
	 * @param context
	 */
	boolean isUserLogged(Context context);

	/**
	 * Refresh the anonymous session id
	 */
	void refreshAnonymousSessionId();
}
