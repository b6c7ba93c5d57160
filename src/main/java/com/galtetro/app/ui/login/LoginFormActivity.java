/*
 * Email and password login screen that checks input locally, shows a non-cancelable loading dialog
 * and hands the request to LoginManagerImpl. Results come back as EventBus events handled on the
 * main thread by the onEventMainThread overloads, for both login and password recovery. mDialog is
 * the state shared between the request side and these handlers: each request sets it and each
 * handler dismisses it. A successful login stores the user preferences and replaces the whole task
 * with either the main screen or onboarding, depending on whether the response carries
 * suggestions.
 */
package com.galtetro.app.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.api.login.LoginJob;
import com.galtetro.app.api.login.LostPasswordJob;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Stat;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;

public class LoginFormActivity extends AppCompatActivity {

    private EditText emailEdit;
    private EditText passwordEdit;
    private View enterButton;
    private View recoverPasswordButton;
    /**
     * Holds the most recent loading dialog; each new request overwrites it, so handlers only
     * dismiss the latest one.
     */
    private MaterialDialog mDialog;

    //region LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_form);

        emailEdit = (EditText)findViewById(R.id.emailEdit);
        passwordEdit = (EditText)findViewById(R.id.passwordEdit);
        enterButton = findViewById(R.id.enterButton);
        recoverPasswordButton = findViewById(R.id.recoverPassword);

        // Both buttons share one listener that dispatches on the view id.
        enterButton.setOnClickListener(clickListener);
        recoverPasswordButton.setOnClickListener(clickListener);
        // Lets the keyboard's Enter or Done on the password field submit the form.
        passwordEdit.setOnEditorActionListener(onEditorActionListener);

        getSupportActionBar().setTitle(getString(R.string.login_form_login_title));

