/*
 * Shows a circular picker for a number of minutes, snapped to multiples of five, above a list of
 * favourite categories, and opens a topic screen for the chosen value. onCreateView inflates the
 * picker layout on its own; onActivityCreated adds it as the list header, sets the adapter, and
 * stretches the header to fill the visible area once layout has measured it. onProgressChanged
 * keeps the seek bar, the subtitle text and the range dial in step.
 * GaltetroUtils.startTrackServices runs in onStart, keyed by the class name, and stopTrackServices
 * runs in onStop.
 */
package com.galtetro.app.ui.surpriseme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.adapters.FavouriteCategoriesAdapter;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.ui.QuickReturnListFragment;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.widget.CircularSeekBar;
import com.galtetro.app.widget.PortionView;

import java.text.MessageFormat;

public class SurpriseFragment extends QuickReturnListFragment implements CircularSeekBar.OnCircularSeekBarChangeListener {

    private static final String ARG_POSITION = "position";
    /**
     * Only the presence of this key is read: onActivityCreated sets the action bar title whenever
     * the key exists, whatever boolean was stored.
     */
    private static final String ARG_HOME = "home";
    private CircularSeekBar mSeekBar;
    private TextView mSubtitleButton;
    private PortionView mRangeView;
    private View mEmptyView;
    /**
     * Tab index taken from ARG_POSITION or from setTabPosition, and returned by getTabPosition.
     */
    private int mTabPosition;

    public static SurpriseFragment newInstance(int position) {
        SurpriseFragment fragment = new SurpriseFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION, position);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as newInstance(int) but also stores ARG_HOME; even false leads to the title change,
     * because only containsKey is checked.
     */
    public static SurpriseFragment newInstance(boolean isFromHome, int position) {
        SurpriseFragment fragment = new SurpriseFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION, position);
        bundle.putBoolean(ARG_HOME, isFromHome);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_surpriseme_list, container, false);

        // Inflated without a parent, so the root's layout attributes are not applied here; the
        // view becomes the list header in onActivityCreated, which is why the list is not touched
        // yet.
        mEmptyView = inflater.inflate(R.layout.fragment_surprise, null, false);
        mSeekBar = (CircularSeekBar) mEmptyView.findViewById(R.id.picker);
        mSeekBar.setOnSeekBarChangeListener(this);
        mRangeView = (PortionView) mEmptyView.findViewById(R.id.range);
        mEmptyView.findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's progress is already a multiple of five when passed on; the switch
                // happens only if a parent fragment or the activity implements FragmentContainer,
                // otherwise the tap does nothing.
                SurpriseTopicFragment f = SurpriseTopicFragment.newInstance(mSeekBar.getProgress());
                FragmentUtils.FragmentContainer container = FragmentUtils.getParent(SurpriseFragment.this, FragmentUtils.FragmentContainer.class);
                if(container != null){
                    container.changeFragment(SurpriseFragment.this, f);
                }
            }
        });
        mSubtitleButton = (TextView) mEmptyView.findViewById(R.id.button_subtitle);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            mTabPosition = args.getInt(ARG_POSITION);
        }
        // The header is added before setAdapter, which older ListView versions require for a
        // header to appear.
        getListView().addHeaderView(mEmptyView);
        getListView().setAdapter(new FavouriteCategoriesAdapter(getActivity()));
        ViewTreeObserver vto = mEmptyView.getViewTreeObserver();
        // Runs on every layout pass until both the header and the list's parent have a positive
        // measured height; then it resizes the header once and removes itself.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int height = mEmptyView.getMeasuredHeight();
                if (!(height <= 0 || getListView() == null || getListView().getParent() == null || ((View)getListView().getParent()).getMeasuredHeight() <= 0)) {
                    // Tabs count as zero height when the activity has no tabs view.
                    int tabsHeight = getActivity().findViewById(R.id.tabs) != null ? getActivity().findViewById(R.id.tabs).getMeasuredHeight() :0;
                    // Header height = parent height - action bar height - tabs height; for example
                    // 1200 - 112 - 96 = 992 pixels, with full width.
                    GaltetroUtils.resizeView(mEmptyView, ViewGroup.LayoutParams.MATCH_PARENT, ((View)getListView().getParent()).getMeasuredHeight()- getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material) - tabsHeight);
                    mEmptyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Initial state for 20 minutes: bearing ((20/5)-1)*30 = 90 matches the progress set on the
        // next line.
        mRangeView.setBearing(90);
        mSeekBar.setProgress(20);

        String subtitle = getResources().getString(R.string.surprise_selection_button);
        // The subtitle starts with the same 20 as the initial progress, so it matches before the
        // user moves the picker.
        mSubtitleButton.setText(MessageFormat.format(subtitle,20));
        if (getArguments() != null && getArguments().containsKey(ARG_HOME)) {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.menu_supriseme));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GaltetroUtils.startTrackServices(getActivity(), this.getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
        // Rounds down to a multiple of five and writes the value back to the bar: 23 becomes
        // (23/5)*5 = 20. The subtitle and the bearing use the rounded value.
        if (progress%5>0){
            progress = (progress/5) * 5;
            mSeekBar.setProgress(progress);
        }
        String subtitle = getResources().getString(R.string.surprise_selection_button);
        mSubtitleButton.setText(MessageFormat.format(subtitle, progress));
        // Each five-minute step turns the dial by 30 degrees, with 5 at 0: 20 gives 90 and 60
        // gives 330; a progress of 0 gives -30.
        mRangeView.setBearing(((progress/5)-1)*30);
    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {
    }

    @Override
    public void setTabPosition(int i) {
        // A value set here before onActivityCreated is replaced by ARG_POSITION when arguments
        // exist.
        this.mTabPosition = i;
    }

    @Override
    public int getTabPosition() {
        return mTabPosition;
    }
}
