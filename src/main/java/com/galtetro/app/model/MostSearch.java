package com.galtetro.app.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A suggested search term, stored in table "MostSearch" keyed by "_id". Rows are listed in _id
 * order, which is the order they were saved in.
 */
@Table(name = "MostSearch", id = "_id")
public class MostSearch extends Model {

    public static final String SEARCH = "search";

    @Column(name = SEARCH)
    private String search;

    public MostSearch() {
        super();
    }

    public MostSearch(String search) {
        super();
        this.search = search;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }
}
