/*
 * Wraps a rating kind in an event object and maps each kind to a text label equal to its constant
 * name.
 */
package com.galtetro.app.model;

public class RateAudioEvent {

    public RateKind rateKind;

    public RateAudioEvent(RateKind rateKind) {
        this.rateKind = rateKind;
    }

    /**
     * Each of the four kinds maps to its own constant name, so the default branch returning an
     * empty string is not reached for them. A null rateKind throws NullPointerException at the
     * switch.
     */
    public static String getRateKindString(RateKind rateKind) {
        String kind;
        switch (rateKind){
            case AUDIO_LISTEN:
                kind = "AUDIO_LISTEN";
                break;
            case LIKE:
                kind = "LIKE";
                break;
            case COMMENT:
                kind = "COMMENT";
                break;
            case SHARE:
                kind = "SHARE";
                break;
            default:
                kind = "";
                break;
        }
        return kind;
    }

    public enum RateKind {
        AUDIO_LISTEN, LIKE, COMMENT, SHARE
    }
}
