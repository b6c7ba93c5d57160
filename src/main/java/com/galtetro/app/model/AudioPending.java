/*
 * Holds the pending audios, with at most one row per Audio because the audio column is unique with
 * REPLACE on conflict. saveAll writes each Audio and its pending row in one transaction, and
 * deleteAudio and clearTable remove rows.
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

@Table(name = "AudioPending", id = "_id")
public class AudioPending extends Model implements Audiable {

    public static final String AUDIO = "audio";

    @Column(onUniqueConflict = Column.ConflictAction.REPLACE, index = true, unique = true, name = AUDIO, onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Audio audio;

    public AudioPending() {
        super();
    }

    public AudioPending(Audio audio) {
        this.audio = audio;
    }

    public AudioPending(Cursor cursor) {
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
        // A null list is ignored, and an empty list opens and commits an empty transaction.
        if (list != null) {

            ActiveAndroid.beginTransaction();
            try {
                for (Audio audio : list) {
                    // The referenced audio is saved first so it has an id that the new row's
                    // foreign key can store.
                    audio.saveAudio();
                    AudioPending mu = new AudioPending(audio);
                    mu.save();
                }
                // Marking success before endTransaction commits the batch. If a save throws, the
                // finally block ends the transaction unmarked and every row written so far is
                // rolled back.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    public static void clearTable() {
        new Delete().from(AudioPending.class).execute();
    }

    /**
     * Takes the audio's id, not this table's row id, and deletes the pending row that refers to
     * it.
     */
    public static void deleteAudio(Long id) {
        new Delete().from(AudioPending.class).where("audio =? ", id).execute();

    }
}
