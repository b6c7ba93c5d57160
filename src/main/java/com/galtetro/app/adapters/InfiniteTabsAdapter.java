/*
 * Supplies tab fragments for a looping ViewPager from a list of title and fragment-class pairs.
 * Pager positions are mapped back to list indices with LoopViewPager.toRealPosition. Each fragment
 * is created by reflection and told its real tab index. restoreState is overridden to do nothing,
 * so this adapter does not restore saved pager state.
 */
package com.galtetro.app.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Pair;

import com.galtetro.app.ui.QuickReturnListFragment;
import com.galtetro.app.widget.LoopViewPager;

import java.util.ArrayList;

public class InfiniteTabsAdapter extends FragmentPagerAdapter {

    private ArrayList<Pair<String, Class<? extends QuickReturnListFragment>>> options;

    public InfiniteTabsAdapter(FragmentManager fm, ArrayList<Pair<String, Class<? extends QuickReturnListFragment>>> options) {
        super(fm);
        this.options = options;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}

    public Pair<String, Class<? extends QuickReturnListFragment>> getOption(final int index) {
        return options != null ? options.get(index) : null;
    }

    /**
     * An index inside the list replaces that entry; any other index appends, so setOption(5, x) on
     * a three-entry list puts x at index 3. A null list is created first. notifyDataSetChanged
     * runs between the removal and the insertion.
     */
    public void setOption(final int index, final Pair<String, Class<? extends QuickReturnListFragment>> option) {
        if (options != null && options.size() > index) {
            options.remove(index);
            notifyDataSetChanged();
            options.add(index, option);
            return;
        } else if (options == null) {
            options = new ArrayList<>();
        }
        options.add(option);
    }

    /**
     * Returning the real index makes every looped position that maps to the same tab share one
     * fragment id.
     */
    @Override
    public long getItemId(final int position) {
        return LoopViewPager.toRealPosition(position, getCount());
    }

    @Override
    public Fragment getItem(final int position) {
        if (options != null) {
            int mockPosition = LoopViewPager.toRealPosition(position, getCount());
            Pair<String, Class<? extends QuickReturnListFragment>> option =
                    options.get(mockPosition);
            try {
                // Needs a no-argument constructor reachable by reflection; if creation fails, the
                // error is printed and null is returned.
                QuickReturnListFragment fragment = option.second.newInstance();
                fragment.setTabPosition(mockPosition);
                return fragment;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        if (options != null) {
            // Titles use the position as given, without the looping mapping.
            Pair<String, Class<? extends QuickReturnListFragment>> option = options.get(position);
            return option.first;
        }
        return null;
    }

    @Override
    public int getItemPosition(final Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        return options != null ? options.size() : 0;
    }
}
