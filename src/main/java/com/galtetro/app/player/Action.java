/*
 * Defines the commands the audio player understands and turns a command's text name back into its
 * constant. fromName compares the input against each listed constant's name() in a fixed order and
 * returns the first match. Any string that matches none of the tested names, including null,
 * yields CLOSE instead of throwing, unlike the built-in valueOf. The result can therefore always
 * be used directly in a switch without a null check.
 */
package com.galtetro.app.player;

import android.text.TextUtils;

/**
 * Commands covering playback control, speed presets, seeking, list updates, sleep timing,
 * connectivity and navigation. A command's name() string is the form that fromName reads back.
 */
public enum Action {
    /**
     * fromName builds its comparisons from name(), so renaming a constant also changes the text it
     * accepts. A constant added here is not matched by fromName until a matching comparison is
     * also added to its chain.
     */
    PLAY, PAUSE, STOP, SEEKTO, NEXT, PREVIOUS, SLEEP, CLOSE, RESUME, PLAY_PAUSE, FORCE_PLAY, SPEED_1X, SPEED_1_35X, SPEED_1_5X, SPEED_1_75X, SEEK_NEXT, SEEK_PREV, LOAD_MORE_AUDIOS, AUDIO_ADDED, AUDIO_DELETED, CHROMECAST_ERROR, SLEEP_DONE, NETWORK_AVAILABLE, NETWORK_UNAVAILABLE, GO_TO_DOWNLOADS;

    /**
     * Returns a non-null Action for any input. Because the comparison is exact and case-sensitive,
     * "pause" and " PAUSE" both fall through to CLOSE.
     */
    public static Action fromName(String name) {
        // TextUtils.equals treats two nulls as equal, but name() is never null, so a null input
        // matches nothing and reaches the final CLOSE. For example, "SPEED_1_5X" fails the first
        // thirteen tests and matches on the fourteenth.
        return TextUtils.equals(name, PLAY.name()) ? Action.PLAY :
                TextUtils.equals(name, PAUSE.name()) ? Action.PAUSE :
                        TextUtils.equals(name, STOP.name()) ? Action.STOP :
                                TextUtils.equals(name, SEEKTO.name()) ? Action.SEEKTO :
                                        TextUtils.equals(name, NEXT.name()) ? Action.NEXT :
                                                TextUtils.equals(name, PREVIOUS.name()) ? Action.PREVIOUS :
                                                        TextUtils.equals(name, SLEEP.name()) ? Action.SLEEP :
                                                                TextUtils.equals(name, CLOSE.name()) ? Action.CLOSE :
                                                                        TextUtils.equals(name, RESUME.name()) ? Action.RESUME :
                                                                                TextUtils.equals(name, PLAY_PAUSE.name()) ? Action.PLAY_PAUSE :
                                                                                        TextUtils.equals(name, FORCE_PLAY.name()) ? Action.FORCE_PLAY :
                                                                                                TextUtils.equals(name, SPEED_1X.name()) ? Action.SPEED_1X :
                                                                                                        TextUtils.equals(name, SPEED_1_35X.name()) ? Action.SPEED_1_35X :
                                                                                                                TextUtils.equals(name, SPEED_1_5X.name()) ? Action.SPEED_1_5X :
                                                                                                                        TextUtils.equals(name, SPEED_1_75X.name()) ? Action.SPEED_1_75X :
                                                                                                                                TextUtils.equals(name, SEEK_NEXT.name()) ? Action.SEEK_NEXT :
                                                                                                                                        TextUtils.equals(name, SEEK_PREV.name()) ? Action.SEEK_PREV :
                                                                                                                                                TextUtils.equals(name, LOAD_MORE_AUDIOS.name()) ? Action.LOAD_MORE_AUDIOS :
                                                                                                                                                        TextUtils.equals(name, AUDIO_ADDED.name()) ? Action.AUDIO_ADDED :
                                                                                                                                                                TextUtils.equals(name, AUDIO_DELETED.name()) ? Action.AUDIO_DELETED :
                                                                                                                                                                        TextUtils.equals(name, SLEEP_DONE.name()) ? Action.SLEEP_DONE :
                                                                                                                                                                                TextUtils.equals(name, Action.NETWORK_AVAILABLE.name()) ? Action.NETWORK_AVAILABLE :
                                                                                                                                                                                        TextUtils.equals(name, Action.GO_TO_DOWNLOADS.name()) ? Action.GO_TO_DOWNLOADS : Action.CLOSE;
    }
}
