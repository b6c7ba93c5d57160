/*
 * Holds one side menu entry: its label, icon resource, the Fragment instance and Fragment class it
 * is tied to, and an optional list of sub-entries. ExpandMenuAdapter shows the name and icon as a
 * group row and adds one child row per ChildMenuItem.
 */
package com.galtetro.app.model;

import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Entry of the side menu: label, icon, the fragment it opens and its sub-entries, if any.
 */
public class MenuOption {

    private String name;
    private int icon;
    private Fragment fragment;
    private Class<? extends Fragment> fragmentClass;
    private List<ChildMenuItem> childItems;

    public MenuOption(String name, int icon, Fragment fragment, Class<? extends Fragment> fragmentClass) {
        // Passes null sub-entries, which the adapter counts as zero children, so the row has no
        // expand icon.
        this(name, icon, fragment, fragmentClass, null);
    }

    public MenuOption(String name, int icon, Fragment fragment, Class<? extends Fragment> fragmentClass, List<ChildMenuItem> childItems) {
        this.name = name;
        this.icon = icon;
        this.fragment = fragment;
        this.fragmentClass = fragmentClass;
        this.childItems = childItems;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    /**
     * Null for options without sub-entries.
     */
    public List<ChildMenuItem> getChildItems() {
        return childItems;
    }
}
