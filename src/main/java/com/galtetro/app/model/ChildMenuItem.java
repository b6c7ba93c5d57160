package com.galtetro.app.model;

/**
 * Sub-entry of a side menu option: its label and the tab it opens.
 */
public class ChildMenuItem {

    private String name;
    private int position;

    public ChildMenuItem(String name, int position) {
        this.name = name;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }
}
