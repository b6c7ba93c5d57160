/*
 * Feeds a view pager one AudioFragment per Audio in a list, followed by one trailing EmptyFragment
 * page. addAudios replaces the list contents. Because getItemPosition reports every page as gone,
 * the pager rebuilds its fragments once a data change is signalled.
 */
package com.galtetro.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galtetro.app.model.Audio;
import com.galtetro.app.ui.surpriseme.AudioFragment;
import com.galtetro.app.ui.surpriseme.EmptyFragment;

import java.util.ArrayList;

public class SurprisePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Audio> mAudios;

    public SurprisePagerAdapter(FragmentManager fm, ArrayList<Audio> audios) {
        super(fm);

        mAudios = audios;
    }

    /**
     * Clears and refills the existing list in place, so a list passed to the constructor is
     * changed too; callers must still notify the adapter.
     */
    public void addAudios(ArrayList<Audio> audios) {

        if (mAudios == null) {
            mAudios = new ArrayList<Audio>();
        }

        mAudios.clear();
        mAudios.addAll(audios);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // With three audios getCount is 4, so positions 0 to 2 map to audios and position 3 to the
        // empty page.
        if (position == getCount() - 1) {
            //Last item
            fragment = new EmptyFragment();
        } else {
            Audio audio = mAudios.get(position);
            fragment = audio != null ? AudioFragment.newInstance(audio) : null;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        //One extra page for the trailing empty fragment
        return mAudios != null ? mAudios.size() + 1 : 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    public Audio getAudio(int i){
        // Returns null for an index past the end, including the index of the trailing empty page.
        return mAudios != null && mAudios.size() > i ? mAudios.get(i) : null;
    }
}
