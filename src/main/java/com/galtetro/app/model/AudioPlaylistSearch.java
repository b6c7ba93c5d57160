/*
 * Marks which playlists belong to the current search results, with one row per playlist because
 * the audioPlaylist column is unique. saveAll saves each playlist and makes sure it has a search
 * row, all in one transaction, and clearTable empties the set. Deleting a playlist cascades to its
 * row here.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "AudioPlaylistSearch", id = "_id")
public class AudioPlaylistSearch extends Model {

    public static final String AUDIOPLAYLIST = "audioPlaylist";

    @Column(onUniqueConflict = Column.ConflictAction.REPLACE,index = true, unique = true, name = AUDIOPLAYLIST, onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    private AudioPlaylist audioPlaylist;

    public AudioPlaylistSearch(Cursor cursor) {
        super();
        loadFromCursor(cursor);
    }

    public AudioPlaylistSearch() {
    }

    public AudioPlaylistSearch(AudioPlaylist audioPlaylist) {
        this.audioPlaylist = audioPlaylist;
    }

    public AudioPlaylist getAudioPlaylist() {
        return audioPlaylist;
    }

    public void setAudioPlaylist(AudioPlaylist audioPlaylist) {
        this.audioPlaylist = audioPlaylist;
    }

    public static void clearTable() {
        new Delete().from(AudioPlaylistSearch.class).execute();
    }

    /**
     * A null list is ignored. A failure in any save leaves the transaction unmarked, so the batch
     * rolls back.
     */
    public static void saveAll(List<AudioPlaylist> list) {
        if (list != null) {

            ActiveAndroid.beginTransaction();
            try {
                for (AudioPlaylist playlist : list) {
                    // Saving the playlist first gives it the id used both by the lookup below and
                    // as the new row's foreign key.
                    playlist.save();

                    // Reuses an existing row for this playlist instead of inserting another. For a
                    // playlist with id 5 that is already listed, that same row is found and saved
                    // again.
                    AudioPlaylistSearch audioPlaylistSearch = new Select().from(AudioPlaylistSearch.class).where("audioPlaylist=?", playlist.getId()).executeSingle();
                    if (audioPlaylistSearch == null)
                        audioPlaylistSearch = new AudioPlaylistSearch(playlist);

                    audioPlaylistSearch.save();
                }

                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }
}
