/*
 * Stores liked audios as rows that link an Audio to an optional user id, and keeps rows with a
 * null userId apart from rows that carry one. saveAll saves each Audio and then its link row
 * inside one transaction, while delete removes single null-user rows and clearTable empties the
 * table.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.galtetro.app.interfaces.Audiable;

import java.util.ArrayList;

@Table(name = "AudioLike", id = "_id")
public class AudioLike extends Model implements Audiable {

    public static final String AUDIO = "audio";
    public static final String USER_ID = "userId";

    /**
     * Foreign key to Audio. Deleting the referenced audio sets this column to null rather than
     * removing the like row, and the index serves the audio lookup in delete.
     */
    @Column(onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.SET_NULL, index = true)
    private Audio audio;

    @Column
    private Long userId;


    public AudioLike() {
        super();
    }

    public AudioLike(Audio audio) {
        this.audio = audio;
    }

    public AudioLike(Cursor cursor) {
        super();
        loadFromCursor(cursor);
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Removes only the rows for this audio whose userId is null, so rows tagged with a user id
     * stay. A null audio throws on getId.
     */
    public static void delete(Audio audio) {

        new Delete().from(AudioLike.class).where("audio =? AND userId IS NULL", audio.getId()).execute();
    }

    public static void clearTable() {
        new Delete().from(AudioLike.class).execute();
    }

    public static void saveAll(ArrayList<Audio> list) {

        saveAll(list, null);
    }

    /**
     * Within one transaction it deletes every row with a non-null userId, then saves each audio
     * and inserts a new link row, tagged with userId when one is given. A null list does nothing.
     * If any step throws, endTransaction runs without the success mark, so nothing is committed.
     */
    public static void saveAll(ArrayList<Audio> list, Long userId) {
        if (list != null) {

            ActiveAndroid.beginTransaction();
            try {

                new Delete().from(AudioLike.class).where("userId IS NOT NULL").execute();

                for (Audio audio : list) {
                    audio.saveAudio();
                    AudioLike audioLike = new AudioLike(audio);

                    if (userId != null)
                        audioLike.setUserId(userId);

                    audioLike.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

}
