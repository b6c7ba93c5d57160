package com.galtetro.app.model;

/**
 * Date filters of the audio lists. toString gives the value sent as the "date" parameter.
 */
public enum AudioDate {
    DATE_TODAY("today"),
    DATE_WEEK("week"),
    DATE_MONTH("month"),
    DATE_YEAR("year");

    private final String value;

    AudioDate(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
