// Replacement for the customised com.sothree.slidinguppanel.SlidingUpPanelLayout, written from the app's callers
// (MainActivity, PlaylistFragment, PlayerFragment, RadioPlayerFragment). No animation: layout places the panel by state.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Two children, as in the library: child 0 is the main content, child 1 the sliding panel. The panel
 * shows as a strip of mPanelHeight at the bottom (COLLAPSED), covers the layout (EXPANDED, ANCHORED)
 * or lies below the bottom edge (HIDDEN).
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);
        void onPanelCollapsed(View panel);
        void onPanelExpanded(View panel);
        void onPanelAnchored(View panel);
        void onPanelHidden(View panel);
    }

    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
    // The library's default anchor point: an anchored panel is fully open.
    private static final float ANCHOR_POINT = 1f;

    private final int mPanelHeight;
    private final int mTouchSlop;
    private PanelState mState = PanelState.COLLAPSED;
    // 0 = collapsed, 1 = expanded.
    private float mSlideOffset;
    private PanelSlideListener mListener;

    private boolean mDragViewTouchEvents;
    private final ArrayList<View> mNoDragViews = new ArrayList<View>();
    private View mScrollView;

    private float mDownX, mDownY, mDownOffset;
    private boolean mDownInDragArea, mDownInScrollView, mDragging;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPanelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public PanelState getPanelState() {
        return mState;
    }

    /** Moves the panel to the state at once and tells the listener (slide, then the state callback). */
    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING)
            throw new IllegalArgumentException("Panel state cannot be null or DRAGGING.");
        if (state == mState)
            return;
        mState = state;
        if (state == PanelState.EXPANDED)
            mSlideOffset = 1f;
        else if (state == PanelState.ANCHORED)
            mSlideOffset = ANCHOR_POINT;
        else if (state == PanelState.COLLAPSED)
            mSlideOffset = 0f;
        requestLayout();
        dispatchState();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mListener = listener;
    }

    /**
     * true: the panel's children get taps and only a vertical drag moves the panel. false: the panel
     * takes every touch that starts in its drag area, a tap toggles collapsed/expanded.
     */
    public void setEnableDragViewTouchEvents(boolean enabled) {
        mDragViewTouchEvents = enabled;
    }

    /** Touches that start on this view never move the panel, so the view keeps its own clicks. */
    public void addNoDragView(View view) {
        if (view != null && !mNoDragViews.contains(view))
            mNoDragViews.add(view);
    }

    /**
     * The scrollable view inside the panel: a drag on it moves the panel only when the view cannot
     * scroll that way. null detaches it, so its touches are left to it alone. The listener the
     * customised API takes is not needed: panel callbacks go through setPanelSlideListener.
     */
    public void setScrollView(View scrollView, PanelSlideListener listener) {
        mScrollView = scrollView;
    }

    /** Measures and lays out the given panel content and the panel again, keeping the current state. */
    public void refresh(View view) {
        if (view != null)
            view.requestLayout();
        requestLayout();
        invalidate();
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private boolean isPanelShown() {
        View panel = getPanel();
        return panel != null && panel.getVisibility() != GONE && mState != PanelState.HIDDEN;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int childHeight = innerHeight;
            if (i == 0 && isPanelShown())
                childHeight -= mPanelHeight;
            child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(childHeight, 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int childTop = i == 1 ? getPanelTop() : top;
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }

    private int getSlideRange() {
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - mPanelHeight;
    }

    private int getPanelTop() {
        int bottom = getMeasuredHeight() - getPaddingBottom();
        if (mState == PanelState.HIDDEN)
            return bottom;
        return (int) (bottom - mPanelHeight - mSlideOffset * getSlideRange());
    }

    private void dispatchState() {
        View panel = getPanel();
        if (mListener == null)
            return;
        if (mState != PanelState.HIDDEN)
            mListener.onPanelSlide(panel, mSlideOffset);
        switch (mState) {
            case EXPANDED: mListener.onPanelExpanded(panel); break;
            case COLLAPSED: mListener.onPanelCollapsed(panel); break;
            case ANCHORED: mListener.onPanelAnchored(panel); break;
            case HIDDEN: mListener.onPanelHidden(panel); break;
            default: break;
        }
    }

    private static boolean isUnder(View view, float x, float y) {
        if (view == null || !view.isShown())
            return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mDownOffset = mSlideOffset;
                mDownInScrollView = isUnder(mScrollView, mDownX, mDownY);
                mDownInDragArea = isPanelShown() && isUnder(getPanel(), mDownX, mDownY) && !mDownInScrollView;
                for (View view : mNoDragViews)
                    if (isUnder(view, mDownX, mDownY))
                        mDownInDragArea = false;
                return mDownInDragArea && !mDragViewTouchEvents;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - mDownY;
                if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) < Math.abs(ev.getRawX() - mDownX))
                    return false;
                // Pulling down a list at its top, or pushing up a collapsed panel, moves the panel.
                if (mDownInScrollView && isPanelShown())
                    mDragging = !mScrollView.canScrollVertically(dy > 0 ? -1 : 1);
                else
                    mDragging = mDownInDragArea;
                return mDragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDownInDragArea && !mDragging)
            return false;
        float dy = ev.getRawY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(dy) > mTouchSlop)
                    mDragging = true;
                if (mDragging && getSlideRange() > 0) {
                    mSlideOffset = Math.max(0f, Math.min(1f, mDownOffset - dy / getSlideRange()));
                    mState = PanelState.DRAGGING;
                    requestLayout();
                    if (mListener != null)
                        mListener.onPanelSlide(getPanel(), mSlideOffset);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    setPanelState(mSlideOffset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
                } else {
                    // A tap on the drag area toggles the panel.
                    setPanelState(mState == PanelState.COLLAPSED ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    setPanelState(mDownOffset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
                return true;
            default:
                return true;
        }
    }
}
