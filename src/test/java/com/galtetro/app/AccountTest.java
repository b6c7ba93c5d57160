/*
 * Account flows are driven end to end under Robolectric against the backend that AppTestBase
 * starts. Each test fills and clicks the login, register, onboarding or settings screens, then
 * polls with waitFor until a session appears in UserPreferences or a dialog shows the server's
 * answer. It then starts the activity the app asked for with startNext. JUnit runs the
 * superclass's @Before before closedHttps, so the backend and the http proxy are set up before
 * https is pointed at a closed port, and noHttpsProxy removes that setting again after each test.
 */
package com.galtetro.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.Subscription;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.login.LoginFormActivity;
import com.galtetro.app.ui.login.LoginMainActivity;
import com.galtetro.app.ui.login.LoginRegisterActivity;
import com.galtetro.app.ui.login.OnBoardingCategoriesActivity;
import com.galtetro.app.ui.settings.SettingsActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    /**
     * Facebook (https) can't be reached: its requests go to a closed loopback port and fail.
     */
    @Before
    public void closedHttps() throws Exception {
        // Port 0 lets the system pick a free loopback port; closing the socket at the end of the
        // try leaves nothing listening there, so https connections through the proxy are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // The JVM only sends https through a proxy when both the host and the port properties are
        // set.
        System.setProperty("https.proxyHost", "127.0.0.1");
    }

    @After
    public void noHttpsProxy() {
        // Both properties are removed so that later tests in the same JVM reach https directly
        // again.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * A new instance on each call reads the stored values of the current test's application.
     */
    private static UserPreferences prefs() {
        return new UserPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a new form on each call and returns right after the click, without waiting, so
     * callers can check field errors at once or wait for the server's answer themselves.
     */
    private static LoginFormActivity submitForm(String email, String password) {
        LoginFormActivity form = Robolectric.buildActivity(LoginFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) form.findViewById(R.id.passwordEdit)).setText(password);
        form.findViewById(R.id.enterButton).performClick();
        return form;
    }

    /** Waits for the dialog that shows the given text, as the answer of a job. */
    private static void waitForDialog(String text) throws Exception {
        // Only the latest dialog counts, and only while it is showing; the text must equal one
        // visible TextView's full text, because contains is checked on the list of texts.
        waitFor("a dialog saying " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && visibleTexts(d.getWindow().getDecorView()).contains(text);
        });
    }

    /**
     * Counts every dialog shown so far in the test, including dismissed ones, whose visible texts
     * include the exact title.
     */
    static int shownDialogsTitled(String title) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (visibleTexts(d.getWindow().getDecorView()).contains(title)) n++;
        return n;
    }

    @Test
    public void newVersionPromptShowsOnceInThreeDays() throws Exception {
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        // The first start of the login screen shows the prompt once.
        assertEquals(1, shownDialogsTitled("Nueva versión"));
        logIn("ana@example.com", "ana12345");
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        assertEquals(MainActivity.class, startNext().getClass());
        // A second start shortly after, now logged in, goes to MainActivity without showing the
        // prompt again.
        assertEquals(1, shownDialogsTitled("Nueva versión"));

        // 3 * 24 * 3600 is 259200 as an int, and times 1000L gives 259,200,000 ms, three days as a
        // long; moving the stored time back by that much makes the next start show the prompt
        // again, so the count becomes 2.
        prefs().setNewVersionTime(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        startNext();
        assertEquals(2, shownDialogsTitled("Nueva versión"));
    }

    @Test
    public void emailLoginWithoutTopicsGoesToOnboarding() throws Exception {
        submitForm("carla@example.com", "carla12345");
        // Login answers from a job thread; a session above 0 means it has been stored.
        waitFor("the session", () -> prefs().getSession() > 0);
        assertEquals("carla@example.com", prefs().getEmail());
        Activity next = startNext();
        assertEquals(OnBoardingCategoriesActivity.class, next.getClass());
        // The list of texts is the failure message; more than three visible texts means the topics
        // screen filled with content.
        assertTrue(visibleTexts(next.getWindow().getDecorView()).toString(), visibleTexts(next.getWindow().getDecorView()).size() > 3);
    }

    @Test
    public void loginFormRefusesEmptyFieldsAndShowsTheServersError() throws Exception {
        LoginFormActivity form = submitForm("ana@example.com", "");
        assertEquals("Introduce tu contraseña", String.valueOf(((EditText) form.findViewById(R.id.passwordEdit)).getError()));
        form = submitForm("", "ana12345");
        assertEquals("Introduce un email válido", String.valueOf(((EditText) form.findViewById(R.id.emailEdit)).getError()));
        // The field checks reject both empty inputs before any request is sent, so no dialog has
        // appeared.
        assertNull(ShadowDialog.getLatestDialog());

        submitForm("ana@example.com", "wrong");
        // A wrong password gets past the local checks, and the server's refusal comes back as a
        // dialog.
        waitForDialog("La contraseña no es correcta");
        assertEquals(0, prefs().getSession());
        // No session is stored and no next screen is requested, so startNext returns null.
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
        // Registering the same e-mail again is refused by the server and reported in a dialog.
        waitForDialog("Ya existe una cuenta con ese email");
    }

    @Test
    public void registerFormRefusesBadInput() throws Exception {
        // An address with nothing after the @ fails the local e-mail check.
        LoginRegisterActivity form = register("Dora", "dora@", "dora12345");
        assertEquals("Introduce un email válido", String.valueOf(((EditText) form.findViewById(R.id.emailEdit)).getError()));
        form = register("", "dora@example.com", "dora12345");
        assertEquals("Introduce un nombre de usuario", String.valueOf(((EditText) form.findViewById(R.id.userNameEdit)).getError()));
        form = register("Dora", "dora@example.com", "");
        assertEquals("Introduce tu contraseña", String.valueOf(((EditText) form.findViewById(R.id.passwordEdit)).getError()));
        // None of the three invalid forms reaches the server, so no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anonymousEntryMakesASessionAndOpensMain() throws Exception {
        Activity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        login.findViewById(R.id.anonymousRegister).performClick();
        waitFor("the anonymous session", () -> prefs().getSession() > 0 && prefs().isAnonymous());
        Activity onboarding = startNext();
        assertEquals(OnBoardingCategoriesActivity.class, onboarding.getClass());
        // Skipping the topics leads on to the main screen.
        onboarding.findViewById(R.id.skipButton).performClick();
        MainActivity main = (MainActivity) startNext();

        // A like in the player asks an anonymous user to register: its button leads to the login screen.
        main.playAudio(1001, true);
        // The player fragment and its view are created later on the main looper, so both are
        // polled rather than read at once.
        waitFor("the player", () -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.PLAYER_TAG) != null
                && main.getSupportFragmentManager().findFragmentByTag(MainActivity.PLAYER_TAG).getView() != null);
        main.getSupportFragmentManager().findFragmentByTag(MainActivity.PLAYER_TAG).getView().findViewById(R.id.likes_layout).performClick();
        // The dialog's register button drops the anonymous session, shown by the session returning
        // to 0, and asks for the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.registerButton).performClick();
        assertEquals(0, prefs().getSession());
        assertEquals(LoginMainActivity.class, startNext().getClass());
    }

    @Test
    public void lostPasswordShowsTheServersAnswer() throws Exception {
        // The password is left empty; password recovery only needs the e-mail field.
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
        // Picking the first row's topic before Done gives the account at least one topic.
        list.getChildAt(0).findViewById(R.id.categoryName).performClick();
        onboarding.findViewById(R.id.doneButton).performClick();
        // The onboarding screen finishes once the picked topics have been sent.
        waitFor("Main", () -> onboarding.isFinishing());
        assertEquals(MainActivity.class, startNext().getClass());

        // The current session is kept so that the second login can be told apart by a new value.
        long first = prefs().getSession();
        submitForm("carla@example.com", "carla12345");
        waitFor("a new session", () -> prefs().getSession() != first);
        // With topics saved, a later login skips onboarding and opens MainActivity.
        assertEquals(MainActivity.class, startNext().getClass());
    }

    /** Facebook's sign-in ends with an open session: here one opened from bruno's access token. */
    @Test
    public void facebookLoginThenUserInfoRefresh() throws Exception {
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), AccessToken.createFromExistingAccessToken(
                "fb-token-bruno", null, null, AccessTokenSource.WEB_VIEW, Collections.singletonList("email")), null);
        waitFor("the session", () -> prefs().getSession() > 0);
        assertEquals(1002, prefs().getId());
        assertEquals("fb-token-bruno", LoginManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getFacebookSessionId(RuntimeEnvironment.getApplication()));
        // The next screen is requested asynchronously after the session is stored, so its start is
        // polled before calling startNext.
        waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class, startNext().getClass());

        // Facebook gave no e-mail: the user info refresh on the main screen fills it in
        waitFor("the user info", () -> "bruno@example.com".equals(prefs().getEmail()));
        assertEquals("Bruno", prefs().getUsername());
    }

    /** Facebook opens its session, but the app's server can't be reached: the login says it failed. */
    @Test
    public void facebookLoginWithoutTheServerShowsTheError() throws Exception {
        // Pointing http at a closed port as well makes the backend unreachable; the next test's
        // startServer sets the port back to its server.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), AccessToken.createFromExistingAccessToken(
                "fb-token-bruno", null, null, AccessTokenSource.WEB_VIEW, Collections.singletonList("email")), null);
        waitForDialog("Error al iniciar sesión");
        // The failed login stores no session.
        assertEquals(0, prefs().getSession());
    }

    private static MainActivity logInToMain(String email, String password) throws Exception {
        submitForm(email, password);
        waitFor("the session", () -> prefs().getSession() > 0);
        return (MainActivity) startNext();
    }

    @Test
    public void premiumCheckShowsAdsToAUserWithoutPremium() throws Exception {
        MainActivity main = logInToMain("ana@example.com", "ana12345");
        main.playAudio(1001, true);
        waitFor("the ad banner", () -> main.findViewById(R.id.banner_layout) != null
                && main.findViewById(R.id.banner_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void logoutFromSettingsClearsTheUserAndReturnsToLogin() throws Exception {
        logInToMain("ana@example.com", "ana12345");
        // The check after logout is only meaningful if subscriptions were stored first.
        waitFor("ana's subscriptions", () -> new Select().from(Subscription.class).execute().size() > 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // The setting is found by its key and clicked through the list, as a tap on its row would
        // be.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "LogoutPref".equals(((Preference) item).getKey())) list.performItemClick(null, i, i);
        }
        assertEquals(0, prefs().getSession());
        // The logged-out e-mail stays stored as the previous login.
        assertEquals("ana@example.com", prefs().getPreviousLogin());
        assertEquals(LoginMainActivity.class, startNext().getClass());
        // Moves the main looper's clock on by two seconds, so that work posted with a delay runs
        // before the table is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, new Select().from(Subscription.class).execute().size());
    }
}
