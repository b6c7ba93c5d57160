package com.galtetro.app.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.galtetro.app.R;

import java.lang.reflect.Type;

/**
 * An online radio station, stored in table "Radio" keyed by "_id". RadioLike, RadioTop,
 * RadioSearch and RadioRelated point here through their radio columns, and the related list
 * selects radios by the subcategoryid column. It is also its own Gson serializer, used to pass the
 * radio to a cast receiver.
 */
@Table(name = "Radio", id = "_id")
public class Radio extends Model implements Parcelable, JsonSerializer<Radio>, Track {

    public static final String SUBCATEGORY_ID = "subcategoryid";

    @Column
    private String title;
    @Column
    private String name;
    @Column
    private String image;
    /**
     * Stream URL, possibly of an m3u play list.
     */
    @Column
    private String file;
    /**
     * Title of the radio category.
     */
    @Column
    private String subcategory;
    /**
     * Id of the radio category, kept as text: it is compared as a SQL argument and parsed back
     * with Long.parseLong.
     */
    @Column
    private String subcategoryid;
    @Column
    private int numrecommends;

    public static final Parcelable.Creator<Radio> CREATOR = new Parcelable.Creator<Radio>() {
        @Override
        public Radio createFromParcel(Parcel source) {
            return new Radio(source);
        }

        @Override
        public Radio[] newArray(int size) {
            return new Radio[size];
        }
    };

    public Radio() {
        super();
    }

    public Radio(Cursor cursor) {
        loadFromCursor(cursor);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public String getFile() {
        return file;
    }

    @Override
    public void setFile(String file) {
        this.file = file;
    }

    /**
     * A radio has no channel: its category title takes that place.
     */
    @Override
    public String getChanneltitle() {
        return subcategory;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public String getSubcategoryid() {
        return subcategoryid;
    }

    public void setSubcategoryid(String subcategoryid) {
        this.subcategoryid = subcategoryid;
    }

    public int getNumrecommends() {
        return numrecommends;
    }

    public void setNumrecommends(int numrecommends) {
        this.numrecommends = numrecommends;
    }

    /**
     * Artwork used when the radio has no image.
     */
    public int getDefaultIconRes() {
        return R.drawable.ic_launcher;
    }

    //PARCELABLE
    protected Radio(Parcel in) {
        // Read in the order writeToParcel writes. The id may be null on a radio never saved.
        setId((Long) in.readValue(Long.class.getClassLoader()));
        title = in.readString();
        name = in.readString();
        image = in.readString();
        file = in.readString();
        subcategory = in.readString();
        subcategoryid = in.readString();
        numrecommends = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(getId());
        dest.writeString(title);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(file);
        dest.writeString(subcategory);
        dest.writeString(subcategoryid);
        dest.writeInt(numrecommends);
    }

    @Override
    public JsonElement serialize(Radio src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("id", src.getId());
        json.addProperty("title", src.getTitle());
        json.addProperty("name", src.getName());
        json.addProperty("image", src.getImage());
        json.addProperty("file", src.getFile());
        json.addProperty("subcategory", src.getSubcategory());
        json.addProperty("subcategoryid", src.getSubcategoryid());
        json.addProperty("numrecommends", src.getNumrecommends());
        return json;
    }
}
