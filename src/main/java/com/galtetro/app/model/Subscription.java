/*
 * Persists the user's subscriptions, each tied to a Podcast row, and passes them between
 * components as Parcelables. Identity comes from the server's subscriptionId, not the row id, and
 * equals and hashCode both use it. saveAll relies on that match to reuse stored row ids and copy
 * the podcast timestamp. It also deletes stored rows the server no longer sends, together with
 * their SubscriptionDownload and AudioSubscription children. deleteSubscription removes by
 * podcast, and getTotalUnread sums the unread counters of every row.
 */
package com.galtetro.app.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Table(name = "Subscription", id = "_id")
public class Subscription extends Model implements Parcelable {

    /**
     * Column names for building queries on this table; PODCAST_ID is the column that references
     * the podcast row.
     */
    public static final String TITLE = "title";

    public static final String PODCAST_ID = "podcast";

    public static final String UPDATE_VALUE = "updatevalue";

    /**
     * Gson reads this from the key idsuscription. Unique with REPLACE, so inserting a second row
     * with the same server id deletes the older row.
     */
    @SerializedName("idsuscription")
    @Column(name = "subscriptionId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE, index = true)
    private long subscriptionId;
    @Column
    private String title;
    @Column
    private boolean sendmail;
    @Column
    private boolean sendnotification;
    @Column
    private int unread;
    @Column
    private String type;
    @Column
    private Podcast podcast;
    @Column
    private long updatevalue;

    public Subscription() {
        super();
    }

    public Subscription(Cursor cursor) {
        loadFromCursor(cursor);
    }

    public Subscription(long subscriptionId, String title, boolean sendmail, boolean sendnotification, int unread, String type, Podcast podcast) {
        super();
        this.subscriptionId = subscriptionId;
        this.title = title;
        this.sendmail = sendmail;
        this.sendnotification = sendnotification;
        this.unread = unread;
        this.type = type;
        this.podcast = podcast;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSendmail() {
        return sendmail;
    }

    public void setSendmail(boolean sendmail) {
        this.sendmail = sendmail;
    }

    public boolean isSendnotification() {
        return sendnotification;
    }

    public void setSendnotification(boolean sendnotification) {
        this.sendnotification = sendnotification;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Podcast getPodcast() {
        return podcast;
    }

    public void setPodcast(Podcast podcast) {
        this.podcast = podcast;
    }

    public long getUpdatevalue() {
        return updatevalue;
    }

    public void setUpdatevalue(long updatevalue) {
        this.updatevalue = updatevalue;
    }

    public static void saveAll(List<Subscription> subscriptions) {
        if (subscriptions != null) {
            ActiveAndroid.beginTransaction();
            try {
                // Every stored row starts in this list. Matched rows are removed from it in the
                // loop, so whatever remains afterwards is no longer sent by the server.
                List<Subscription> oldSubscriptions = new Select().from(Subscription.class).execute();
                for (Subscription t : subscriptions) {
                    //Look for that subscription in the stored subscriptions
                    int index = oldSubscriptions.indexOf(t);
                    // A match hands over the stored row id, so save updates that row in place
                    // instead of inserting and hitting the unique subscriptionId.
                    if (index >= 0) {
                        Subscription oldSub = oldSubscriptions.get(index);
                        t.setId(oldSub.getId());
                        oldSubscriptions.remove(index);
                    }

                    // The podcast is saved first so the subscription's reference column gets its
                    // row id. Its timestamp, parsed from the date text if needed, replaces
                    // updatevalue only when positive; otherwise the incoming value stays.
                    if(t.getPodcast() != null){
                        t.getPodcast().save();
                        long update = t.getPodcast().getUpdateValue();
                        if(update > 0){
                            t.setUpdatevalue(update);
                        }
                    }

                    t.save();
                }
                // Example: stored ids 7 and 9, incoming ids 9 and 12. Row 9 is updated in place
                // and 12 is inserted, while 7 is left in the list, so it and its children are
                // deleted here. Any throw rolls back the whole call, old rows included.
                for (Subscription old : oldSubscriptions) {
                    //Delete children explicitly
                    new Delete().from(SubscriptionDownload.class).where("subscription =? ", old.getId()).execute();
                    new Delete().from(AudioSubscription.class).where("subscription =? ", old.getId()).execute();
                    //Delete the old subscription
                    old.delete();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Finds the subscription by its podcast row id and deletes the children of the matched row. It
     * then deletes every subscription that references that podcast. A podcast with no subscription
     * deletes nothing.
     */
    public static void deleteSubscription(long podcastId) {
        Subscription subscription = new Select().from(Subscription.class).where("podcast =?", podcastId).executeSingle();
        if (subscription != null) {
            //Delete children explicitly
            new Delete().from(SubscriptionDownload.class).where("subscription =? ", subscription.getId()).execute();
            new Delete().from(AudioSubscription.class).where("subscription =? ", subscription.getId()).execute();
        }

       new Delete().from(Subscription.class).where("podcast =? ", podcastId).execute();
    }

    public static int getTotalUnread(){
        int total = 0;

        // SUM over the whole table yields a single row, and column 0 holds the total of every
        // subscription's unread count.
        Cursor result = ActiveAndroid.getDatabase().rawQuery("SELECT SUM(unread) from Subscription", null);
        if(result != null && result.getCount() > 0){
            result.moveToFirst();
            total = result.getInt(0);
            result.close();
        }

        return total;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Subscription that = (Subscription) o;

        if (subscriptionId != that.subscriptionId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, consistent with equals on subscriptionId; an
        // id of 5 hashes to 5.
        return (int) (subscriptionId ^ (subscriptionId >>> 32));
    }

    /**
     * Reads in the order writeToParcel writes. subscriptionId and the row id are carried in the
     * parcel, so an unparcelled subscription still matches its stored row.
     */
    protected Subscription(Parcel in) {
        title = in.readString();
        sendmail = in.readByte() != 0;
        sendnotification = in.readByte() != 0;
        unread = in.readInt();
        type = in.readString();
        podcast = (Podcast) in.readValue(Podcast.class.getClassLoader());
        updatevalue = in.readLong();
        subscriptionId = in.readLong();
        Long rowId = (Long) in.readValue(Long.class.getClassLoader());
        if (rowId != null) {
            setId(rowId);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeByte((byte) (sendmail ? 1 : 0));
        dest.writeByte((byte) (sendnotification ? 1 : 0));
        dest.writeInt(unread);
        dest.writeString(type);
        // writeValue can carry the podcast because Podcast is Parcelable, and it also accepts
        // null. The row id goes last as a nullable Long for the same reason.
        dest.writeValue(podcast);
        dest.writeLong(updatevalue);
        dest.writeLong(subscriptionId);
        dest.writeValue(getId());
    }

    public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel in) {
            return new Subscription(in);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };
}