        //EditText custom field background on old devices
        if (android.os.Build.VERSION.SDK_INT <= 13) {
            emailEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_form_field));
            passwordEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_form_field));
        }

        // Job responses reach the onEventMainThread handlers between onCreate and onDestroy, also
        // while the screen is stopped. They run on the main thread, so they can touch dialogs and
        // views directly.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, matching the registration made in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        GaltetroUtils.startTrackServices(this, getClass().getName());
    }

    @Override
    protected void onStop() {
        super.onStop();

        GaltetroUtils.stopTrackServices(this);
    }

    //endregion

    //region EVENTBUS

    public void onEventMainThread(LoginJob.Response event) {
        // The loading dialog goes away first, whatever the outcome.
        if (mDialog != null) mDialog.dismiss();
        hideSoftKeyboard();
        if (event != null) {
            // The error code picks the message: "0001" maps to login_error_001, "0002" to
            // login_error_002, and anything else, including null since TextUtils.equals accepts
            // null, to the generic login_error_content.
            if (event.getStat() == Stat.ERROR) {
                int errorId = R.string.login_error_content;
                if (TextUtils.equals("0001", event.getErrorcode())) errorId = R.string.login_error_001;
                else if (TextUtils.equals("0002", event.getErrorcode())) errorId = R.string.login_error_002;
                MaterialDialog dialog = new MaterialDialog.Builder(LoginFormActivity.this)
                        .content(errorId)
                        .positiveText(android.R.string.ok).build();
                dialog.show();
            } else {
                // Preferences are stored before navigating so the next screen finds the logged-in
                // user.
                event.storeUserPrefs(this);
                //launch MainActivity
                if (event.getSuggestions() != null && event.getSuggestions().size() > 0) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK finishes every activity in the task, so
                    // Back cannot return to the login screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else { //on boarding
                    Intent intent = new Intent(this, OnBoardingCategoriesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Uses the same error-code mapping as login; on success it shows the login_reset_password
     * message and stays on this screen.
     */
    public void onEventMainThread(LostPasswordJob.Response event) {
        if (mDialog != null) mDialog.dismiss();
        if (event != null) {
            if (event.getStat() == Stat.ERROR) {
                int errorId = R.string.login_error_content;
                if (TextUtils.equals("0001", event.getErrorcode())) errorId = R.string.login_error_001;
                else if (TextUtils.equals("0002", event.getErrorcode())) errorId = R.string.login_error_002;
                MaterialDialog dialog = new MaterialDialog.Builder(LoginFormActivity.this)
                        .content(errorId)
                        .positiveText(android.R.string.ok).build();
                dialog.show();
            } else {
                MaterialDialog dialog = new MaterialDialog.Builder(LoginFormActivity.this)
                        .content(R.string.login_reset_password)
                        .positiveText(android.R.string.ok).build();
                dialog.show();
            }
        }
    }

    //endregion

    //region ACTIONS

    private boolean checkEmail(String email) {
        // Patterns.EMAIL_ADDRESS must match the whole string, since matches() is used rather than
        // find().
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
        boolean isOk = false;
        //check email
        if (!TextUtils.isEmpty(email) && matcher.matches()) {
            isOk = true;
        } else {
            // Below API 11 the message is wrapped in a span that colors the whole text black
            // before it is set as the field error.
            if (Build.VERSION.SDK_INT < 11) {
                String error = getString(R.string.login_email_error);
                ForegroundColorSpan fgcSpan = new ForegroundColorSpan(Color.BLACK);
                SpannableStringBuilder ssBuilder = new SpannableStringBuilder(error);
                ssBuilder.setSpan(
                        fgcSpan,
                        0,
                        error.length(),
                        0);
                emailEdit.setError(ssBuilder);
            } else {
                emailEdit.setError(getString(R.string.login_email_error));
            }
        }
        return isOk;
    }

    public void enterButtonClicked() {
        String email = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        //check email and password
        if (checkEmail(email)) {
            // The password is only checked for being non-empty, and only after the email passed,
            // so one submit shows at most one field error.
            boolean isOk = !TextUtils.isEmpty(password);

            //Password check
            if (!isOk) {
                if (Build.VERSION.SDK_INT < 11) {
                    String error = getString(R.string.login_error_password);
                    ForegroundColorSpan fgcSpan = new ForegroundColorSpan(Color.BLACK);
                    SpannableStringBuilder ssBuilder = new SpannableStringBuilder(error);
                    ssBuilder.setSpan(
                            fgcSpan,
                            0,
                            error.length(),
                            0);
                    passwordEdit.setError(ssBuilder);
                } else {
                    passwordEdit.setError(getString(R.string.login_error_password));
                }
            } else{ //launch request
                // Non-cancelable so the user cannot dismiss it; it stays until a response handler
                // dismisses mDialog.
                mDialog = new MaterialDialog.Builder(this)
                        .customView(R.layout.view_loading, true)
                        .cancelable(false).build();
                mDialog.show();
                // The call returns without the result; the outcome arrives later through the event
                // handlers.
                LoginManagerImpl.getInstance(LoginFormActivity.this).login(LoginFormActivity.this, email, password);
            }
        }
    }

    public void recoverPasswordButtonClicked() {
        String email = emailEdit.getText().toString();
        // Recovery needs only a valid email; the password field is ignored.
        if (checkEmail(email)) {
            //launch request
            mDialog = new MaterialDialog.Builder(this)
                    .customView(R.layout.view_loading, false)
                    .cancelable(false).build();
            mDialog.show();
            LoginManagerImpl.getInstance(this).lostPassword(this, email);
        }
    }

    public void hideSoftKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    //endregion

    //region LISTENERS

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views with any other id are ignored.
            switch (v.getId()) {
                case R.id.enterButton:
                    enterButtonClicked();
                    break;

                case R.id.recoverPassword:
                    recoverPasswordButtonClicked();
                    break;
            }
        }
    };

    /**
     * Attached only to the password field in onCreate.
     */
    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // This fires on an Enter key-down event or on the IME Done action. Returning false leaves
            // the default editor handling in place.
            if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                enterButtonClicked();
            }
            return false;
        }
    };

    //endregion

}
