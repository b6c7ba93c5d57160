/*
 * Holds the radios related to the current one as one row per radio, each referencing a saved Radio
 * row. saveAll adds rows inside one transaction, and deleteAll clears the table.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

import java.util.ArrayList;

@Table(name = "RadioRelated", id = "_id")
public class RadioRelated extends Model {

    public static final String RADIO = "radio";

    /**
     * Unique with REPLACE, so saving a radio that already has a row deletes the older row and
     * keeps the new one. Deleting the radio row is declared to null this column.
     */
    @Column(name = "radio", index = true, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.SET_NULL, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    private Radio radio;


    public RadioRelated() {
        super();
    }

    public RadioRelated(Radio radio) {
        this.radio = radio;
    }

    public RadioRelated(Cursor cursor) {
        loadFromCursor(cursor);
    }

    public Radio getRadio() {
        return radio;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    /**
     * Appends without clearing, so call deleteAll first for a fresh list. Duplicates collapse: for
     * radios A, B, A the second A replaces the first, leaving two rows with A's the newer. Any
     * throw rolls back the whole batch, and a null list does nothing.
     */
    public static void saveAll(ArrayList<Radio> radios) {
        if (radios != null) {
            ActiveAndroid.beginTransaction();
            try {
                for (Radio radio : radios) {
                    radio.save();
                    RadioRelated search = new RadioRelated(radio);
                    search.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    public static void deleteAll() {
        new Delete().from(RadioRelated.class).execute();
    }

}
