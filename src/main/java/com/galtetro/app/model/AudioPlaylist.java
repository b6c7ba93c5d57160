/*
 * A persisted playlist with a name, description, owning user id, current index and shared flag;
 * its entries live in AudioPlaying rows that point back at it. It can be passed between Android
 * components as a Parcelable, but only currentIndex, name and userid go through the parcel.
 * getAudios returns the entries in their stored order.
 */
package com.galtetro.app.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@Table(name = "AudioPlaylist", id = "_id")
public class AudioPlaylist extends Model implements Parcelable {

    public static final String SHARED = "shared";

    /**
     * The SerializedName annotations let Gson map the JSON keys title, description and user onto
     * these fields.
     */
    @Column
    @SerializedName("title")
    private String name;
    @Column
    @SerializedName("description")
    private String description;
    @Column
    @SerializedName("user")
    private long userid;
    /**
     * Index of the current entry, kept as a column so it survives reloading the playlist.
     */
    @Column
    private int currentIndex;

    @Column(name = SHARED)
    private boolean shared;

    public AudioPlaylist() {
        super();
    }


    public AudioPlaylist(String name) {
        super();
        this.name = name;
    }

    public AudioPlaylist(String name, String description) {
        super();
        this.name = name;
        this.description = description;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (int, string, long).
     * Changing one side without the other mixes up the values.
     */
    protected AudioPlaylist(Parcel in) {
        currentIndex = in.readInt();
        name = in.readString();
        userid = in.readLong();
    }

    public static final Creator<AudioPlaylist> CREATOR = new Creator<AudioPlaylist>() {
        @Override
        public AudioPlaylist createFromParcel(Parcel in) {
            return new AudioPlaylist(in);
        }

        @Override
        public AudioPlaylist[] newArray(int size) {
            return new AudioPlaylist[size];
        }
    };

    public AudioPlaylist(int index, String name) {
        super();
        currentIndex = index;
        this.name = name;
    }

    public AudioPlaylist(Cursor cursor) {
        super();
        loadFromCursor(cursor);

    }

    public long getUserid() {
        return userid;
    }

    public void setUserid(long user) {
        this.userid = user;
    }

    /**
     * Returns the AudioPlaying rows whose playlist column references this playlist, with no
     * ordering; use getAudios when order matters.
     */
    public List<AudioPlaying> audios() {
        return getMany(AudioPlaying.class, "playlist");
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public String getName() {
        return name;
    }

    public void setName(String string) {
        this.name = string;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(currentIndex);
        dest.writeString(name);
        dest.writeLong(userid);
    }

    /**
     * Selects this playlist's entries sorted by position ascending and unwraps each one to its
     * Audio. Rows at positions 0, 1 and 2 give their audios in that order. An entry with a null
     * audio adds a null element, and a playlist with no entries gives an empty list.
     */
    public List<Audio> getAudios() {

        List<AudioPlaying> audioPlayingList = new Select().from(AudioPlaying.class).where("playlist=?", getId()).orderBy(AudioPlaying.INDEX + " ASC").execute();

        List<Audio> audios = new ArrayList<>();
        for (AudioPlaying audioPlaying : audioPlayingList) {
            audios.add(audioPlaying.getAudio());
        }

        return audios;
    }
}
