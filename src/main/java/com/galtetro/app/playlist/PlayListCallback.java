/*
 * Operations a playlist exposes to its background jobs, letting loading and sync jobs update the
 * list and playback.
 */
package com.galtetro.app.playlist;

import com.galtetro.app.model.Audio;

import java.util.List;

public interface PlayListCallback {

    void clearPlayListMemory();
    void syncPlaylistDownloaded();
    void finishAudioSync(Audio audio, boolean forcePlayback, boolean deletePlaylist);
    void putAudio(Audio audio);
    void putAudio(List<Audio> audios);
    void stopPlayback();

}
