/*
 * An ImageView that dims itself when touched. A press applies a grey DST_IN colour filter, which
 * is cleared on release or by a runnable posted to the view's Handler 200 ms after the press,
 * whichever comes first. The Handler is created in the constructor, so the view must be built on a
 * thread with a Looper.
 */
package com.galtetro.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TintImageView extends ImageView{

    private final int TINT_TIME = 200;

    private Handler mHandler;
    private Runnable mRunnable;

    public TintImageView(Context context) {
        super(context);
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override public void run() {
                setColorFilter(null);
            }
        };
    }

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                setColorFilter(null);
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // DST_IN multiplies the image by the filter colour's alpha of 150 out of 255, so
                // the image shows at about 59% opacity.
                setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.DST_IN);
                // Clears the tint after TINT_TIME even if the finger stays down, which also covers
                // gestures that end without ACTION_UP.
                mHandler.postDelayed(mRunnable, TINT_TIME);
                break;
            case MotionEvent.ACTION_UP:
                setColorFilter(null);
                break;
        }
        // Returning super's result keeps normal click handling working.
        return super.onTouchEvent(event);
    }

}
