package com.galtetro.app.model;

/**
 * Posted on the EventBus to move a pager to the given tab.
 */
public class ChangeTabEvent {

    private int tab;

    public ChangeTabEvent(int tab) {
        this.tab = tab;
    }

    public int getTab() {
        return tab;
    }
}
