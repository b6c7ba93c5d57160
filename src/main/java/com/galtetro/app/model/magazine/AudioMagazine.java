package com.galtetro.app.model.magazine;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.galtetro.app.interfaces.Audiable;
import com.galtetro.app.model.Audio;

/**
 * Class representing a Audio and separate it as inside a Magazine Item
 */
@Table(name = "AudioMagazine", id = "_id")
public class AudioMagazine extends Model implements Audiable {

    // Constants to use in Queries
    public static final String AUDIO = "audio";
    /**
     * These values must equal the column names. MagazineItem.getMagazineAudios passes the literal
     * "magazine_item", so renaming MAGAZINE_ITEM needs that literal changed too.
     */
    public static final String MAGAZINE_ITEM = "magazine_item";
    /**
     * Magazine.saveMagazine deletes a week's rows by filtering on this column. The audio column is
     * unique with REPLACE, so saving a second link for the same audio replaces the earlier row.
     */
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String ISSUE = "issue";

    /**
     * Audio to mark Audio belong to the Magazine Item
     */
    @Column(name = AUDIO, index = true, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.SET_NULL)
    private Audio audio;

    /**
     * Magazine Item to mark Audio belong to the Magazine Item
     */
    @Column(name = MAGAZINE_ITEM, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.CASCADE)
    private MagazineItem magazineItem;

    /**
     * Starting date of the audio in the magazine
     */
    @Column
    private long startDate;

    /**
     * Last date of the audio in the magazine
     */
    @Column
    private long endDate;

    /**
     * Magazine issue to mark Audio belong to the Magazine Item
     */
    @Column
    private int issue;

    // Default constructor
    public AudioMagazine() {
        super();
    }

    /**
     * Initialize Audio and Magazine Relations from audio and magazine Item
     * @param audio Audio
     * @param magazineItem Magazine Item
     */
    public AudioMagazine(Audio audio, MagazineItem magazineItem) {
        // Dates and issue stay 0 here. MagazineItem.saveMagazineItem copies them from the item's
        // magazine before saving.
        super();
        this.audio = audio;
        this.magazineItem = magazineItem;
    }

    /**
     * Inicializa la relación de Audio/Magazine a partir de un cursor
     * @param cursor Cursor
     */
    public AudioMagazine(Cursor cursor) {
        // The cursor must already be positioned on the row to load.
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

    public MagazineItem getMagazineItem() {
        return magazineItem;
    }

    public void setMagazineItem(MagazineItem magazineItem) {
        this.magazineItem = magazineItem;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public int getIssue() {
        return issue;
    }

    public void setIssue(int issue) {
        this.issue = issue;
    }
}
