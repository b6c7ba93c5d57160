package com.galtetro.app.login;

import android.app.Activity;
import android.view.View;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.galtetro.app.model.ResponseStatus;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

/**
 * Joins the Facebook login button to the app's login: once Facebook opens a session, the user's
 * e-mail is asked for and FacebookLoginJob signs in with the session's access token.
 */
public class FacebookLoginManager {

    /**
     * Asks for the e-mail permission and listens to the button's session. The click listener runs
     * after the button has started the Facebook login.
     */
    public static void configureFbButton(LoginButton button, final Activity activity, View.OnClickListener clickListener) {
        button.setReadPermissions(Arrays.asList("email"));
        button.setOnClickListener(clickListener);
        button.setSessionStatusCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Only the opening counts: a refreshed token (OPENED_TOKEN_UPDATED) is no new login.
                if (state == SessionState.OPENED && session.getAccessToken() != null) {
                    onSessionOpened(activity, session);
                }
            }
        });
    }

    private static void onSessionOpened(final Activity activity, final Session session) {
        // Shows the progress until FacebookLoginJob answers.
        EventBus.getDefault().post(ResponseStatus.INPROGRESS);
        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // Without an answer from Facebook the login goes on with the access token alone.
                String email = null;
                if (user != null && user.getProperty("email") != null) {
                    email = user.getProperty("email").toString();
                }
                LoginManagerImpl.getInstance(activity).registerFacebook(activity, session.getAccessToken(), email);
            }
        }).executeAsync();
    }
}
