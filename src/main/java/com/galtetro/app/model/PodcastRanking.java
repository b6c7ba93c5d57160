/*
 * Stores a ranking list as rows that each point at a saved Podcast row, readable through
 * Podcastable. saveAll writes the podcasts and their ranking rows inside one transaction.
 * clearTable empties the ranking table and leaves the podcast rows in place.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.galtetro.app.interfaces.Podcastable;

import java.util.List;

@Table(name = "PodcastRanking", id = "_id")
public class PodcastRanking extends Model implements Podcastable {

    /**
     * Declared so that deleting the referenced podcast row sets this column to null, after which
     * getPodcast returns null.
     */
    @Column(index = true, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.SET_NULL)
    private Podcast podcast;

    public PodcastRanking() {
        super();
    }

    public PodcastRanking(Podcast podcast) {
        this.podcast = podcast;
    }
    
    public PodcastRanking(Cursor cursor) {
        loadFromCursor(cursor);
    }

    @Override
    public Podcast getPodcast() {
        return podcast;
    }

    public void setPodcast(Podcast podcast) {
        this.podcast = podcast;
    }

    public static void clearTable() {
        new Delete().from(PodcastRanking.class).execute();
    }

    /**
     * Each podcast is saved before its ranking row, so the reference has a row id to store. Rows
     * are appended, not replaced, so call clearTable first to rebuild the list. If any save
     * throws, endTransaction runs without the success mark and every write from this call rolls
     * back. A null list does nothing.
     */
    public static void saveAll(List<Podcast> podcasts) {
        if (podcasts != null) {
            ActiveAndroid.beginTransaction();
            try {
                for (Podcast podcast : podcasts) {
                    podcast.save();
                    PodcastRanking podcastRanking = new PodcastRanking(podcast);
                    podcastRanking.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

}
