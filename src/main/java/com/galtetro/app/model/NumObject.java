package com.galtetro.app.model;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Number of search results of one kind: {"type":"audios","count":12}.
 */
public class NumObject {

    /**
     * Order of the search tabs: audios, podcasts, radios.
     */
    private static final List<String> TYPES = Arrays.asList("audios", "podcasts", "radios");

    private String type;
    private int count;

    public NumObject() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Puts the counts in tab order. Unknown or missing types go last and keep their order.
     */
    public static class NumObjectComparator implements Comparator<NumObject> {

        @Override
        public int compare(NumObject lhs, NumObject rhs) {
            return rank(lhs) - rank(rhs);
        }

        private int rank(NumObject object) {
            int index = object.getType() != null ? TYPES.indexOf(object.getType().toLowerCase()) : -1;
            return index >= 0 ? index : TYPES.size();
        }
    }
}
