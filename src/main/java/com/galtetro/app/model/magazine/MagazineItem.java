/*
 * Stores one named section of a Magazine together with the audios that belong to it. Gson fills
 * the audio list from the JSON "audios" field, but that list is not a table column.
 * saveMagazineItem writes the item first, then each audio, then an AudioMagazine link row that
 * copies the magazine's dates and issue. Magazine.saveMagazine calls it inside its own
 * transaction, after setting the item's magazine.
 */
package com.galtetro.app.model.magazine;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;
import com.galtetro.app.model.Audio;

import java.util.List;

@Table(name = "MagazineItem", id = "_id")
public class MagazineItem extends Model {

    public static final String MAGAZINE = "magazine";

    @Column
    private String name;

    @Column(name = MAGAZINE, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.CASCADE)
    private Magazine magazine;

    /**
     * Only filled by Gson, never loaded from the database; stored audios are read back through
     * getMagazineAudios.
     */
    @SerializedName("audios")
    private List<Audio> responseAudios;

    public MagazineItem() {
        super();
    }

    public MagazineItem(String name) {
        super();
        this.name = name;
    }

    /**
     * The column name must match AudioMagazine.MAGAZINE_ITEM, or the query finds no rows.
     */
    public List<AudioMagazine> getMagazineAudios() {
        return getMany(AudioMagazine.class, "magazine_item");
    }

    public List<Audio> getResponseAudios() {
        return responseAudios;
    }

    public void setResponseAudios(List<Audio> responseAudios) {
        this.responseAudios = responseAudios;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Magazine getMagazine() {
        return magazine;
    }

    public void setMagazine(Magazine magazine) {
        this.magazine = magazine;
    }

    public static void saveMagazineItem(MagazineItem item) {
        if (item != null) {
            // Saving first gives the item an id that the link rows can reference.
            item.save();
            List<Audio> audios = item.getResponseAudios();
            if (audios != null) {
                for (Audio audio : audios) {
                    audio.saveAudio();
                    // The audio column of AudioMagazine is unique with REPLACE, so an audio
                    // already linked elsewhere has that older link replaced by this one.
                    AudioMagazine audioMagazine = new AudioMagazine(audio, item);
                    // With no magazine set, start date, end date and issue keep their default 0.
                    if (item.getMagazine() != null) {
                        audioMagazine.setStartDate(item.getMagazine().getStartDate());
                        audioMagazine.setEndDate(item.getMagazine().getEndDate());
                        audioMagazine.setIssue(item.getMagazine().getIssue());
                    }
                    audioMagazine.save();
                }
            }
        }
    }
}
