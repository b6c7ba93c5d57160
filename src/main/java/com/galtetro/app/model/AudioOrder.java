package com.galtetro.app.model;

/**
 * Enum of the possible orders of the audio request
 */
public enum AudioOrder {

    ORDER_POPULAR("popular"), ORDER_RECENT("recent"), ORDER_ALL("all"), ORDER_RELEVANT("relevant");

    String state;

    AudioOrder(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Gives the request value, e.g. "recent", not the constant name.
        return state;
    }


}
