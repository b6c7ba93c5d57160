package com.galtetro.app;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.login.LoginFormActivity;
import com.galtetro.app.ui.login.LoginMainActivity;
import com.galtetro.app.ui.login.LoginRegisterActivity;
import com.galtetro.app.ui.login.OnBoardingCategoriesActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTestBase {

    /** The login manager keeps the context it was first made with: one application per test, as one per process. */
    @Before
    public void freshLoginManager() throws Exception {
        Field f = LoginManagerImpl.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static UserPreferences prefs() {
        return new UserPreferences(RuntimeEnvironment.getApplication());
    }

    private static LoginFormActivity submitForm(String email, String password) {
        LoginFormActivity form = Robolectric.buildActivity(LoginFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) form.findViewById(R.id.passwordEdit)).setText(password);
        form.findViewById(R.id.enterButton).performClick();
        return form;
    }

    /** Waits for the dialog that shows the given text, as the answer of a job. */
    private static void waitForDialog(String text) throws Exception {
        waitFor("a dialog saying " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && visibleTexts(d.getWindow().getDecorView()).contains(text);
        });
    }

    private static int shownDialogsTitled(String title) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (visibleTexts(d.getWindow().getDecorView()).contains(title)) n++;
        return n;
    }

    @Test
    public void newVersionPromptShowsOnceInThreeDays() throws Exception {
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        assertEquals(1, shownDialogsTitled("Nueva versión"));
        logIn("ana@example.com", "ana12345");
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        assertEquals(MainActivity.class, startNext().getClass());
        assertEquals(1, shownDialogsTitled("Nueva versión"));

        prefs().setNewVersionTime(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        startNext();
        assertEquals(2, shownDialogsTitled("Nueva versión"));
    }

    @Test
    public void emailLoginWithoutTopicsGoesToOnboarding() throws Exception {
        submitForm("carla@example.com", "carla12345");
        waitFor("the session", () -> prefs().getSession() > 0);
        assertEquals("carla@example.com", prefs().getEmail());
        Activity next = startNext();
        assertEquals(OnBoardingCategoriesActivity.class, next.getClass());
        assertTrue(visibleTexts(next.getWindow().getDecorView()).toString(), visibleTexts(next.getWindow().getDecorView()).size() > 3);
    }

    @Test
    public void loginFormRefusesEmptyFieldsAndShowsTheServersError() throws Exception {
        LoginFormActivity form = submitForm("ana@example.com", "");
        assertEquals("Introduce tu contraseña", String.valueOf(((EditText) form.findViewById(R.id.passwordEdit)).getError()));
        form = submitForm("", "ana12345");
        assertEquals("Introduce un email válido", String.valueOf(((EditText) form.findViewById(R.id.emailEdit)).getError()));
        assertNull(ShadowDialog.getLatestDialog());

        submitForm("ana@example.com", "wrong");
        waitForDialog("La contraseña no es correcta");
        assertEquals(0, prefs().getSession());
        assertNull(startNext());
    }

    private static LoginRegisterActivity register(String name, String email, String password) {
        LoginRegisterActivity form = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.userNameEdit)).setText(name);
        ((EditText) form.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) form.findViewById(R.id.passwordEdit)).setText(password);
        form.findViewById(R.id.registerButton).performClick();
        return form;
    }

    @Test
    public void registerCreatesTheUserAndLogsIn() throws Exception {
        register("Dora", "dora@example.com", "dora12345");
        waitFor("the session", () -> prefs().getSession() > 0);
        assertEquals("Dora", prefs().getUsername());
        assertEquals(OnBoardingCategoriesActivity.class, startNext().getClass());

        register("Dora2", "dora@example.com", "dora12345");
        waitForDialog("Ya existe una cuenta con ese email");
    }

    @Test
    public void registerFormRefusesBadInput() throws Exception {
        LoginRegisterActivity form = register("Dora", "dora@", "dora12345");
        assertEquals("Introduce un email válido", String.valueOf(((EditText) form.findViewById(R.id.emailEdit)).getError()));
        form = register("", "dora@example.com", "dora12345");
        assertEquals("Introduce un nombre de usuario", String.valueOf(((EditText) form.findViewById(R.id.userNameEdit)).getError()));
        form = register("Dora", "dora@example.com", "");
        assertEquals("Introduce tu contraseña", String.valueOf(((EditText) form.findViewById(R.id.passwordEdit)).getError()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anonymousEntryMakesASessionAndOpensMain() throws Exception {
        Activity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        login.findViewById(R.id.anonymousRegister).performClick();
        waitFor("the anonymous session", () -> prefs().getSession() > 0 && prefs().isAnonymous());
        Activity onboarding = startNext();
        assertEquals(OnBoardingCategoriesActivity.class, onboarding.getClass());
        onboarding.findViewById(R.id.skipButton).performClick();
        assertEquals(MainActivity.class, startNext().getClass());
    }

    @Test
    public void lostPasswordShowsTheServersAnswer() throws Exception {
        LoginFormActivity form = submitForm("ana@example.com", "");
        form.findViewById(R.id.recoverPassword).performClick();
        waitForDialog("Te hemos enviado un email para restablecer tu contraseña");
        ((EditText) form.findViewById(R.id.emailEdit)).setText("nobody@example.com");
        form.findViewById(R.id.recoverPassword).performClick();
        waitForDialog("No existe ninguna cuenta con ese email");
    }

    @Test
    public void onboardingSendsThePickedTopics() throws Exception {
        submitForm("carla@example.com", "carla12345");
        waitFor("the session", () -> prefs().getSession() > 0);
        Activity onboarding = startNext();
        ListView list = (ListView) onboarding.findViewById(android.R.id.list);
        list.getChildAt(0).findViewById(R.id.categoryName).performClick();
        onboarding.findViewById(R.id.doneButton).performClick();
        waitFor("Main", () -> onboarding.isFinishing());
        assertEquals(MainActivity.class, startNext().getClass());

        long first = prefs().getSession();
        submitForm("carla@example.com", "carla12345");
        waitFor("a new session", () -> prefs().getSession() != first);
        assertEquals(MainActivity.class, startNext().getClass());
    }
}
