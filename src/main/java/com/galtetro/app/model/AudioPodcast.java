/*
 * Links audios to the podcast they came from, one row per pair. Both foreign keys are indexed and
 * are set to null when the referenced podcast or audio is deleted. saveAll stores a batch of
 * audios for one podcast in a transaction, and clearAudiosByPodcast removes a podcast's links by
 * its id.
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

@Table(name = "AudioPodcast", id = "_id")
public class AudioPodcast extends Model implements Audiable {

    public static final String PODCAST = "podcast";


    @Column(index = true, onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE, name = PODCAST)
    private Podcast podcast;

    @Column(onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.SET_NULL, name = "audio", index = true)
    private Audio audio;



    public AudioPodcast() {
        super();
    }

    public AudioPodcast(Audio audio) {
        this.audio = audio;
    }

    public AudioPodcast(Cursor cursor) {
        super();
        loadFromCursor(cursor);
    }

    public Podcast getPodcast() {
        return podcast;
    }

    public void setPodcast(Podcast news) {
        this.podcast = news;
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    /**
     * For each item it saves the audio, wraps it in a new row and tags the row with the podcast.
     * Nothing is removed first, so saving the same audios for a podcast twice leaves duplicate
     * rows unless clearAudiosByPodcast runs before. A null list does nothing.
     */
    public static void saveAll(ArrayList<Audio> list, Podcast podcast) {
        if (list != null) {

            ActiveAndroid.beginTransaction();
            try {
                for (Audio audio : list) {
                    audio.saveAudio();
                    AudioPodcast ap = new AudioPodcast(audio);
                    ap.setPodcast(podcast);
                    ap.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Matches on the stored podcast id. Rows whose podcast column was nulled by a deleted podcast
     * are not matched.
     */
    public static void clearAudiosByPodcast(long podcastId) {
        new Delete().from(AudioPodcast.class).where("podcast=?", podcastId).execute();

    }

}
