/*
 * Extends the tab adapter so a PagerSlidingTabStrip draws each tab from the tabs_badge layout,
 * writing a count into its badge text. Counts come from the list given to setTabsNum and are
 * matched to tabs by index. The list is read when the strip asks for tab views, so it has to be
 * set before the tabs are built.
 */
package com.galtetro.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.galtetro.app.R;
import com.galtetro.app.model.NumObject;

import java.util.ArrayList;

public class SimpleTabsBadgeAdapter extends SimpleTabsAdapter implements PagerSlidingTabStrip.CustomTabProvider{

    private ArrayList<NumObject> tabsNum;

    public SimpleTabsBadgeAdapter(FragmentManager fragmentManager, ArrayList<Pair<String, Fragment>> info) {
        super(fragmentManager, info);
    }

    @Override
    public View getCustomTabView(ViewGroup viewGroup, int i) {

        View tabView = LayoutInflater.from(viewGroup.getContext())
            .inflate(R.layout.tabs_badge, viewGroup, false);

        // Tabs past the end of the count list, or every tab while the list is null, keep the
        // layout's own badge text.
        if (tabsNum != null && tabsNum.size() > i) {
            TextView textView = (TextView) tabView.findViewById(R.id.badge);
            textView.setText(String.valueOf(tabsNum.get(i).getCount()));
        }

        return tabView;
    }

    public void setTabsNum(ArrayList<NumObject> info) {
        tabsNum = info;
    }

}
