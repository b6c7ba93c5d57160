/*
 * A queue entry that pairs an Audio with a position. There are no static helpers here, so callers
 * set positions and save entries themselves.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.galtetro.app.interfaces.Audiable;

@Table(name = "AudioQueue", id = "_id")
public class AudioQueue extends Model implements Audiable {

    public static final String AUDIO = "audio";
    public static final String PLAYLIST = "playlist";
    public static final String INDEX = "position";

    /**
     * Column name defaults to the field name, and no foreign-key actions are declared.
     */
    @Column
    private Audio audio;

    /**
     * Stored in the "position" column; nothing here keeps positions unique or contiguous.
     */
    @Column(name = INDEX)
    private int position;

    public AudioQueue() {
        super();
    }

    public AudioQueue(Audio audio, int position) {
        super();
        this.audio = audio;
        this.position = position;
    }

    public AudioQueue(Cursor cursor) {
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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
