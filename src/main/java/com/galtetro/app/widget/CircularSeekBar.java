package com.galtetro.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.galtetro.app.R;

/**
 * Round seek bar drawn like a clock face: the arc starts at twelve o'clock and runs clockwise,
 * with a thumb at its end. A full turn is MAX, 60, so each minute is six degrees and the surprise
 * picker's 30 degrees per 5 minutes line up with it. Dragging the thumb maps the touch angle to a
 * progress between 0 and MAX; a drag cannot wrap across twelve o'clock.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar circularSeekBar);

        void onStartTrackingTouch(CircularSeekBar circularSeekBar);
    }

    private static final int MAX = 60;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private float mStrokeWidth;
    private float mThumbRadius;

    private int mProgress;
    private OnCircularSeekBarChangeListener mListener;

    public CircularSeekBar(Context context) {
        super(context);
        init(context);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        mThumbRadius = mStrokeWidth * 2;
        int color = ContextCompat.getColor(context, R.color.secondary_color);

        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(mStrokeWidth);
        mTrackPaint.setColor(color);
        // The track is the progress colour at a quarter of its opacity.
        mTrackPaint.setAlpha(64);

        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(color);

        mThumbPaint.setStyle(Paint.Style.FILL);
        mThumbPaint.setColor(color);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        mListener = listener;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Values are clamped to 0..MAX. Like SeekBar, the listener hears about a change (with fromUser
     * false) only when the value actually changes.
     */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int progress, boolean fromUser) {
        progress = Math.max(0, Math.min(MAX, progress));
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
            if (mListener != null) {
                mListener.onProgressChanged(this, mProgress, fromUser);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = getRadius();
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, mTrackPaint);

        float sweep = 360f * mProgress / MAX;
        // Canvas angles start at three o'clock, so -90 puts the start at twelve.
        canvas.drawArc(mArcRect, -90, sweep, false, mProgressPaint);

        double thumbAngle = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + (float) (radius * Math.cos(thumbAngle)),
                cy + (float) (radius * Math.sin(thumbAngle)), mThumbRadius, mThumbPaint);
    }

    private float getRadius() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(width, height) / 2f - mThumbRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only touches on the ring (within a thumb's reach of it) start tracking.
                double distance = Math.sqrt(dx * dx + dy * dy);
                if (Math.abs(distance - getRadius()) > mThumbRadius * 2) {
                    return false;
                }
                // Keeps the pager and the list around the picker from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                updateProgress(progressForAngle(dx, dy), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressForTouch(dx, dy), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Angle measured clockwise from twelve o'clock, turned into progress. Crossing twelve o'clock
     * from the last quarter into the first (or back) keeps the bar at the end it came from.
     */
    private int progressForTouch(float dx, float dy) {
        int progress = progressForAngle(dx, dy);
        if (mProgress > MAX * 3 / 4 && progress < MAX / 4) {
            progress = MAX;
        } else if (mProgress < MAX / 4 && progress > MAX * 3 / 4) {
            progress = 0;
        }
        return progress;
    }

    /** Angle measured clockwise from twelve o'clock, turned into progress with no wrap guard. */
    private int progressForAngle(float dx, float dy) {
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        if (angle < 0) {
            angle += 360;
        }
        return (int) Math.round(angle * MAX / 360);
    }
}
