/*
 * An ImageView that shows the surprise_range drawable rotated about its centre by a bearing in
 * degrees. Every constructor sets the image, and setBearing stores the new angle and invalidates
 * so that onDraw applies it on the next frame.
 */
package com.galtetro.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galtetro.app.R;

public class PortionView extends ImageView {
    private float bearing;


    public PortionView(Context context) {
        super(context);
        initCompassView();
    }

    public PortionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCompassView();
    }


    public PortionView(Context context, AttributeSet ats,int d) {
        super(context, ats, d);
        initCompassView();
    }


    protected void initCompassView() {
        setImageResource(R.drawable.surprise_range);

    }


    public float getBearing() {
        return bearing;
    }


    public void setBearing(float bearing_in) {
        bearing = bearing_in;


        invalidate();
    }




    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division, so for an odd size the pivot sits half a pixel left of or above the
        // true centre.
        int px = getWidth() / 2;
        int py = getHeight() / 2;
        // The canvas is rotated before super.onDraw so the whole image turns; e.g. a 200x100 view
        // with bearing 90 turns clockwise about (100, 50).
        canvas.rotate(bearing, px, py);
        super.onDraw(canvas);
    }
}
