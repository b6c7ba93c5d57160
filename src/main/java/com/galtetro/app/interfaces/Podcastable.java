/*
 * Implemented by items that expose an associated Podcast.
 */
package com.galtetro.app.interfaces;

import com.galtetro.app.model.Podcast;

public interface Podcastable {
    Podcast getPodcast();
}
