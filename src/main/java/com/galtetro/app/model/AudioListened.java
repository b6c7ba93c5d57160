/*
 * Keeps one row per listened Audio. The audio column is unique with REPLACE, so saving a second
 * row for the same audio overwrites the first. Rows are removed one audio at a time or all at
 * once.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.galtetro.app.interfaces.Audiable;

@Table(name = "AudioListened", id = "_id")
public class AudioListened extends Model implements Audiable {

    public static final String AUDIO = "audio";

    @Column(onUniqueConflict = Column.ConflictAction.REPLACE, index = true, unique = true, name = AUDIO, onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Audio audio;

    public AudioListened(Audio audio) {
        this.audio = audio;
    }

    public AudioListened(Cursor cursor) {
        super();
        loadFromCursor(cursor);
    }

    public AudioListened() {
        super();
    }

    /**
     * Deletes the row whose audio column equals this audio's id. Because the column is unique, at
     * most one row matches.
     */
    public static void delete(Audio audio) {
        new Delete().from(AudioListened.class).where("audio =?", audio.getId()).execute();
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public static void clearTable() {
        new Delete().from(AudioListened.class).execute();
    }
}
