package com.galtetro.app.ui.player;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.galtetro.app.adapters.PlayListRelatedAudioAdapter;
import com.galtetro.app.interfaces.DragListener;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Drag controller of the player queue. The queue list has two sections split by the adapter's
 * divider row: the play queue above it and the related audios below. Only queue rows can be
 * dragged, by their handle and only in edit mode, and the dragged row cannot leave the queue
 * section. The floating row is the row itself on the section background; the player is told
 * when a drag starts (the adapter tells it when the row is dropped).
 */
public class PlayerSectionController extends DragSortController {

    private final DragSortListView mDslv;
    private final PlayListRelatedAudioAdapter mAdapter;
    private final DragListener mDragListener;

    public PlayerSectionController(Activity activity, DragSortListView dslv, PlayListRelatedAudioAdapter adapter, PlaylistFragment fragment) {
        super(dslv);
        mDslv = dslv;
        mAdapter = adapter;
        mDragListener = fragment;
    }

    /**
     * The list position of the queue row whose handle was touched, or MISS for the divider, the
     * related audios, header rows and when the queue is not being edited.
     */
    @Override
    public int startDragPosition(MotionEvent ev) {
        int position = dragHandleHitPosition(ev);
        if (position == MISS || !mAdapter.isEditMode()
                || position - mDslv.getHeaderViewsCount() >= mAdapter.getDivPosition()) {
            return MISS;
        }
        return position;
    }

    /**
     * position is the adapter position of the dragged row.
     */
    @Override
    public View onCreateFloatView(int position) {
        View view = mAdapter.getView(position, null, mDslv);
        view.setBackgroundDrawable(mAdapter.getBGDrawable(mAdapter.getItemViewType(position)));
        mDragListener.onDragStarted();
        return view;
    }

    /**
     * Keeps the floating row above the divider row while the divider is on screen.
     */
    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
        super.onDragFloatView(floatView, floatPoint, touchPoint);
        View divider = mDslv.getChildAt(mAdapter.getDivPosition() + mDslv.getHeaderViewsCount() - mDslv.getFirstVisiblePosition());
        if (divider != null) {
            int limit = divider.getTop() - mDslv.getDividerHeight() - floatView.getHeight();
            if (floatPoint.y > limit) {
                floatPoint.y = limit;
            }
        }
    }

    /**
     * The floating row is a plain row view, not the bitmap SimpleFloatViewManager makes, so there
     * is nothing to recycle.
     */
    @Override
    public void onDestroyFloatView(View floatView) {
    }
}
