/*
 * Keeps one search result as a row that references a saved Podcast. saveSearch writes the podcast
 * first and then the reference row.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.galtetro.app.interfaces.Podcastable;

@Table(name = "PodcastSearch", id = "_id")
public class PodcastSearch extends Model implements Podcastable {

    @Column(index = true, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.SET_NULL)
    private Podcast podcast;

    public PodcastSearch() {
        super();
    }

    public PodcastSearch(Podcast podcast) {
        this.podcast = podcast;
    }

    public PodcastSearch(Cursor cursor) {
        loadFromCursor(cursor);
    }

    @Override
    public Podcast getPodcast() {
        return podcast;
    }

    public void setPodcast(Podcast podcast) {
        this.podcast = podcast;
    }

    /**
     * The podcast is saved first so its row id exists for the reference column; with a null
     * podcast the column stays null. Returns the row id of this search row.
     */
    public long saveSearch() {
        if (podcast != null) {
            podcast.save();
        }
        return save();
    }

}
