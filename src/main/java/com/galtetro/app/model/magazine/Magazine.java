package com.galtetro.app.model.magazine;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.annotations.SerializedName;
import com.galtetro.app.util.GaltetroUtils;

import java.util.List;

/**
 * Representa el universo de contenidos agrupados en categorías y que son dinámicos y son actualizados semanalmente
 */
@Table(name = "Magazine", id = "_id")
public class Magazine extends Model {

    /**
     * Magazine issue, it is unique to mark Magazine as unique
     */
    @Column(index = true, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.SET_NULL)
    private int issue;

    /**
     * Starting date of the magazine
     */
    @Column
    @SerializedName("from")
    private long startDate;

    /**
     * Last date of the magazine
     */
    @Column
    @SerializedName("to")
    private long endDate;

    /**
     * Contents of the Magazine
     */
    private List<MagazineItem> content;

    // Default constructor
    public Magazine() {
        super();
    }

    /**
     * Inizializes the Magazine with their parameters
     * @param issue Number of issue of the Magazine
     * @param startDate Starting date of the magazine
     * @param endDate Ending date of the magazine
     */
    public Magazine(int issue, long startDate, long endDate) {
        // saveMagazine later uses issue as the row id.
        super();
        this.issue = issue;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * This reads the stored items through their "magazine" column, which must match
     * MagazineItem.MAGAZINE.
     */
    public List<MagazineItem> getMagazineItems() {
        return getMany(MagazineItem.class, "magazine");
    }

    public int getIssue() {
        return issue;
    }

    public void setIssue(int issue) {
        this.issue = issue;
    }

    public long getStartDate() {
        return startDate;
    }

    /**
     * content has no column, so it holds only the parsed list. It is empty after loading from the
     * database, where getMagazineItems applies.
     */
    public List<MagazineItem> getContent() {
        return content;
    }

    public void setContent(List<MagazineItem> content) {
        this.content = content;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    /**
     * A null magazine does nothing. The delete, the magazine save and all item and audio saves
     * share one transaction, so a failure rolls back everything, including the delete.
     */
    public static void saveMagazine(Magazine magazine, int week) {
        if (magazine != null) {
            ActiveAndroid.beginTransaction();
            try {
                // Delete all actual AudioMagazine for the given week
                String where = AudioMagazine.START_DATE+" >= ? AND "+ AudioMagazine.START_DATE+" <= ?";
                String[] whereArgs = new String[2];
                whereArgs[0] = String.valueOf(GaltetroUtils.getStartTimeForWeek(week));
                whereArgs[1] = String.valueOf(GaltetroUtils.getEndTimeForWeek(week));
                new Delete().from(AudioMagazine.class).where(where, whereArgs).execute();
                //insert magazine
                magazine.setId((long) magazine.getIssue());
                magazine.save();
                // Insert all items of the magazine
                List<MagazineItem> items = magazine.getContent();
                if (items != null) {
                    for (MagazineItem item : items) {
                        // This is set before saving so the item's foreign key and its audio links'
                        // dates and issue come from this magazine.
                        item.setMagazine(magazine);
                        MagazineItem.saveMagazineItem(item);
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

}
