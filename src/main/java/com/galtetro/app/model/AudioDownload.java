/*
 * Represents one queued download for an audio in the AudioDownload table, with queue id, size,
 * progress, file, content type and download time. Audio.queueAudio creates a row with queueid 0.
 * getQueueIdByAudioId and getAllQueueId read queue ids back. Audio.saveAudio treats a missing row
 * as meaning the audio is not queued and resets its status to ONLINE.
 */
package com.galtetro.app.model;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.galtetro.app.interfaces.Audiable;
import com.galtetro.app.util.Log;

import java.util.List;

/**
 * Handles the audio queue
 */
@Table(name = "AudioDownload", id = "_id")
public class AudioDownload extends Model implements Audiable {

    @Column(name = "contentType")
    private String contentType;
    /**
     * Unique per audio with REPLACE, so queueing an audio again replaces its row. Deleting the
     * audio sets this column to null, and a change to the audio's id cascades here.
     */
    @Column(name = AUDIO,onDelete = Column.ForeignKeyAction.SET_NULL,onUpdate = Column.ForeignKeyAction.CASCADE, index = true, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private Audio audio;
    /**
     * Left at 0 by queueAudio; only rows with a value above 0 are returned by getAllQueueId.
     */
    @Column
    private long queueid;
    @Column
    private long size;
    @Column
    private int progress;
    @Column
    private String file;
    @Column
    private long downloadAt;
    public static final String QUEUEID = "queueid";
    public static final String AUDIO = "audio";
    public static final String PROGRESS = "progress";
    public static final String CONTENT_TYPE = "contentType";
    public static final String DOWNLOAD_AT = "downloadAt";

    public AudioDownload() {
        //Empty constructor
    }

    public AudioDownload(Cursor cursor){
        loadFromCursor(cursor);
    }

    public long getDownloadAt() {
        return downloadAt;
    }

    public void setDownloadAt(long downloadAt) {
        // Non-positive values are ignored, so an existing time is never reset to 0 through this
        // setter.
        if(downloadAt > 0){
            this.downloadAt = downloadAt;
        }
    }

    @Override
    public Audio getAudio() {
        return audio;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public long getQueueid() {
        return queueid;
    }

    public void setQueueid(long queueid) {
        this.queueid = queueid;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        Log.e("FILE: "+ file);
        this.file = file;
        Log.e("FILE: "+ file);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Returns -1 when the audio has no queue row, so callers can tell an audio that is not queued
     * from a stored queueid of 0.
     */
    public static long getQueueIdByAudioId(Long audioId) {
        AudioDownload audioDownload = new Select().from(AudioDownload.class).where(AUDIO + " =?", audioId).executeSingle();
        return audioDownload != null ? audioDownload.getQueueid() : -1;
    }

    /**
     * Collects the queue ids of rows with queueid above 0, in query order; when no row matches,
     * the result is an empty array.
     */
    public static long[] getAllQueueId() {
        List<AudioDownload> audioDownloadList = new Select().from(AudioDownload.class).where(QUEUEID + " > 0").execute();
        long[] ids = new long[audioDownloadList.size()];
        if(audioDownloadList != null) {
            int i = 0;
            for(AudioDownload audioDownload : audioDownloadList){
                ids[i] = audioDownload.getQueueid();
                i++;
            }
        } else {
            ids = null;
        }
        return ids;
    }
}
