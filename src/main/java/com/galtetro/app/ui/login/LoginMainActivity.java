/*
 * Entry screen for signing in. On creation it may queue a data migration, jumps straight to
 * MainActivity when a user is already logged in, and otherwise offers the login form,
 * registration, Facebook login and an anonymous session. The Facebook and anonymous flows finish
 * asynchronously through EventBus: a ResponseStatus.INPROGRESS event shows a loading dialog kept
 * in mDialog, and later response events dismiss it and route to MainActivity or to onboarding. A
 * successful Facebook login queues GetSuggestionSources, whose response does that routing. The
 * activity is registered on the bus only between onStart and onStop, and onStart also shows an
 * update prompt at most once every three days.
 */
package com.galtetro.app.ui.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.galtetro.app.R;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.explore.GetSuggestionSources;
import com.galtetro.app.api.login.FacebookLoginJob;
import com.galtetro.app.api.login.LoginAnonymousJob;
import com.galtetro.app.job.MigrationJob;
import com.galtetro.app.login.FacebookLoginManager;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.AppPreferences;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.Log;

import de.greenrobot.event.EventBus;

public class LoginMainActivity extends AppCompatActivity {

    /**
     * The mere presence of this extra, whatever its value, starts anonymous registration
     * automatically in onCreate.
     */
    public static String EXTRA_ANONYMOUS_SESSION = "anonymous_session";
    private MaterialDialog mDialog;

    //region LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Launch migration
        UserPreferences mPrefs = new UserPreferences(this);
        // Queued only when the migration is not yet marked done and the old database file exists;
        // it is queued before the login check, so it also runs when this screen redirects straight
        // away.
        if (!mPrefs.isMigrationCompleted() && getDatabasePath("ivooxapp").exists()) GaltetroJobManager.getInstance(this).addJob(new MigrationJob(this));

