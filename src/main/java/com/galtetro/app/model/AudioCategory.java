/*
 * Links stored audios to categories in the AudioCategory table, one row per audio, holding a main
 * category id and a subcategory id. A Category whose subcategory list is non-null is treated as a
 * main category; otherwise its id is used as a subcategory id. saveAll writes a list of audios and
 * their links in one transaction, and clearTable removes one category's links using the same rule.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.galtetro.app.interfaces.Audiable;

import java.util.List;

@Table(name = "AudioCategory", id = "_id")
public class AudioCategory extends Model implements Audiable {

    public static final String AUDIO = "audio";
    public static final String SUBCATEGORY = "subCategoryId";
    public static final String MAIN_CATEGORY = "mainCategoryId";

    /**
     * Unique with REPLACE on conflict, so inserting a second row for the same audio replaces the
     * first; each audio has at most one category link.
     */
    @Column(name = AUDIO, index = true, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private Audio audio;
    @Column
    private long mainCategoryId;
    @Column
    private long subCategoryId;

    public AudioCategory() {
        //Empty constructor
    }

    public AudioCategory(Audio audio, long categoryId, long subCategoryId ) {
        this.audio = audio;
        this.mainCategoryId = categoryId;
        this.subCategoryId = subCategoryId;
    }

    public AudioCategory(Cursor cursor) {
        loadFromCursor(cursor);
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public long getMainCategoryId() {
        return mainCategoryId;
    }

    public void setMainCategoryId(long mainCategoryId) {
        this.mainCategoryId = mainCategoryId;
    }

    public long getSubCategoryId() {
        return subCategoryId;
    }

    public void setSubCategoryId(long subCategoryId) {
        this.subCategoryId = subCategoryId;
    }

    public static void clearTable(Category category) {
        // Example: a category with a subcategory list deletes rows whose mainCategoryId equals its
        // id; one without a list deletes rows whose subCategoryId equals its id.
        if(category.getSubCategories() != null){
            new Delete().from(AudioCategory.class).where(MAIN_CATEGORY + " =?", category.getId()).execute();
        } else {
            new Delete().from(AudioCategory.class).where(SUBCATEGORY + " =?", category.getId()).execute();
        }
    }

    public static void saveAll( List<Audio> audios, Category category ) {
        if(audios != null) {
            ActiveAndroid.beginTransaction();
            try {
                AudioCategory audioCategory;
                for (Audio audio : audios) {
                    audio.saveAudio();
                    // Runs after saveAudio, so the audio already has an id. An existing link row
                    // for this audio is reused and updated, otherwise a new one is created.
                    audioCategory = new Select().from(AudioCategory.class).where(AUDIO + " = " + audio.getId()).executeSingle();
                    if( audioCategory == null) {
                        audioCategory = new AudioCategory();
                    }
                    audioCategory.setAudio(audio);
                    if(category.getSubCategories() != null){
                        audioCategory.setMainCategoryId(category.getId());
                        audioCategory.setSubCategoryId(audio.getSubcategoryid());
                    } else {
                        audioCategory.setSubCategoryId(category.getId());
                    }
                    audioCategory.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

}
