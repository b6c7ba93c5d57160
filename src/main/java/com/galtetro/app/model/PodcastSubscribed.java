/*
 * Records audio items from subscribed podcasts as one row per Audio, readable through the Audiable
 * interface, with clearTable emptying the whole table.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.galtetro.app.interfaces.Audiable;

@Table(name = "PodcastSubscribed", id = "_id")
public class PodcastSubscribed extends Model implements Audiable {

    /**
     * Name of the audio column, for building queries against this table.
     */
    public static final String AUDIO = "audio";

    /**
     * Unique with REPLACE: saving a second row for an audio already stored deletes the earlier row
     * and inserts the new one, so each audio appears at most once.
     */
    @Column(name = "audio", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE, index = true)
    private Audio audio;

    public PodcastSubscribed() {
        super();
    }

    public PodcastSubscribed(Audio audio) {
        this.audio = audio;
    }

    public PodcastSubscribed(Cursor cursor) {
        loadFromCursor(cursor);
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public static void clearTable() {
        new Delete().from(PodcastSubscribed.class).execute();
    }

}
