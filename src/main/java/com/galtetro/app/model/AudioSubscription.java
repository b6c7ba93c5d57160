/*
 * Links audios to a Subscription together with a per-audio unread count, keeping at most one row
 * per Audio because the audio column is unique with REPLACE. saveAll writes a batch for one
 * subscription in a transaction and copies each audio's unread value. clearTable removes the rows
 * of one subscription, or every row when given null.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.galtetro.app.interfaces.Audiable;

import java.util.ArrayList;

@Table(name = "AudioSubscription", id = "_id")
public class AudioSubscription extends Model implements Audiable {

    public static final String SUBSCRIPTION = "subscription";
    public static final String UNREAD = "unread";

    /**
     * Because of REPLACE, saving an audio that is already linked to another subscription moves it:
     * the old row is replaced by the new one.
     */
    @Column(onUniqueConflict = Column.ConflictAction.REPLACE, index = true, unique = true, name = "audio", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Audio audio;

    @Column
    private Subscription subscription;

    /**
     * A snapshot of the audio's unread count taken at save time; it does not follow later changes
     * to the audio.
     */
    @Column
    private int unread;

    public AudioSubscription(Audio audio) {
        this.audio = audio;
    }

    public AudioSubscription() {
        super();
    }

    public AudioSubscription(Cursor cursor) {
        super();
        loadFromCursor(cursor);
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public static void saveAll(ArrayList<Audio> list, Subscription suscription) {
        if (list != null) {

            ActiveAndroid.beginTransaction();
            try {
                for (Audio audio : list) {
                    // Calls the two-argument saveAudio with false and null, instead of the
                    // no-argument form the other tables use.
                    audio.saveAudio(false, null);
                    AudioSubscription mu = new AudioSubscription(audio);
                    // The unread value is copied from the audio as it stands at this moment.
                    mu.setUnread(audio.getUnread());
                    mu.setSubscription(suscription);
                    mu.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * A null subscription deletes every row; a non-null one deletes only rows whose subscription
     * column holds its id.
     */
    public static void clearTable(Subscription subscription) {
        if (subscription != null)
            new Delete().from(AudioSubscription.class).where("subscription=?", subscription.getId()).execute();
        else
            new Delete().from(AudioSubscription.class).execute();

    }

}
