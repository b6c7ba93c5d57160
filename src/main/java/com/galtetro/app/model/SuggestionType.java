package com.galtetro.app.model;

/**
 * Kinds of suggestion sources. The name is sent as the "type" parameter.
 */
public enum SuggestionType {
    CATEGORY
}
