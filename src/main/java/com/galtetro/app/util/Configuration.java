/*
 * Builds the top-level menu as five MenuOption entries in a fixed order: home, search, explore, my
 * content and settings. Each entry has a label from string resources, an icon, a new fragment
 * instance and that fragment's class. Explore and my content also carry child items.
 * getPositionForFragment rebuilds this list on each call and uses it to map a fragment class to a
 * menu position.
 */
package com.galtetro.app.util;

import android.content.Context;

import com.galtetro.app.R;
import com.galtetro.app.model.ChildMenuItem;
import com.galtetro.app.model.MenuOption;
import com.galtetro.app.ui.explore.ExplorePagerFragment;
import com.galtetro.app.ui.home.HomeFragment;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;
import com.galtetro.app.ui.search.SearchFragment;
import com.galtetro.app.ui.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Configuration {

    /**
     * Every call creates new fragment instances, so entries from two calls never share fragments.
     */
    public static ArrayList<MenuOption> buildMenuOption(Context context){
        ArrayList<MenuOption> menuOptions = new ArrayList<>();
        // Child items are numbered from 0 in the order they are added, separately within each
        // group.
        List<ChildMenuItem> galtetroChildItems = new LinkedList<>();
        galtetroChildItems.add(new ChildMenuItem(context.getString(R.string.myGaltetro_audios), 0));
        galtetroChildItems.add(new ChildMenuItem(context.getString(R.string.myGaltetro_subscriptions), 1));
        galtetroChildItems.add(new ChildMenuItem(context.getString(R.string.myGaltetro_lists), 2));
        galtetroChildItems.add(new ChildMenuItem(context.getString(R.string.myGaltetro_history), 3));

        List<ChildMenuItem> exploreChildIetms = new LinkedList<>();
        exploreChildIetms.add(new ChildMenuItem(context.getString(R.string.explore_tab_title), 0));
        exploreChildIetms.add(new ChildMenuItem(context.getString(R.string.explore_tab_radio), 1));
        exploreChildIetms.add(new ChildMenuItem(context.getString(R.string.menu_supriseme), 2));
        exploreChildIetms.add(new ChildMenuItem(context.getString(R.string.podcast_ranking), 3));
        exploreChildIetms.add(new ChildMenuItem(context.getString(R.string.explore_magazine), 4));

        menuOptions.add(new MenuOption(context.getString(R.string.menu_home), R.drawable.menu_item_home, new HomeFragment(), HomeFragment.class));
        menuOptions.add(new MenuOption(context.getString(R.string.menu_search), R.drawable.menu_item_search, new SearchFragment(), SearchFragment.class));
        menuOptions.add(new MenuOption(context.getString(R.string.menu_explore), R.drawable.menu_item_explore, new ExplorePagerFragment(), ExplorePagerFragment.class, exploreChildIetms));
        menuOptions.add(new MenuOption(context.getString(R.string.menu_my_content), R.drawable.menu_item_folder, new MyGaltetroPagerFragment(), MyGaltetroPagerFragment.class, galtetroChildItems));
        menuOptions.add(new MenuOption(context.getString(R.string.menu_settings),R.drawable.menu_item_settings, new SettingsFragment(), SettingsFragment.class));

        return menuOptions;
    }

    @SuppressWarnings("ConstantConditions")
    public static int getPositionForFragment(Context context, Class fragment){
        // The whole list, fragments included, is rebuilt on every lookup.
        ArrayList<MenuOption> menuOptions = buildMenuOption(context);
        for (MenuOption option : menuOptions){
            // Compares classes with equals, so a subclass of a listed fragment does not match.
            if (option.getFragmentClass().equals(fragment)){
                // Positions start at 1: HomeFragment gives 1 and SettingsFragment gives 5; a
                // return of 0 means the class is not in the menu.
                return menuOptions.indexOf(option) + 1;
            }
        }
        return 0;
    }
}
