/*
 * Keeps the top radio list as rows that reference saved Radio rows, readable through Radiable.
 * saveAll swaps the whole list in one transaction. delete drops the rows of a single radio, and
 * clearTable empties the table.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.galtetro.app.interfaces.Radiable;

import java.util.ArrayList;

@Table(name = "RadioTop", id = "_id")
public class RadioTop extends Model implements Radiable {

    /**
     * Name of the radio reference column, for queries on this table.
     */
    public static final String RADIO = "radio";

    /**
     * Declared so that deleting the referenced radio row sets this column to null and leaves the
     * top row with no radio.
     */
    @Column(index = true, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.SET_NULL)
    private Radio radio;

    public RadioTop() {
        super();
    }

    public RadioTop(Radio radio) {
        this.radio = radio;
    }

    public RadioTop(Cursor c) {
        loadFromCursor(c);
    }

    @Override
    public Radio getRadio() {
        return radio;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    /**
     * Filters on the radio's row id; a null radio throws NullPointerException.
     */
    public static void delete(Radio radio) {
        new Delete().from(RadioTop.class).where("radio =?", radio.getId()).execute();
    }

    public static void clearTable() {
        new Delete().from(RadioTop.class).execute();
    }

    /**
     * The old rows are cleared inside the same transaction as the inserts, so a failing save rolls
     * back to the previous list instead of leaving it empty. Rows are inserted in list order, so
     * their row ids rise in that order. A null list changes nothing, while an empty list clears
     * the table.
     */
    public static void saveAll(ArrayList<Radio> radios) {
        if (radios != null) {
            ActiveAndroid.beginTransaction();
            try {
                new Delete().from(RadioTop.class).execute();

                for (Radio radio : radios) {
                    radio.save();
                    RadioTop radioTop = new RadioTop(radio);
                    radioTop.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }
}
