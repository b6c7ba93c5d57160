/*
 * Holds the audios of a search, with at most one row per Audio because the audio column is unique
 * with REPLACE on conflict. saveAll stores a batch in one transaction and saveSearch stores a
 * single row. Both save the Audio before the row that refers to it.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.galtetro.app.interfaces.Audiable;

import java.util.ArrayList;

@Table(name = "AudioSearch", id = "_id")
public class AudioSearch extends Model implements Audiable {



    @Column(onUniqueConflict = Column.ConflictAction.REPLACE, index = true, unique = true, name = "audio", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Audio audio;

    public AudioSearch() {
        super();
    }

    public AudioSearch(Audio audio) {
        this.audio = audio;
    }

    public AudioSearch(Cursor cursor) {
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

    /**
     * Method for save all the list of audios in the transaction
     *
     * @param list audios to save
     */
    public static void saveAll(ArrayList<Audio> list) {
        // A null list is skipped, and any exception ends the transaction without committing.
        if (list != null) {

            ActiveAndroid.beginTransaction();
            try {
                for (Audio audio : list) {
                    audio.saveAudio();
                    AudioSearch mu = new AudioSearch(audio);
                    mu.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Saves the wrapped audio, if there is one, then this row, and returns the row id reported by
     * Model.save. A null audio is stored as a null column.
     */
    public long saveSearch() {
        if (audio != null)
            audio.saveAudio();
        return super.save();
    }
}
