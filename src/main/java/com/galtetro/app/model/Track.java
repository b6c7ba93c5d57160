package com.galtetro.app.model;

/**
 * Representa una pista de audio para ser vista por el usuario y/o ser tratada internamente como tal
 */
public interface Track {
    /**
     * The id is a boxed Long, so implementations may return null.
     */
    Long getId();

    String getTitle();

    String getImage();

    String getChanneltitle();

    String getFile();

    void setFile(String file);
}
