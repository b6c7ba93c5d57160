package com.galtetro.app.model;

/**
 * An audio genre of the explore filter: {"id":2,"title":"Interview"}. The "any genre" entry has no
 * id, so no genre is sent.
 */
public class Genre {

    private Long id;
    private String title;

    public Genre() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
