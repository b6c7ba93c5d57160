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
 * A "surprise me" topic, stored in table "Topic" keyed by "_id". SurpriseMeAudio rows point here
 * through their topic column.
 */
@Table(name = "Topic", id = "_id")
public class Topic extends Model implements Parcelable {

    @Column
    private String name;
    @Column
    private String image;

    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    public Topic() {
        super();
    }

    public Topic(Cursor cursor) {
        loadFromCursor(cursor);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Replaces every row in one transaction; a null list does nothing. If a save throws, the old
     * rows are kept.
     */
    public static void saveAll(ArrayList<Topic> topics) {
        if (topics != null) {
            ActiveAndroid.beginTransaction();
            try {
                new Delete().from(Topic.class).execute();
                for (Topic topic : topics) {
                    topic.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    //PARCELABLE
    protected Topic(Parcel in) {
        // Read in the order writeToParcel writes.
        setId((Long) in.readValue(Long.class.getClassLoader()));
        name = in.readString();
        image = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(getId());
        dest.writeString(name);
        dest.writeString(image);
    }
}
