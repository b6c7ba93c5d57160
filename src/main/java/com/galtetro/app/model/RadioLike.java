/*
 * Keeps the set of liked radios as rows that reference saved Radio rows, readable through
 * Radiable. saveAll replaces the whole set in one transaction. delete removes the likes of a
 * single radio, and clearTable empties the table.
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

@Table(name = "RadioLike", id = "_id")
public class RadioLike extends Model implements Radiable {

    /**
     * Name of the radio reference column, for building queries against this table.
     */
    public static final String RADIO = "radio";

    /**
     * Declared so that deleting the referenced radio row sets this column to null.
     */
    @Column(index = true, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.SET_NULL)
    private Radio radio;

    public RadioLike() {
        super();
    }

    public RadioLike(Radio radio) {
        this.radio = radio;
    }

    public RadioLike(Cursor c) {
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
     * Matches rows by the radio's row id, so a null radio throws NullPointerException before any
     * query runs.
     */
    public static void delete(Radio radio) {
        new Delete().from(RadioLike.class).where("radio =?", radio.getId()).execute();
    }

    public static void clearTable() {
        new Delete().from(RadioLike.class).execute();
    }

    /**
     * The clear and the inserts share one transaction, so if any save throws, the rollback
     * restores the previous likes. An empty list leaves the table empty, while a null list changes
     * nothing. Each radio is saved before its like row so the reference has a row id.
     */
    public static void saveAll(ArrayList<Radio> radios) {
        if (radios != null) {
            ActiveAndroid.beginTransaction();
            try {
                new Delete().from(RadioLike.class).execute();

                for (Radio radio : radios) {
                    radio.save();
                    RadioLike audioLike = new RadioLike(radio);
                    audioLike.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

}
