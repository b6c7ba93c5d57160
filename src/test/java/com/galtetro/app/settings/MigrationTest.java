/*
 * Checks the one-time move of an old install's SQLite database and preferences into the current
 * storage. oldInstall writes a version-12 database under the file name that DbMigrationHelper
 * uses, with two queued audios and three saved ones, and stores the old Wi-Fi and login
 * preferences. The test then starts LoginMainActivity and waits until UserPreferences marks the
 * migration as complete. After that it checks that the old file has been deleted, that the queue
 * order and converted fields are right, which saved audios remain, and that the preferences were
 * copied.
 */
package com.galtetro.app.settings;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.galtetro.app.AppTestBase;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.AudioQueue;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.login.LoginMainActivity;
import com.galtetro.app.util.DbMigrationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.*;

public class MigrationTest extends AppTestBase {

    /**
     * These columns are shared by both old tables, and each table adds one last column, so every
     * INSERT below supplies ten values.
     */
    private static final String OLD_COLUMNS = "id INTEGER, title TEXT, file TEXT, duration INTEGER, date TEXT, playposition INTEGER, comments INTEGER, likes INTEGER, downloads INTEGER";

    /** The old database's name, as the migration helper spells it. */
    private static String oldDatabaseName() throws Exception {
        // The name is read by reflection so the test writes the exact file the helper looks for.
        // The field is static, which is why get takes null.
        Field name = DbMigrationHelper.class.getDeclaredField("DATABASE_NAME");
        name.setAccessible(true);
        return (String) name.get(null);
    }

    /** The old app's database (schema version 12) and preferences, as a device upgraded from it holds them. */
    private static File oldInstall(Application app) throws Exception {
        File file = app.getDatabasePath(oldDatabaseName());
        // A fresh test app may have no databases folder yet, and the database cannot be created in
        // a folder that does not exist.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // orderPlaylist holds the queue order.
        db.execSQL("CREATE TABLE playlist (" + OLD_COLUMNS + ", orderPlaylist INTEGER)");
        db.execSQL("CREATE TABLE audios (" + OLD_COLUMNS + ", downloadstate INTEGER)");
        // Audio 1017 is inserted first but has order 2, so the expected queue 1001 then 1017 shows
        // the migration sorts by orderPlaylist rather than by insertion order. Its 3725 seconds is
        // 3600 + 2×60 + 5, which becomes "1:02:05". Its play position of 90 is expected back as
        // 90000, which is 90 × 1000.
        db.execSQL("INSERT INTO playlist VALUES (1017, 'Second in queue', 'http://audios.example/1017.mp3', 3725, '02/03/2015', 90, 1, 2, 3, 2)");
        db.execSQL("INSERT INTO playlist VALUES (1001, 'First in queue', 'http://audios.example/1001.mp3', 125, '01/03/2015', 0, 0, 0, 0, 1)");
        // Audios 1008 and 1010 have downloadstate 2 and 1009 has 1. The test expects two
        // AudioDownload rows, no row for 1009, and the status DOWNLOADED only for 1008, the one
        // whose file is a local path.
        db.execSQL("INSERT INTO audios VALUES (1008, 'Downloaded', '/sdcard/galtetro/1008.mp3', 600, '05/03/2015', 0, 0, 0, 0, 2)");
        db.execSQL("INSERT INTO audios VALUES (1009, 'Not downloaded', 'http://audios.example/1009.mp3', 600, '05/03/2015', 0, 0, 0, 0, 1)");
        db.execSQL("INSERT INTO audios VALUES (1010, 'Left online', 'http://audios.example/1010.mp3', 600, '05/03/2015', 0, 0, 0, 0, 2)");
        db.setVersion(12);
        db.close();

        // The Wi-Fi flags live in the default preferences, while the login lives in the
        // "GaltetroApp" file with its ids stored as strings. "777" and "1001" are expected back as
        // the longs 777 and 1001.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("WifiPref", true).putBoolean("ListenWifi", true).commit();
        app.getSharedPreferences("GaltetroApp", Context.MODE_PRIVATE).edit()
                .putBoolean("isLogged", true).putString("email", "ana@example.com")
                .putString("sessionId", "777").putString("userId", "1001").commit();
        return file;
    }

    @Test
    public void oldDatabaseAndPreferencesMoveIntoTheCurrentStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File old = oldInstall(app);
        // In this test, starting the login screen is the step that triggers the migration.
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        UserPreferences prefs = new UserPreferences(app);
        waitFor("the migration", prefs::isMigrationCompleted);

        assertFalse(old.exists());
        // Sorting by position makes the index checks below depend on the migrated order rather
        // than on row order.
        List<AudioQueue> queue = new Select().from(AudioQueue.class).orderBy("position ASC").execute();
        assertEquals(2, queue.size());
        assertEquals(1001L, (long) queue.get(0).getAudio().getId());
        assertEquals(1017L, (long) queue.get(1).getAudio().getId());
        Audio second = queue.get(1).getAudio();
        assertEquals("1:02:05", second.getDuration());
        assertEquals(90000, second.getPlayPosition());

        List<AudioDownload> downloads = new Select().from(AudioDownload.class).execute();
        assertEquals(2, downloads.size());
        assertEquals(Audio.Status.DOWNLOADED, ((Audio) new Select().from(Audio.class).where("_id = ?", 1008).executeSingle()).getStatus());
        assertEquals(Audio.Status.ONLINE, ((Audio) new Select().from(Audio.class).where("_id = ?", 1010).executeSingle()).getStatus());
        // Audio 1009, the one with downloadstate 1, is expected to be dropped entirely rather than
        // kept with an online status.
        assertNull(new Select().from(Audio.class).where("_id = ?", 1009).executeSingle());

        assertTrue(prefs.getWifiDownload());
        assertTrue(prefs.isListenWifi());
        assertEquals("ana@example.com", prefs.getEmail());
        assertEquals(777L, prefs.getSession());
        assertEquals(1001L, prefs.getId());
    }
}
