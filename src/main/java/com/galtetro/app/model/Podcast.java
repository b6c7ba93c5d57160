/*
 * Persists a podcast row through ActiveAndroid, passes it between Android components as a
 * Parcelable, and lets Gson fill it from JSON. Parcel writing and the Parcel constructor mirror
 * each other field for field. They carry the row id, so an unparcelled copy still saves onto the
 * same row. The update timestamp is stored as given when present. When it is zero, getUpdateValue
 * derives it from the day/month/year text in lastupdate and caches it on the object. getPodcast
 * looks a row up by its id and returns null instead of throwing.
 */
package com.galtetro.app.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@Table(name = "Podcast", id = "_id")
public class Podcast extends Model implements Parcelable {

    @Column
    private String name;
    @Column
    private String description;
    @Column
    private String image;
    @Column
    private String channelname;
    @Column
    private int channelid;
    @Column
    private int ranking;
    @Column
    private String lastupdatetext;
    @Column
    private String lastupdate;
    /**
     * Gson fills this from the JSON key lastupdatetimestamp, while the database column keeps the
     * field name. Zero means no timestamp, which getUpdateValue takes as the cue to parse
     * lastupdate instead.
     */
    @Column
    @SerializedName("lastupdatetimestamp")
    private long updatevalue;
    @Column
    private int numaudios;

    /**
     * This is neither a column nor parcelled. Every instance, including one rebuilt from a parcel,
     * starts with this two-digit day, two-digit month, four-digit year pattern in the default
     * locale and time zone. A format set through setSdf stays on that one object.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");


    public Podcast() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, a row id presence flag and the
     * row id (when present) first. Changing one side alone shifts every later value.
     */
    protected Podcast(Parcel in) {
        if (in.readInt() != 0) {
            setId(in.readLong());
        }
        setName(in.readString());
        setDescription(in.readString());
        setImage(in.readString());
        setChannelname(in.readString());
        setChannelid(in.readInt());
        setRanking(in.readInt());
        setLastupdatetext(in.readString());
        setLastupdate(in.readString());
        setUpdateValue(in.readLong());
        setNumaudios(in.readInt());
    }

    public static final Creator<Podcast> CREATOR = new Creator<Podcast>() {
        @Override
        public Podcast createFromParcel(Parcel in) {
            return new Podcast(in);
        }

        @Override
        public Podcast[] newArray(int size) {
            return new Podcast[size];
        }
    };

    /**
     * Fills the fields from the cursor's current row, so the caller must move the cursor to that
     * row first.
     */
    public Podcast(Cursor cursor) {
        this();
        loadFromCursor(cursor);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getChannelname() {
        return channelname;
    }

    public void setChannelname(String channelname) {
        this.channelname = channelname;
    }

    public int getChannelid() {
        return channelid;
    }

    public void setChannelid(int channelid) {
        this.channelid = channelid;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    public String getLastupdatetext() {
        return lastupdatetext;
    }

    public void setLastupdatetext(String lastupdatetext) {
        this.lastupdatetext = lastupdatetext;
    }

    public String getLastupdate() {
        return lastupdate;
    }

    public void setLastupdate(String lastupdate) {
        this.lastupdate = lastupdate;
    }

    public SimpleDateFormat getSdf() {
        return sdf;
    }

    public void setSdf(SimpleDateFormat sdf) {
        this.sdf = sdf;
    }

    public void setUpdateValue(long updatevalue) {
        this.updatevalue = updatevalue;
    }

    /**
     * Parsing happens only while the stored value is zero and the date text is non-empty. On
     * success the milliseconds of local midnight are kept through setUpdateValue, so later calls
     * skip the parse, though the row changes only on a later save. Text that does not fit the
     * pattern logs the exception and leaves the result at 0.
     */
    public long getUpdateValue() {
        if (updatevalue == 0 && !TextUtils.isEmpty(lastupdate)) {
            //No timestamp set: derive it from the date text
            Date date = null;
            try {
                date = sdf.parse(lastupdate);
                setUpdateValue(date.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return updatevalue;
    }

    public int getNumaudios() {
        return numaudios;
    }

    public void setNumaudios(int numaudios) {
        this.numaudios = numaudios;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Long id = getId();
        // A presence flag comes before the id because an unsaved model has a null id and Parcel
        // has no nullable long. The Parcel constructor reads the flag to decide whether a long
        // follows.
        dest.writeInt(id != null ? 1 : 0);
        if (id != null) {
            dest.writeLong(id);
        }
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeString(channelname);
        dest.writeInt(channelid);
        dest.writeInt(ranking);
        dest.writeString(lastupdatetext);
        dest.writeString(lastupdate);
        dest.writeLong(updatevalue);
        dest.writeInt(numaudios);
    }

    /**
     * Matches on the _id column. Returns null when no row has that id, and also when the query
     * throws, because the exception is swallowed.
     */
    public static Podcast getPodcast(Long idPodcast) {
        Podcast podcast = null;
        try {
            podcast = new Select()
                    .from(Podcast.class)
                    .where("_id=?", idPodcast)
                    .executeSingle();
        } catch (Exception E) {
        }
        return podcast;
    }
}
