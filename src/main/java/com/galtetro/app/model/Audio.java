/*
 * Models one audio episode as an ActiveAndroid row in the Audio table; the same object can also be
 * passed between components as a Parcelable and written to JSON through Gson. Incoming data is set
 * on these fields and then goes through saveAudio. Before writing, saveAudio reads any stored row
 * with the same id and keeps that row's play position, download status, progress and link in place
 * of the incoming values. queueAudio marks the audio DOWNLOADING and adds an AudioDownload row,
 * and saveAudio resets a stored non-ONLINE status to ONLINE once no such row exists. The parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.galtetro.app.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.galtetro.app.interfaces.Audiable;
import com.galtetro.app.ui.dialog.ContentDialogFragment;
import com.galtetro.app.util.GaltetroUtils;

import java.lang.reflect.Type;
import java.util.List;

@Table(name = "Audio", id = "_id")
public class Audio extends Model implements Parcelable, JsonSerializer<Audio>, Audiable, Track {

    //Fields
    @Column
    @SerializedName("downloads")
    protected int numviews;
    @Column
    protected int unread;
    @Column
    protected boolean donation;
    /**
     * The column is named "status", and a new object starts as ONLINE; saveAudio may replace this
     * with the stored or the caller's status.
     */
    @Column(name = "status")
    protected Status mStatus = Status.ONLINE;
    @Column
    protected String title;
    @Column
    protected String file;
    @Column
    protected String channeltitle;
    @Column
    protected String image;
    @Column
    protected String description;
    @Column
    protected String podcasttitle;
    @Column
    protected String username;
    @Column
    protected String subcategory;
    @Column
    protected String duration;
    @Column
    protected long durationvalue;
    @Column
    protected String date;
    @Column
    protected long datevalue;
    /**
     * For an audio already in the table, saveAudio overwrites progress and playProgress with the
     * stored values, so incoming data never changes them there.
     */
    @Column
    private int progress;
    @Column
    private int playProgress;
    @Column
    protected String datetext;
    @Column
    protected long podcastid;
    @Column
    protected String shareurl;
    @Column
    protected String thumbnail;
    @Column
    protected String uplodate;
    @Column
    protected long uplodateTimestamp;
    @Column
    protected int numcomments;
    /**
     * Gson reads this field from the JSON key "numrecomends" and numviews from "downloads", while
     * serialize writes them under "numrecommends" and "numviews".
     */
    @Column
    @SerializedName("numrecomends")
    protected int numrecommends;
    @Column
    protected long subcategoryid;
    @Column
    protected int filesize;
    @Column
    protected int playPosition;
    @Column
    protected long downloadAt;
    /**
     * Holds only values beginning with "http", because setLink filters out everything else.
     */
    @Column
    protected String link;

    //Column name constants
    public static final String SUBCATEGORY = "subcategory";
    /**
     * Column names for building queries; each matches the name of the field or column it refers
     * to.
     */
    public static final String DURATION_VALUE = "durationvalue";
    public static final String SUBCATEGORY_ID = "subcategoryid";
    public static final String STATUS = "status";
    public static final String NUM_COMMENTS = "numcomments";
    public static final String PROGRESS = "progress";

    public String getLink() {
        return link;
    }

    /**
     * Accepts only non-null values starting with "http"; anything else, including null, is
     * ignored, so a link can never be cleared through this setter. Example:
     * setLink("/sdcard/a.mp3") leaves the current link unchanged.
     */
    public void setLink(String link) {
        if(link!=null && link.startsWith("http")) {
            this.link = link;
        }
    }

    public int getPlayProgress() {
        return playProgress;
    }

    public void setPlayProgress(int playProgress) {
        this.playProgress = playProgress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isDonation() {
        return donation;
    }

    public void setDonation(boolean donation) {
        this.donation = donation;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    @Override
    public String getFile() {
        return file;
    }

    @Override
    public String getChanneltitle() {
        return channeltitle;
    }

    public enum Status {

        ONLINE(1),
        DOWNLOADING(2),
        DOWNLOADED(3),
        ERROR(4);

        private int code;

        Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Maps numeric codes back to values; any unknown code, such as 0 or 5, gives ONLINE.
         */
        public static Status fromCode(int code) {
            switch(code) {
                case 1:
                    return ONLINE;
                case 2:
                    return DOWNLOADING;
                case 3:
                    return DOWNLOADED;
                case 4:
                    return ERROR;
                default:
                    return ONLINE;
            }
        }

    }

    /**
     * The Parcelable framework uses this to rebuild objects through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel source) {
            return new Audio(source);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

    public Audio() {
        //Required constructor
    }

    /**
     * Fills the fields from the cursor's current row, so the caller must position the cursor
     * first, as saveAudio does with moveToFirst.
     */
    public Audio(Cursor cursor){
        loadFromCursor(cursor);
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, so a new field must go at the
     * same position in both. Values pass through setters. setLink drops a non-http link, and
     * setDownloadAt leaves 0 for a non-positive value. setFile has no side effect here because
     * file is still null.
     */
    protected Audio(Parcel in){
        this.setId(in.readLong());
        this.setTitle(in.readString());
        this.setFile(in.readString());
        this.setImage(in.readString());
        this.setChanneltitle(in.readString());
        this.setDescription(in.readString());
        this.setPodcasttitle(in.readString());
        this.setUsername(in.readString());
        this.setSubcategory(in.readString());
        this.setDuration(in.readString());
        this.setDurationvalue(in.readLong());
        this.setDate(in.readString());
        this.setDateValue(in.readLong());
        this.setDatetext(in.readString());
        this.setPodcastid(in.readLong());
        this.setShareurl(in.readString());
        this.setThumbnail(in.readString());
        this.setUplodate(in.readString());
        this.setUploadValue(in.readLong());
        this.setStatus((Status) in.readValue(Status.class.getClassLoader()));
        this.setNumcomments(in.readInt());
        this.setNumrecommends(in.readInt());
        this.setFilesize(in.readInt());
        this.setPlayPosition(in.readInt());
        this.setDownloadAt(in.readLong());
        this.setSubcategoryid(in.readLong());
        this.setUnread(in.readInt());
        this.setDonation(in.readByte() != 0);
        this.setProgress(in.readInt());
        this.setPlayProgress(in.readInt());
        this.setLink(in.readString());
        this.setNumviews(in.readInt());
    }

    public long getDatevalue() {
        return datevalue;
    }

    public void setDatevalue(long datevalue) {
        this.datevalue = datevalue;
    }

    public long getSubcategoryid() {
        return subcategoryid;
    }

    public void setSubcategoryid(long subcategoryid) {
        this.subcategoryid = subcategoryid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getImage() {
        return image;
    }

    public long getUplodateTimestamp() {
        return uplodateTimestamp;
    }

    public void setUplodateTimestamp(long uplodateTimestamp) {
        this.uplodateTimestamp = uplodateTimestamp;
    }

    public long getDownloadAt() {
        return downloadAt;
    }

    public void setDownloadAt(long downloadAt) {
        // Non-positive values are ignored, so this setter never resets a time to 0. This lets
        // saveAudio copy a stored 0 without wiping the incoming value.
        if(downloadAt > 0) {
            this.downloadAt = downloadAt;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setFile(String file){
        // Before file is replaced, a previous value beginning with "http" is moved into link
        // through setLink's filter, so that address survives after file is set to something else.
        if (this.file != null && this.file.startsWith("http")) {
            setLink(this.file);
        }
        this.file = file;
    }

    public void setImage(String image){
        this.image = image;
    }

    public void setChanneltitle(String channeltitle){
        this.channeltitle = channeltitle;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public String getDescription(){
        return  this.description;
    }

    public void setPodcasttitle(String podcasttitle){
        this.podcasttitle = podcasttitle;
    }

    public String getPodcasttitle(){
        return  this.podcasttitle;
    }

    public void setUsername(String username){
        this.username = username;
    }

    public String getUsername(){
        return  this.username;
    }

    public void setSubcategory(String subcategory){
        this.subcategory = subcategory;
    }

    public String getSubcategory(){
        return  this.subcategory;
    }

    public void setDuration(String duration){
        this.duration = duration;
    }

    public String getDuration(){
        return  this.duration;
    }

    public void setDurationvalue(long durationvalue){
        this.durationvalue = durationvalue;
    }

    /**
     * Derives the number from the duration text instead of returning the durationvalue field.
     * Colon-separated parts are weighted 1, 60 and 3600 from the right. Example: "1:02:03" gives 3
     * + 2*60 + 1*3600 = 3723, and "05:30" gives 5*60 + 30 = 330. Empty or null text gives 0.
     */
    public long getDurationvalue(){
        if(TextUtils.isEmpty(getDuration()))
            return 0;

        if(getDuration().contains(":")) {
            int durationValue = 0;
            String[] units = getDuration().split(":");

            int[] factors = new int[]{
                    1, 60, 60 * 60
            };

            // Walks from the last part leftwards, so the rightmost part always gets factor 1
            // whether there are two or three parts.
            for (int i = units.length - 1; i >= 0; i--) {
                durationValue += Integer.valueOf(units[i]) * factors[units.length - 1 - i];
            }

            return durationValue;

        }
        else{
            // Text without a colon is parsed as a whole number, so "90" gives 90; Integer.valueOf
            // throws NumberFormatException for text that is not an integer, such as "1.5".
            return Integer.valueOf(getDuration());
        }
    }

    public void setDate(String date){
        this.date = date;
    }

    public String getDate(){
        return  this.date;
    }

    /**
     * Writes the same datevalue field as setDatevalue; the parcel constructor uses this one.
     */
    public void setDateValue(long datevalue){
        this.datevalue = datevalue;
    }

    public long getDateValue(){
        return  this.datevalue;
    }

    public void setDatetext(String datetext){
        this.datetext = datetext;
    }

    public String getDatetext(){
        return  this.datetext;
    }

    public void setPodcastid(long podcastid){
        this.podcastid = podcastid;
    }

    public long getPodcastid(){
        return  this.podcastid;
    }

    public void setShareurl(String shareurl){
        this.shareurl = shareurl;
    }

    public String getShareurl(){
        return  this.shareurl;
    }

    public void setThumbnail(String thumbnail){
        this.thumbnail = thumbnail;
    }

    public String getThumbnail(){
        return  this.thumbnail;
    }

    public void setUplodate(String uplodate){
        this.uplodate = uplodate;
    }

    public String getUplodate(){
        return  this.uplodate;
    }

    /**
     * Writes the same uplodateTimestamp field as setUplodateTimestamp; the parcel constructor uses
     * this one.
     */
    public void setUploadValue(long uploadvalue) { this.uplodateTimestamp = uploadvalue; }

    public long getUploadValue() {
        return this.uplodateTimestamp;
    }

    public void setStatus(Status status) {
        this.mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setNumcomments(int numcomments) {
        this.numcomments = numcomments;
    }

    public int getNumcomments(){
        return numcomments;
    }

    public void setNumrecommends(int numrecommends) {
        this.numrecommends = numrecommends;
    }

    public int getNumrecommends(){
        return numrecommends;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public int getFilesize(){
        return filesize;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public int getPlayPosition(){
        return playPosition;
    }

    public int getNumviews() {
        return numviews;
    }

    public void setNumviews(int numviews) {
        this.numviews = numviews;
    }

    /**
     * The hash depends only on the id, folding its 64 bits into an int the same way Long.hashCode
     * does, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (getId() ^ (getId() >>> 32));
        return result;
    }

    /**
     * Two objects are equal when they are the same class and have equal ids; all other fields are
     * ignored, so a freshly fetched copy equals the stored row with the same id. Both this and
     * hashCode expect getId() to be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Audio other = (Audio) obj;
        if (!getId().equals(other.getId()))
            return false;
        return true;
    }

    /**
     * Saves every audio through saveAudio in one database transaction, and a null list does
     * nothing. If any save throws, setTransactionSuccessful is skipped and endTransaction in the
     * finally block rolls back the whole batch.
     */
    public static void saveAll(List<Audio> audios) {
        if(audios != null) {
            ActiveAndroid.beginTransaction();
            try {
                for (Audio audio : audios) {
                    audio.saveAudio();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Default form: copies the stored unread count and keeps the stored status.
     */
    public void saveAudio() {
        saveAudio(true, null);
    }

    public void saveAudio(boolean incrementUnread, Status saveStatus) {
        // Stores the number parsed from the duration text in the durationvalue column, so queries
        // on DURATION_VALUE see it.
        setDurationvalue(getDurationvalue());
        // A match means a row with this id is already stored, and its device-side values are
        // merged below.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT * FROM Audio WHERE _id=?", new String[]{String.valueOf(getId())});
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Audio localAudio = new Audio(cursor);
                // Values from the stored row replace the incoming play position, download time,
                // progress, play progress and link. setDownloadAt and setLink skip a stored 0,
                // null or non-http value, so the incoming value stays in those cases.
                setPlayPosition(localAudio.getPlayPosition());
                // With a null saveStatus the stored status is kept; otherwise the caller's status
                // is forced.
                if(saveStatus == null){
                    setStatus(localAudio.getStatus());
                } else {
                    setStatus(saveStatus);
                }
                setDownloadAt(localAudio.getDownloadAt());
                setProgress(localAudio.getProgress());
                setPlayProgress(localAudio.getPlayProgress());
                setLink(localAudio.getLink());
                // When the flag is true, the stored unread count is copied over; when it is false,
                // the incoming unread value is saved.
                if (incrementUnread) {
                    setUnread(localAudio.getUnread());
                }
                // A non-ONLINE status is kept only while an AudioDownload row for this audio
                // exists. Example: a stored DOWNLOADED audio whose queue row was deleted is saved
                // back as ONLINE. This check runs only when a stored row was found.
                if(getStatus() != Status.ONLINE) {
                    //check if it is in queue
                    AudioDownload audioDownload = new Select().from(AudioDownload.class)
                            .where(AudioDownload.AUDIO + "=?", getId()).executeSingle();
                    if(audioDownload == null) {
                        //not in queue, so set it back to online
                        setStatus(Status.ONLINE);
                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even if the AudioDownload query throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        //try to set link again
        if(TextUtils.isEmpty(getLink()) && getFile() != null && getFile().startsWith("http")){
            setLink(getFile());
        }
        save();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order and types must match the Parcel constructor field for field. The id is written
        // first with writeLong, which needs a non-null id. Status goes through writeValue, which
        // writes the enum as a Serializable.
        dest.writeLong(getId());
        dest.writeString(this.title);
        dest.writeString(this.file);
        dest.writeString(this.image);
        dest.writeString(this.channeltitle);
        dest.writeString(this.description);
        dest.writeString(this.podcasttitle);
        dest.writeString(this.username);
        dest.writeString(this.subcategory);
        dest.writeString(this.duration);
        dest.writeLong(this.durationvalue);
        dest.writeString(this.date);
        dest.writeLong(this.datevalue);
        dest.writeString(this.datetext);
        dest.writeLong(this.podcastid);
        dest.writeString(this.shareurl);
        dest.writeString(this.thumbnail);
        dest.writeString(this.uplodate);
        dest.writeLong(this.uplodateTimestamp);
        dest.writeValue(this.mStatus);
        dest.writeInt(this.numcomments);
        dest.writeInt(this.numrecommends);
        dest.writeInt(this.filesize);
        dest.writeInt(this.playPosition);
        dest.writeLong(this.downloadAt);
        dest.writeLong(this.subcategoryid);
        dest.writeInt(this.unread);
        dest.writeByte((byte) (donation ? 1 : 0));
        dest.writeInt(this.progress);
        dest.writeInt(this.playProgress);
        dest.writeString(this.link);
        dest.writeInt(this.numviews);
    }

    /**
     * Returns itself, so code that works through Audiable gets the audio the same way from an
     * Audio as from an AudioCategory or AudioDownload.
     */
    @Override
    public Audio getAudio() {
        return this;
    }

    /**
     * Saves the audio as DOWNLOADING before creating the queue row, so the audio already has a
     * database id when AudioDownload refers to it. AudioDownload's audio column is unique with
     * REPLACE, so queueing the same audio again replaces its earlier queue row.
     */
    public void queueAudio(Context context) {
        //set downloading status
        setStatus(Audio.Status.DOWNLOADING);
        save();
        AudioDownload audioDownload = new AudioDownload();
        audioDownload.setAudio(this);
        audioDownload.save();
        GaltetroUtils.notifyAudiableTables(context);
    }

    /**
     * Returns audios whose status column equals the string "DOWNLOADING" and that have an
     * AudioDownload row with queueid still 0. AudioDownload.getAllQueueId lists only rows with
     * queueid above 0, so the two queries select disjoint sets of queue rows.
     */
    public static List<Audio> getQueuedAudios() {
        return new Select()
                .from(Audio.class).where("status =? AND _id IN(SELECT audio FROM AudioDownload WHERE queueid = 0)", Audio.Status.DOWNLOADING.name())
                .execute();
    }

    /**
     * Shows the audio in a ContentDialogFragment without a title bar, tagged with the audio id as
     * a string. commitAllowingStateLoss lets this run after the activity has saved its state, but
     * the dialog may then be missing after that state is restored.
     */
    public void showAudio(FragmentManager fragmentManager) {
        ContentDialogFragment dialog = ContentDialogFragment.newInstance(this);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE,0);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(dialog, String.valueOf(this.getId()));
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds the JSON from src, not this, with hand-written keys. The link field is not written.
     * durationvalue comes from getDurationvalue, so it is parsed from the duration text rather
     * than read from the stored field.
     */
    @Override
    public JsonElement serialize(Audio src, Type typeOfSrc, JsonSerializationContext context) {

        JsonObject json = new JsonObject();
        json.addProperty("id", src.getId());
        json.addProperty("title", src.getTitle());
        json.addProperty("file", src.getFile());
        json.addProperty("image", src.getImage());
        json.addProperty("channeltitle", src.getChanneltitle());
        json.addProperty("description", src.getDescription());
        json.addProperty("podcasttitle", src.getPodcasttitle());
        json.addProperty("username", src.getUsername());
        json.addProperty("subcategory", src.getSubcategory());
        json.addProperty("duration", src.getDuration());
        json.addProperty("durationvalue", src.getDurationvalue());
        json.addProperty("date", src.getDate());
        json.addProperty("datevalue", src.getDatevalue());
        json.addProperty("datetext", src.getDatetext());
        json.addProperty("podcastid", src.getPodcastid());
        json.addProperty("shareurl", src.shareurl);
        json.addProperty("thumbnail", src.thumbnail);
        json.addProperty("uplodate", src.getUplodate());
        json.addProperty("uplodateTimestamp", src.getUplodateTimestamp());
        // Written as the enum name, for example "DOWNLOADED", not as the numeric code.
        json.addProperty("status", src.getStatus().name());
        json.addProperty("numcomments", src.getNumcomments());
        json.addProperty("numrecommends", src.getNumrecommends());
        json.addProperty("filesize", src.getFilesize());
        json.addProperty("playPosition", src.getPlayPosition());
        json.addProperty("downloadAt", src.getDownloadAt());
        json.addProperty("numviews", src.getNumviews());
        json.addProperty("subcategoryid", src.getSubcategoryid());
        json.addProperty("unread", src.getUnread());
        json.addProperty("donation", src.isDonation());
        json.addProperty("progress", src.getProgress());
        json.addProperty("playProgress", src.getPlayProgress());
        return json;
    }
}