        // The early return matters: setContentView is never called on this path, so the
        // findViewById lookups below would return null.
        if (LoginManagerImpl.getInstance(this).isUserLogged(this)) { //is logged --> launch MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_login_main);

        View loginButton = findViewById(R.id.loginButton);
        LoginButton facebookButton = (LoginButton)findViewById(R.id.facebookButton);
        View registerButton = findViewById(R.id.registerButton);
        View anonymousRegister = findViewById(R.id.anonymousRegister);

        loginButton.setOnClickListener(clickListener);
        facebookButton.setOnClickListener(clickListener);
        registerButton.setOnClickListener(clickListener);
        anonymousRegister.setOnClickListener(clickListener);

        FacebookLoginManager.configureFbButton(facebookButton, this, clickListener);

        if (getIntent().hasExtra(EXTRA_ANONYMOUS_SESSION)) {
            // performClick runs the same listener branch as a real tap, refreshing the anonymous
            // session and showing the loading dialog.
            anonymousRegister.performClick();
        }

        AppPreferences appPrefs = new AppPreferences(this);

        // A stored version of 0 is taken as a first run and marks the user as new.
        if (appPrefs.getVersion() == 0) { //new user
            appPrefs.setNewUser(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration is paired with unregister in onStop, so events posted while the screen is
        // stopped do not reach these handlers.
        EventBus.getDefault().register(this);

        GaltetroUtils.startTrackServices(this, getClass().getName());

        //check version
        checkVersion();
    }

    /**
     * Shows the update dialog only on API 14 and above, and only when at least 3 * 24 * 60 * 60 *
     * 1000 = 259,200,000 ms have passed since the stored time; that product still fits in an int.
     */
    private void checkVersion() {
        UserPreferences userPreferences = new UserPreferences(this);
        long time = userPreferences.getNewVersionTime();
        //check version only on 4.0+ devices and every 3 days
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                System.currentTimeMillis() - time >= 3 * 24 * 60 * 60 * 1000) {
            // The time is saved before the dialog is shown, so the three-day wait restarts even
            // when the user just dismisses it.
            userPreferences.setNewVersionTime(System.currentTimeMillis());
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.new_version_title))
                    .content(getString(R.string.new_version_body))
                    .positiveText(getString(R.string.new_version_button))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            final String appPackageName = getString(R.string.new_version_galtetro);
                            try {
                                // Tries the store app's market URI first and falls back to the web
                                // store page when no activity can handle it.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

        GaltetroUtils.stopTrackServices(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Forwards the result to the Facebook SDK's active session; any exception from it is
            // printed and swallowed rather than thrown out of onActivityResult.
            Session.getActiveSession().onActivityResult(this, requestCode,
                    resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region EVENTBUS

    public void onEventMainThread(FacebookLoginJob.Response event) {
        // A null event or an error both dismiss the dialog and show the same generic message. On
        // success the dialog stays up until the GetSuggestionSources response arrives.
        if (event != null) {
            if (event.getStat() == Stat.ERROR) {
                if (mDialog != null) mDialog.dismiss();
                MaterialDialog dialog = new MaterialDialog.Builder(LoginMainActivity.this)
                        .content(R.string.login_process_error)
                        .positiveText(android.R.string.ok).build();
                dialog.show();
            } else {
                // Stores the login first, then defers the choice of next screen to the response of
                // the queued GetSuggestionSources job.
                event.storeUserPrefs(this);
                GaltetroJobManager.getInstance(this).addJob(new GetSuggestionSources(this));
            }
        } else {
            if (mDialog != null) mDialog.dismiss();
            MaterialDialog dialog = new MaterialDialog.Builder(LoginMainActivity.this)
                    .content(R.string.login_process_error)
                    .positiveText(android.R.string.ok).build();
            dialog.show();
        }
    }

    public void onEventMainThread(GetSuggestionSources.Response response) {
        if (mDialog != null) mDialog.dismiss();

        // A connection error only shows a toast and leaves the user here.
        if (response.getStatus() == ResponseStatus.CONNECTION_ERROR) {
            Toast.makeText(this, getString(R.string.login_error_content), Toast.LENGTH_SHORT).show();
        } else {
            // The same routing as the login form, but without task-clearing flags: finish removes
            // only this activity.
            if (response.getSuggestions() != null && response.getSuggestions().size() > 0) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);

                finish();
            } else {
                Intent intent = new Intent(this, OnBoardingCategoriesActivity.class);
                startActivity(intent);

                finish();
            }
        }
    }

    public void onEventMainThread(LoginAnonymousJob.RegistrationAnonymousResponse event) {
        if (mDialog != null) mDialog.dismiss();
        if (event.getStat() == Stat.ERROR) {
            int errorId = R.string.register_error_content;
            // The error code picks the message: "0001" maps to register_error_001, "0002" to
            // register_error_002, and anything else to register_error_content.
            if (TextUtils.equals("0001", event.getErrorcode())) errorId = R.string.register_error_001;
            else if (TextUtils.equals("0002", event.getErrorcode())) errorId = R.string.register_error_002;
            MaterialDialog dialog = new MaterialDialog.Builder(LoginMainActivity.this)
                    .content(errorId)
                    .positiveText(android.R.string.ok).build();
            dialog.show();
        } else { //launch to onBoarding if success
            // An anonymous login is stored, flagged as anonymous and always sent to onboarding,
            // whatever suggestions exist.
            event.getLogin().storeUserPrefs(this);
            new UserPreferences(this).setAnonymous(true);
            Intent intent = new Intent(this, OnBoardingCategoriesActivity.class);
            startActivity(intent);

            finish();
        }
    }

    public void onEventMainThread(ResponseStatus event) {
        // Only INPROGRESS is handled; other status values are ignored. Each INPROGRESS builds a
        // new dialog and replaces the mDialog reference.
        switch (event) {
            case INPROGRESS:
                mDialog = new MaterialDialog.Builder(this).customView(R.layout.view_loading, false).cancelable(false).build();
                mDialog.show();
                break;
        }
    }


    //endregion

    //region LISTENERS

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.loginButton:
                    // The login form and registration open on top without finishing this screen,
                    // so Back returns here.
                    Intent intent = new Intent(LoginMainActivity.this, LoginFormActivity.class);
                    startActivity(intent);
                    break;

                case R.id.registerButton:
                    Intent registerIntent = new Intent(LoginMainActivity.this, LoginRegisterActivity.class);
                    startActivity(registerIntent);
                    break;

                case R.id.anonymousRegister:
                    Log.d("Anonymous register");
                    // Shows a loading dialog after requesting a new anonymous session; the dialog
                    // is dismissed by the RegistrationAnonymousResponse handler.
                    LoginManagerImpl.getInstance(LoginMainActivity.this).refreshAnonymousSessionId();
                    mDialog = new MaterialDialog.Builder(LoginMainActivity.this)
                            .customView(R.layout.view_loading, true)
                            .cancelable(false).build();
                    mDialog.show();
                    break;
            }
        }
    };

    //endregion

}
