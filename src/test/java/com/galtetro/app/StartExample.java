package com.galtetro.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galtetro.app.ui.login.LoginMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): the app's launcher activity in GaltetroApplication under Robolectric,
 * against the replacement backend. Saves a screenshot to target/start.png and prints the screen's
 * title and visible texts. Not one of the tests: run it by name (README, Start).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        // -Dstart.user=EMAIL:PASSWORD logs in through the e-mail form first.
        String user = System.getProperty("start.user", "");
        if (user.contains(":")) logIn(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
        Activity screen = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        waitFor("the first screen", () -> true);
        // A logged-in user is sent on to MainActivity: the host starts it.
        for (Activity next = startNext(); next != null; next = startNext()) screen = next;
        waitFor("the screen to settle", () -> true);

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        System.out.println("Texts: " + visibleTexts(root));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
