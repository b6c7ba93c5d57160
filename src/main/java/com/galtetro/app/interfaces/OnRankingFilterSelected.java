/*
 * Callback receiving the Category chosen as a ranking filter.
 */
package com.galtetro.app.interfaces;

import com.galtetro.app.model.Category;

public interface OnRankingFilterSelected {
    void onFilterSelected(Category category);
}
