/*
 * Helps fragments hosted in an activity: finds a parent that implements a callback interface, and
 * moves the activity's toolbar between the activity header and a fragment's layout. restoreToolbar
 * puts the toolbar back into the activity header, hides the tabs and their shadow, and returns the
 * current action bar title. moveToolbar puts the toolbar first in a fragment view's header
 * container, sets the given title and shows the tabs again. Both look up the same view ids in the
 * activity.
 */
package com.galtetro.app.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galtetro.app.R;

public class FragmentUtils {

    /**
     * SurpriseFragment finds an implementation through getParent and asks it to replace itself
     * with the topic screen.
     */
    public interface FragmentContainer{
        void changeFragment(Fragment from, Fragment to);
    }

    /**
     * Perform check on parent fragment and parent activity to see if they are
     * an instance of the specified interface class.
     *
     * @param frag              Sub-fragment.
     * @param callbackInterface Interface to check against.
     * @return Interface instance if parent supports it, null otherwise.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParent(Fragment frag,
                                  Class<T> callbackInterface) {

        // Only the direct parent fragment is checked. The activity is used when that parent is
        // missing or lacks the interface, and null is returned when neither fits.
        Object parent = frag.getParentFragment();
        if (parent == null
                || !callbackInterface.isInstance(parent)) {
            FragmentActivity activity = frag.getActivity();
            if (activity != null
                    && callbackInterface.isInstance(activity)) {
                parent = activity;
            } else {
                parent = null;
            }
        }

        // The cast cannot fail, because parent is either null or has passed isInstance.
        return (T) parent;
    }

    public static String restoreToolbar(AppCompatActivity activity){
        String initialTitle;
        if (activity == null) {
            initialTitle = null;
        } else {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            // The toolbar is detached first, because a view can have only one parent and addView
            // throws if it already has one.
            ViewGroup parent = (ViewGroup) toolbar.getParent();
            if (parent != null) {
                parent.removeView(toolbar);
            }
            RelativeLayout headerContainer = (RelativeLayout) activity.findViewById(R.id.activityHeader);
            // The toolbar is appended at the end of the header, whereas moveToolbar inserts it at
            // index 0.
            headerContainer.addView(toolbar);
            View tabs = activity.findViewById(R.id.tabs);
            if (tabs != null) {
                tabs.setVisibility(View.GONE);
            }
            View tabsShadow = activity.findViewById(R.id.tabs_shadow);
            if (tabsShadow != null) {
                tabsShadow.setVisibility(View.GONE);
            }
            // Returns null when there is no action bar or it has no title.
            initialTitle = activity.getSupportActionBar() != null && activity.getSupportActionBar().getTitle()!= null ? activity.getSupportActionBar().getTitle().toString() : null ;
        }
        return initialTitle;
    }

    public static void moveToolbar(AppCompatActivity activity, View v, String title){
        if (activity != null) {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            ViewGroup parent = (ViewGroup) toolbar.getParent();
            LinearLayout headerContainer = null;
            if (v != null) {
                headerContainer = (LinearLayout) v.findViewById(R.id.header_container);
            }
            // The toolbar moves only when the fragment view has a header container and the toolbar
            // has a parent; the title and tabs are updated either way.
            if (headerContainer != null && parent != null) {
                parent.removeView(toolbar);
                headerContainer.addView(toolbar, 0);
            }
            activity.getSupportActionBar().setTitle(title);
            View tabs = activity.findViewById(R.id.tabs);
            if (tabs != null) {
                tabs.setVisibility(View.VISIBLE);
            }
            View tabsShadow = activity.findViewById(R.id.tabs_shadow);
            if (tabsShadow != null) {
                tabsShadow.setVisibility(View.VISIBLE);
            }
        }
    }
}
