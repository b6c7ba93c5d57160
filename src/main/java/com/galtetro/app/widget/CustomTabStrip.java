package com.galtetro.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.astuetz.PagerSlidingTabStrip;

/**
 * Tab strip of the explore pager. It is a PagerSlidingTabStrip, which already offers every setter
 * the explore screen uses. Given a LoopViewPager, it sees the real adapter and real positions,
 * so it shows one tab per page.
 */
public class CustomTabStrip extends PagerSlidingTabStrip {

    public CustomTabStrip(Context context) {
        super(context);
    }

    public CustomTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
