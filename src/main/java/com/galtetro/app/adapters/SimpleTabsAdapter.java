/*
 * Supplies a view pager with fragments and tab titles taken from a single list of
 * title-and-fragment pairs. The count, titles and fragments all read that list, which may be null
 * and then counts as empty. Fragments are tracked by identity: getItemId uses the fragment's
 * identity hash, and getItemPosition finds a fragment by reference. Replacing a pair through
 * setOption therefore lets the pager drop the old fragment and place the new one.
 */
package com.galtetro.app.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Pair;

import java.util.ArrayList;

/**
 * Adaptador de los fragmentos dentro del tabsfragment
 */
public class SimpleTabsAdapter extends FragmentPagerAdapter {

    private ArrayList<Pair<String, Fragment>> options;

    public SimpleTabsAdapter(FragmentManager fragmentManager, ArrayList<Pair<String, Fragment>> info) {
        super(fragmentManager);
        options = info;
    }

    /**
     * Returns null only when there is no list; an out-of-range position throws from ArrayList.get.
     */
    public Pair<String, Fragment> getOption(int position) {
        if (options != null)
            return options.get(position);

        return null;
    }

    public void setOption(int position, Pair<String, Fragment> info) {
        // Replacing an existing position notifies the pager. Any position at or past the size
        // appends at the end instead and also notifies.
        if (options != null && options.size() > position) {
            // Removing and inserting at the same index keeps the other pairs in place; with three
            // pairs, setOption(1, p) leaves p at index 1 and the size at 3.
            options.remove(position);
            options.add(position, info);
            notifyDataSetChanged();
        } else {
            if (options == null)
                options = new ArrayList<>();

            options.add(info);
            notifyDataSetChanged();
        }
    }

    @Override
    public Fragment getItem(int position) {
        if (options != null)
            return options.get(position).second;

        return null;
    }

    @Override
    public long getItemId(int position) {
        // A new fragment at the same position gets a new id, so FragmentPagerAdapter does not
        // reuse the fragment it stored under the old id.
        return System.identityHashCode(options.get(position).second);
    }

    @Override
    public int getItemPosition(Object object) {
        // Linear search by reference; a fragment no longer in the list yields POSITION_NONE, which
        // tells the pager to remove it.
        for (int i = 0; i < getCount(); i++)
            if (options.get(i).second == object)
                return i;

        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (options != null)
            return options.get(position).first;

        return null;
    }

    /**
     * Method for changing the text of the pager tab at the given position
     * @param position
     * @param name
     */
    public void setPageTitle(int position, String name) {
        if(options != null){
            Pair<String, Fragment> actual = options.get(position);
            Pair<String, Fragment> tab = new Pair<>(name, actual.second);
            // Pair fields are final, so a new pair holding the same fragment replaces the old one.
            options.set(position, tab);
        }
    }

    @Override
    public int getCount() {
        if (options != null)
            return options.size();

        return 0;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }
}
