/*
 * Stores the ordered entries of an AudioPlaylist, one row per entry with a position column.
 * saveAll replaces a playlist's whole list and renumbers positions from zero, and
 * AudioPlaylist.getAudios reads them back sorted by position. The playlist foreign key cascades,
 * so deleting a playlist deletes its rows.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.galtetro.app.interfaces.Audiable;

import java.util.List;

@Table(name = "AudioPlaying", id = "_id")
public class AudioPlaying extends Model implements Audiable {

    public static final String AUDIO = "audio";
    public static final String PLAYLIST = "playlist";
    public static final String INDEX = "position";

    /**
     * Cascades on both delete and update: removing the playlist removes these rows, and a changed
     * playlist id is carried into them.
     */
    @Column(onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.CASCADE, name = PLAYLIST)
    private AudioPlaylist playlist;

     @Column(name=AUDIO)
    private Audio audio;

    /**
     * Zero-based order of the entry within its playlist, kept in the "position" column that
     * AudioPlaylist sorts on.
     */
    @Column(name = INDEX)
    private int position;

    public AudioPlaying() {
        super();
    }

    public AudioPlaying(Audio audio, int position) {
        super();
        this.audio = audio;
        this.position = position;
    }

    public AudioPlaying(Cursor cursor) {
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

    public AudioPlaylist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(AudioPlaylist playlist) {
        this.playlist = playlist;
    }

    /**
     * Deletes every row of the given playlist; playlist must be non-null.
     */
    public static void clearTable(AudioPlaylist playlist) {
        new Delete().from(AudioPlaying.class).where("playlist=?", playlist.getId()).execute();
    }

    /**
     * Method for save all the list of audiosPlaying in the transaction
     *
     * @param list audios to save, replacing the current ones of the playlist
     */
    public static void saveAll(List<AudioPlaying> list, AudioPlaylist playlist) {
        if (list != null) {

            ActiveAndroid.beginTransaction();
            try {

                // Clearing inside the same transaction makes the save a full replace, so a later
                // failure also rolls back the deletion.
                clearTable(playlist);

                // Positions come from list order, not from the items' own values. A list of three
                // entries is stored as positions 0, 1 and 2 even if they held 4, 7 and 9 before.
                int position = 0;
                for (AudioPlaying audioPlaying : list) {
                    // Entries without an audio are still saved, with a null audio column.
                    if (audioPlaying.getAudio() != null)
                        audioPlaying.getAudio().saveAudio();
                    audioPlaying.setPlaylist(playlist);
                    audioPlaying.setPosition(position);
                    audioPlaying.save();
                    position++;
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }

        }
    }

}
