package com.galtetro.app.model;

/**
 * A suggestion source of the user: {"id":51,"type":"CATEGORY"}. For CATEGORY the id is a
 * subcategory id.
 */
public class Suggestion {

    private long id;
    private SuggestionType type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public SuggestionType getType() {
        return type;
    }

    public void setType(SuggestionType type) {
        this.type = type;
    }
}
