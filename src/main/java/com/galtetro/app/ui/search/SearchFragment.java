/*
 * Holds the search bar and a child container that shows either a most-searched list or tabbed
 * results for one query. Submitting a search places a SearchTabsFragment in the container with a
 * child back-stack entry, while clearing the field puts a MostSearchedFragment back, tagged
 * "search". Text changes switch the clear icon and tell MainActivity whether back presses should
 * come to this fragment. onBackPressed either pops the activity's back stack, when the home flag
 * is set, or clears the query.
 */
package com.galtetro.app.ui.search;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.interfaces.OnBackPressed;
import com.galtetro.app.ui.MainActivity;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.GaltetroUtils;

public class SearchFragment extends Fragment implements TextWatcher, OnBackPressed {

    /**
     * Argument keys; ARG_HOME decides what a back press does, and SEARCH_QUERY is an optional
     * query to run on first display.
     */
    public static final String ARG_HOME = "home";
    public static final String SEARCH_QUERY = "search_query";
    protected EditText mSearchField;
    protected View mSearchLayout;
    private String mSectionTitle;

    public static SearchFragment newInstance(String search, boolean openHome) {
        Bundle bundle = new Bundle();
        bundle.putString(SEARCH_QUERY, search);
        bundle.putBoolean(ARG_HOME, openHome);
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setArguments(bundle);
        return searchFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        mSearchField = (EditText) view.findViewById(R.id.search_bar);
        // The text watcher switches the clear icon, the touch listener detects taps on that icon,
        // and the editor listener submits searches.
        mSearchField.addTextChangedListener(this);
        mSearchField.setOnTouchListener(mOnTouchListener);
        mSearchField.setOnEditorActionListener(onEditorActionListener);
        mSearchLayout = view.findViewById(R.id.search_layout);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_search);
        // On API 13 and below, the field background is set with the older setBackgroundDrawable
        // call.
        if (Build.VERSION.SDK_INT <= 13) {
            mSearchField.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_field_background));
        }
        // Runs only when the container is empty, so a restored child fragment is not replaced on
        // recreation.
        if (getChildFragmentManager().findFragmentById(R.id.search_content) == null) {
            // The most-searched list goes in first, so a query started from the arguments sits
            // above it and a back press returns to it.
            removeSearch();
            // newInstance always stores this key, even with a null value, so only a non-null
            // query searches here.
            if (getArguments() != null && getArguments().getString(SEARCH_QUERY) != null) {
                search(getArguments().getString(SEARCH_QUERY), true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GaltetroUtils.startTrackServices(getActivity(), getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        GaltetroUtils.stopTrackServices(getActivity());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            mSectionTitle = FragmentUtils.restoreToolbar((AppCompatActivity) getActivity());
        } else {
            FragmentUtils.moveToolbar((AppCompatActivity) getActivity(), getView(), mSectionTitle);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A non-empty field shows the clear icon on the right and asks MainActivity to pass back
        // presses here; clearing the field undoes both.
        if (s.length() > 0) {
            mSearchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_field, 0, R.drawable.ic_close_circled, 0);
            ((MainActivity) getActivity()).setOnBackPressedListener(true);
        } else {
            mSearchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_field, 0, 0, 0);
            ((MainActivity) getActivity()).setOnBackPressedListener(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Accepts the keyboard search action, or an Enter or Home key event. With a key event,
            // only ACTION_DOWN starts a search, yet both down and up are reported as handled, so
            // the up event is not processed further.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_HOME))) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    search(mSearchField.getText().toString(), false);
                }
                handled = true;
            }
            return handled;
        }
    };

    protected void search(String search, boolean close) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replacing with a back-stack entry lets the child back stack return to the previous
        // content.
        ft.addToBackStack(null).replace(R.id.search_content, SearchTabsFragment.newInstance(search));
        ft.commit();
        // close is true only for the query from the arguments, and writing it into the field also
        // turns on the clear icon through onTextChanged.
        if (close) {
            mSearchField.setText(search);
        }
        GaltetroUtils.hideKeyboard(getActivity(), mSearchField);
    }

    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, which is present
                // only while the field has text.
                Drawable drawableRight = mSearchField.getCompoundDrawables()[2];
                // A release counts as a tap on the clear icon when x falls within the icon's width
                // from the right edge; for a 400px field and a 48px icon, that means x ≥ 352.
                // Returning false lets the EditText still handle the touch.
                if (drawableRight != null && event.getX() >= (mSearchField.getWidth() - drawableRight.getBounds().width())) {
                    removeSearch();
                }
            }
            return false;
        }
    };

    protected void removeSearch() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // No back-stack entry is added, and the "search" tag is what onBackPressed looks up.
        ft.replace(R.id.search_content, new MostSearchedFragment(), "search");
        ft.commit();
        // Clearing the text removes the clear icon and turns off the MainActivity back listener
        // through onTextChanged.
        mSearchField.setText("");
    }

    @Override
    public void onBackPressed() {
        // Instances built through newInstance with the flag set pop the activity back stack here.
        if (getArguments() != null && getArguments().getBoolean(ARG_HOME)) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            mSearchField.setText("");
            mSearchField.requestFocus();
            Fragment fragment = getChildFragmentManager().findFragmentByTag("search");
            // The most-searched list is put back only when the tagged fragment is no longer added,
            // for example after results have replaced it.
            if (!fragment.isAdded()) {
                removeSearch();
            }
        }
    }
}
