/*
 * A suggested audio grouped into a named section, with the section's id and audio count stored on
 * each row. Nothing here saves or deletes in bulk, so callers build rows with the four-argument
 * constructor and save them themselves.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.galtetro.app.interfaces.Audiable;

@Table(name = "AudioSuggestion", id = "_id")
public class AudioSuggestion extends Model implements Audiable {

    public static final String SECTION = "section";


    /**
     * Indexed without a unique constraint, so one audio can appear in several sections. Deleting
     * the audio nulls this column but keeps the row.
     */
    @Column(onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.SET_NULL, name = "audio", index = true)
    private Audio audio;

    @Column(name = SECTION)
    protected String section;

    @Column
    protected int sectionId;

    /**
     * Stored as given; nothing here checks it against how many rows are actually saved for the
     * section.
     */
    @Column
    protected int numAudios;

    public AudioSuggestion() {
        super();
    }

    public AudioSuggestion(Audio audio, String section, int sectionId, int numAudios) {
        super();
        this.audio = audio;
        this.section = section;
        this.sectionId = sectionId;
        this.numAudios = numAudios;

    }

    public AudioSuggestion(Cursor cursor) {
        super();
        loadFromCursor(cursor);
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public int getNumAudios() {
        return numAudios;
    }

    public void setNumAudios(int numAudios) {
        this.numAudios = numAudios;
    }

}
