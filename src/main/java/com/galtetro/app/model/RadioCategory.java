package com.galtetro.app.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

import java.util.ArrayList;

/**
 * A radio category, stored in table "RadioCategory" keyed by "_id" and listed by ordenation. Its
 * id is the idCategory of the radio requests.
 */
@Table(name = "RadioCategory", id = "_id")
public class RadioCategory extends Model implements Parcelable {

    public static final String ORDENATION = "ordenation";

    @Column
    private String title;
    @Column
    private String image;
    @Column
    private int ordenation;

    public static final Creator<RadioCategory> CREATOR = new Creator<RadioCategory>() {
        @Override
        public RadioCategory createFromParcel(Parcel in) {
            return new RadioCategory(in);
        }

        @Override
        public RadioCategory[] newArray(int size) {
            return new RadioCategory[size];
        }
    };

    public RadioCategory() {
        super();
    }

    public RadioCategory(Cursor cursor) {
        loadFromCursor(cursor);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getOrdenation() {
        return ordenation;
    }

    public void setOrdenation(int ordenation) {
        this.ordenation = ordenation;
    }

    /**
     * Replaces every row in one transaction; a null list does nothing. Each row's ordenation is
     * its position in the list, so the stored order is the server's. If a save throws, the old
     * rows are kept.
     */
    public static void saveAll(ArrayList<RadioCategory> categories) {
        if (categories != null) {
            ActiveAndroid.beginTransaction();
            try {
                new Delete().from(RadioCategory.class).execute();
                int ordenation = 0;
                for (RadioCategory category : categories) {
                    category.setOrdenation(ordenation++);
                    category.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    //PARCELABLE
    protected RadioCategory(Parcel in) {
        // Read in the order writeToParcel writes.
        setId((Long) in.readValue(Long.class.getClassLoader()));
        title = in.readString();
        image = in.readString();
        ordenation = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(getId());
        dest.writeString(title);
        dest.writeString(image);
        dest.writeInt(ordenation);
    }
}
