/*
 * A PagerSlidingTabStrip that, after the strip draws itself, paints a white filled circle of
 * radius 20 pixels centred on the view's top-left corner. Each constructor sets the paint to
 * white, so onDraw allocates nothing.
 */
package com.galtetro.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.astuetz.PagerSlidingTabStrip;

public class BadgePagerTab extends PagerSlidingTabStrip {

    private Paint mBadgePaint = new Paint();

    public BadgePagerTab(Context context) {
        super(context);
        mBadgePaint.setColor(Color.WHITE);
    }

    public BadgePagerTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBadgePaint.setColor(Color.WHITE);
    }

    public BadgePagerTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBadgePaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super.onDraw so the circle lies over the tabs; with its centre at (0,0),
        // only its lower-right quarter falls inside the view.
        canvas.drawCircle(0, 0, 20, mBadgePaint);
    }

}
