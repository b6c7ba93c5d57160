/*
 * Kinds of featured item; the value decides which payload field deserialize fills.
 */
package com.galtetro.app.model;

public enum FeaturedGalleryType {
	AUDIO, PODCAST, LIST, RANKING, MAGAZINE, SEARCH, RADIO, SURPRISEME, SUBCATEGORY;
}
