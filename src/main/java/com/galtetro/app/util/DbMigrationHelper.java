/*
 * Opens a named SQLite database and copies its rows into the app's model classes. The helper is a
 * lazily created singleton bound to the application context. onCreate and onUpgrade do nothing, so
 * the queries work only if the tables are already there; otherwise the exception is caught and
 * printed. migratePlayListAudios turns each playlist row, in orderPlaylist order, into a saved
 * Audio plus an AudioQueue entry, and migrateDownloadedAudios turns rows with downloadstate 2 into
 * a saved Audio plus an AudioDownload. Both use initAudioFromCursor to convert a row and always
 * close their cursor.
 */
package com.galtetro.app.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.AudioQueue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DbMigrationHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 12;
    // Database Name
    private static final String DATABASE_NAME = "ivooxapp";

    private static DbMigrationHelper sInstance;

    private DbMigrationHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the instance at most once and uses the application context, so the singleton does
     * not keep the caller's activity.
     */
    private static void createInstance(Context context){
        if (sInstance == null) {
            synchronized (DbMigrationHelper.class) {
                if (sInstance == null) {
                    sInstance = new DbMigrationHelper(context.getApplicationContext());
                }
            }
        }
    }

    public static DbMigrationHelper getInstance(Context context){
        createInstance(context);
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {

    }

    /**
     * Migration playQueue from Following Table "PlayList"
     */
    public void migratePlayListAudios(){
        Cursor c = null;
        try {
            c = getWritableDatabase().query("playlist", null,
                    null, null, null, null, "orderPlaylist ASC");
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    Audio audio = initAudioFromCursor(c, Audio.Status.ONLINE);
                    audio.save();
                    // The queue index is the cursor position after sorting, not the stored order
                    // value: orders 3, 7 and 9 become 0, 1 and 2.
                    AudioQueue queue = new AudioQueue(audio, c.getPosition());
                    queue.save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Migration downloaded Audios from Following Table "Audios"
     */
    public void migrateDownloadedAudios(){
        Cursor c = null;
        try {
            c = getWritableDatabase().query("audios", null, "downloadstate = ?",
                    new String[]{"2"}, null, null, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    Audio audio = initAudioFromCursor(c, Audio.Status.DOWNLOADED);
                    // A file path starting with http marks the audio ONLINE instead of DOWNLOADED,
                    // but an AudioDownload is still created for it.
                    if (audio.getFile().startsWith("http")) {
                        audio.setStatus(Audio.Status.ONLINE);
                    }
                    AudioDownload audioD = new AudioDownload();
                    audioD.setAudio(audio);
                    audioD.setFile(audio.getFile());
                    // The audio is saved before the AudioDownload that refers to it.
                    audio.save();
                    audioD.save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Init audio from cursor
     * @param c, Audio cursor
     * @param status, Used for identify if current audio is downloaded or not
     * @return initiated Audio
     */
    public Audio initAudioFromCursor(Cursor c, Audio.Status status){
        // The constructor reads the row first; the setters below then override duration, dates,
        // counters, status and id.
        Audio a = new Audio(c);
        Long duration = c.getLong(c.getColumnIndex("duration"));
        a.setDurationvalue(duration);
        // Durations of an hour or more get an hours field: 3725 formats as 1:02:05, while 125
        // formats as 02:05.
        if (duration / 3600 > 0) {
            a.setDuration(String.format("%d:%02d:%02d", duration / 3600, (duration % 3600) / 60, (duration % 60)));
        } else {
            a.setDuration(String.format("%02d:%02d", (duration % 3600) / 60, (duration % 60)));
        }
        try{
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            // The date column is parsed as day/month/year at midnight in the device's time zone
            // and stored as seconds; a missing or differently formatted value leaves the timestamp
            // unset.
            calendar.setTime(format.parse(c.getString(c.getColumnIndex("date"))));
            a.setUplodateTimestamp(calendar.getTimeInMillis()/1000);
        } catch (Exception e){
            e.printStackTrace();
        }
        // The stored play position is multiplied by 1000, so 90 becomes 90000.
        a.setPlayPosition(c.getInt(c.getColumnIndex("playposition"))*1000);
        a.setNumcomments(c.getInt(c.getColumnIndex("comments")));
        a.setNumrecommends(c.getInt(c.getColumnIndex("likes")));
        // The legacy column names map to other fields: likes go to recommends and downloads go to
        // views.
        a.setNumviews(c.getInt(c.getColumnIndex("downloads")));
        a.setStatus(status);
        // The id column sets the Audio's id.
        a.setId(c.getLong(c.getColumnIndex("id")));
        return a;
    }
}
