/*
 * Links a stored Audio to a Topic as one row of the SurpriseMeAudio table. Both columns are
 * indexed foreign keys with cascade on update and delete. saveAll stores each audio and then its
 * link inside one ActiveAndroid transaction, and clearTable empties the whole table.
 */
package com.galtetro.app.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.galtetro.app.interfaces.Audiable;

import java.util.List;

@Table(name = "SurpriseMeAudio", id = "_id")
public class SurpriseMeAudio extends Model implements Audiable {

    @Column(index = true, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.CASCADE)
    private Audio audio;

    @Column(index = true, onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.CASCADE)
    private Topic topic;

    // Default constructor
    public SurpriseMeAudio() {
        super();
    }

    /**
     * Inicializa la relación a partir de un audio y un tema
     * @param audio Audio
     * @param topic Topic
     */
    public SurpriseMeAudio(Audio audio, Topic topic) {
        super();
        this.audio = audio;
        this.topic = topic;
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    /**
     * Deletes every link row whatever its topic; the Audio and Topic rows themselves stay.
     */
    public static void clearTable() {
        new Delete().from(SurpriseMeAudio.class).execute();
    }

    /**
     * A null list does nothing, while an empty list opens and commits an empty transaction.
     */
    public static void saveAll(List<Audio> audios, Topic topic){
        if (audios != null) {
            ActiveAndroid.beginTransaction();
            try {
                for (Audio audio : audios) {
                    // The audio is stored before its link so that the link's foreign key refers to
                    // an existing row.
                    audio.saveAudio();
                    SurpriseMeAudio surpriseMeAudio = new SurpriseMeAudio(audio, topic);
                    surpriseMeAudio.save();
                }
                // If any save throws, this line is skipped and endTransaction in the finally block
                // rolls back every row written by this call.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }
}
