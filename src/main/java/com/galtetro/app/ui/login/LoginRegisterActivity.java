/*
 * Collects a user name, email and password, checks them on the device, and sends a registration
 * request through LoginManagerImpl while a loading dialog is shown. The register button and the
 * keyboard's Enter or Done action on the password field both lead into registerButtonClicked. The
 * result comes back as a RegisterUserJob.RegistrationResponse on the EventBus. onEventMainThread
 * closes the dialog and then either shows an error dialog or stores the login and opens onboarding
 * in a new task.
 */
package com.galtetro.app.ui.login;

import android.content.Intent;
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
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galtetro.app.R;
import com.galtetro.app.api.login.RegisterUserJob;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Stat;
import com.galtetro.app.util.GaltetroUtils;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginRegisterActivity extends AppCompatActivity {

    private EditText userNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private View registerButton;

    private MaterialDialog mDialog;

    /**
     * Dispatches by view id; onCreate attaches this listener to the register button only.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.registerButton:
                    registerButtonClicked();
                    break;
            }
        }
    };

    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Reacts to a hardware Enter key only on its key-down, so a single press does not also
            // fire on key-up, or to the IME Done action; returning false leaves the event
            // unconsumed, so the editor's default handling still runs.
            if((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                registerButtonClicked();
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or they would find no
        // views.
        setContentView(R.layout.activity_login_register);

        userNameEdit = (EditText) findViewById(R.id.userNameEdit);
        emailEdit = (EditText) findViewById(R.id.emailEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        registerButton = findViewById(R.id.registerButton);

        registerButton.setOnClickListener(clickListener);
        passwordEdit.setOnEditorActionListener(onEditorActionListener);

        getSupportActionBar().setTitle(getString(R.string.login_form_register_title));

        // Register this activity as subscriber of event bus
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregister this activity from the event bus
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The activity is subscribed between onCreate and onDestroy, so a registration response that
     * arrives while it is stopped is still delivered here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Track of view
        GaltetroUtils.startTrackServices(this, this.getClass().getName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stop tracking
        GaltetroUtils.stopTrackServices(this);
    }

    /**
     * The onEventMainThread name makes EventBus deliver this on the main thread, so views and
     * dialogs can be touched directly.
     */
    public void onEventMainThread(RegisterUserJob.RegistrationResponse event) {

        // mDialog is only set once a request has been sent, so it can be null here.
        if(mDialog != null){
            mDialog.dismiss();
        }

        if (event.getStat() == Stat.ERROR) {
            int errorTextId = R.string.register_error_content;
            // Codes "0001" and "0002" pick their own messages; any other code, including null,
            // which TextUtils.equals treats as unequal, keeps the generic register_error_content.
            if(TextUtils.equals("0001", event.getErrorcode())){
                errorTextId = R.string.register_error_001;
            } else if(TextUtils.equals("0002", event.getErrorcode())){
                errorTextId = R.string.register_error_002;
            }
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .content(errorTextId)
                    .positiveText(android.R.string.ok)
                    .build();
            dialog.show();
        } else {
            // Store user prefs
            event.getLogin().storeUserPrefs(this);
            Intent i = new Intent(this, OnBoardingCategoriesActivity.class);
            // CLEAR_TASK together with NEW_TASK removes this screen and everything under it from
            // the task, so Back cannot return to registration.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    }

    /**
     * Checks email, then user name, then password, and stops at the first failure by setting an
     * inline error on that field; for example, a valid email with an empty user name flags the
     * user name and never looks at the password. Only when all three pass is the request sent.
     */
    public void registerButtonClicked(){
        String userName = userNameEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        if(checkEmail(email)){
            if (TextUtils.isEmpty(userName)) {
                // Below API level 11 the error text is wrapped in a span that colors its whole
                // length opaque black; newer levels get the plain string.
                if (Build.VERSION.SDK_INT < 11) {
                    String error = getString(R.string.register_username_error);
                    ForegroundColorSpan fgcSpan = new ForegroundColorSpan(0xFF000000);
                    SpannableStringBuilder ssBuilder = new SpannableStringBuilder(error);
                    ssBuilder.setSpan(fgcSpan, 0, error.length(), 0);
                    userNameEdit.setError(ssBuilder);
                } else {
                    userNameEdit.setError(getString(R.string.register_username_error));
                }
            } else {
                if (TextUtils.isEmpty(password)) {
                    if (Build.VERSION.SDK_INT < 11) {
                        String error = getString(R.string.login_error_password);
                        ForegroundColorSpan fgcSpan = new ForegroundColorSpan(0xFF000000);
                        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(error);
                        ssBuilder.setSpan(fgcSpan, 0, error.length(), 0);
                        passwordEdit.setError(ssBuilder);
                    } else {
                        passwordEdit.setError(getString(R.string.login_error_password));
                    }
                } else {
                    // The dialog cannot be cancelled and is kept in mDialog, so it stays up until
                    // onEventMainThread dismisses it.
                    mDialog = new MaterialDialog.Builder(this)
                            .customView(R.layout.view_loading, true)
                            .cancelable(false)
                            .build();
                    mDialog.show();
                    LoginManagerImpl.getInstance(this).registerUser(this, userName, email, password);
                }
            }
        }
    }

    /**
     * Returns true only for a non-empty email that fully matches Patterns.EMAIL_ADDRESS; matches()
     * needs the whole text to fit, so text with a trailing space fails. On failure it also sets
     * the error on emailEdit as a side effect.
     */
    private boolean checkEmail(String email){
        boolean isOk = false;
        Pattern patron = Patterns.EMAIL_ADDRESS;
        Matcher matcher = patron.matcher(email);
        if (TextUtils.isEmpty(email) || !matcher.matches()) {
            if (Build.VERSION.SDK_INT < 11) {
                String error = getString(R.string.login_email_error);
                ForegroundColorSpan fgcSpan = new ForegroundColorSpan(0xFF000000);
                SpannableStringBuilder ssBuilder = new SpannableStringBuilder(error);
                ssBuilder.setSpan(fgcSpan, 0, error.length(), 0);
                emailEdit.setError(ssBuilder);
            } else {
                emailEdit.setError(getString(R.string.login_email_error));
            }
        } else {
            isOk = true;
        }
        return isOk;
    }
}
