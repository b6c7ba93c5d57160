/*
 * Checks where the launcher activity leads: with no stored login it stays on the login choices and
 * starts nothing more, while after logIn it opens MainActivity with Home in its content frame.
 */
package com.galtetro.app;

import android.app.Activity;

import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.home.HomeFragment;
import com.galtetro.app.ui.login.LoginMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void loggedOutStartShowsTheLoginChoices() throws Exception {
        Activity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        assertTrue(visibleTexts(login.getWindow().getDecorView()).contains("Crear cuenta"));
        // No activity was started, so the login screen is the final screen.
        assertNull(startNext());
    }

    @Test
    public void loggedInStartGoesToHome() throws Exception {
        logIn("ana@example.com", "ana12345");
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        // startNext returns the activity the launcher started, which must be MainActivity.
        Activity main = startNext();
        assertEquals(MainActivity.class, main.getClass());
        waitFor("Home", () -> ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }
}
