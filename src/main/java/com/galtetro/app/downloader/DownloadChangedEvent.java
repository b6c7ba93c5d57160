/*
 * Message posted on the EventBus whenever a download changes state. Audio and status are final,
 * while reason stays assignable and defaults to UNKNOWN when the two-argument constructor is used.
 */
package com.galtetro.app.downloader;

import com.galtetro.app.model.Audio;

public class DownloadChangedEvent {

    public final Audio audio;
    public final Audio.Status status;
    public Reason reason;

    public enum Reason {
        UNKNOWN,
        NOT_COMPATIBLE,
        URL_ERROR,
        ERROR
    }

    public DownloadChangedEvent(Audio audio, Audio.Status status) {
        this(audio, status, Reason.UNKNOWN);
    }

    public DownloadChangedEvent(Audio audio, Audio.Status status, Reason reason) {
        this.audio = audio;
        this.status = status;
        this.reason = reason;
    }

}
