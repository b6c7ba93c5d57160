/*
 * Stores per-subscription download data as a row that references a Subscription, alongside
 * download settings and a stored long, lastId. Subscription's delete paths remove these rows
 * explicitly before deleting their parent row.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "SubscriptionDownload", id = "_id")
public class SubscriptionDownload extends Model {

    /**
     * Name of the subscription reference column, the one Subscription's deletes filter on.
     */
    public static final String SUBSCRIPTION = "subscription";

    /**
     * Declared to cascade: deleting the subscription row removes this row, and changing its key
     * updates this reference.
     */
    @Column(index = true, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.CASCADE)
    private Subscription subscription;
    @Column
    private DownloadSettings downloadSettings;
    @Column
    private long lastId;

    public SubscriptionDownload() {
        super();
    }

    /**
     * Reads the cursor's current row, which the caller must position first.
     */
    public SubscriptionDownload(Cursor cursor) {
        loadFromCursor(cursor);
    }

    public long getLastId() {
        return lastId;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public DownloadSettings getDownloadSettings() {
        return downloadSettings;
    }

    public void setDownloadSettings(DownloadSettings downloadSettings) {
        this.downloadSettings = downloadSettings;
    }
}
