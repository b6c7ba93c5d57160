/*
 * Helpers for a list whose top is covered by an overlaid header. A blank header view of a chosen
 * height is added to the ListView so that content starts below the overlay, and getScrollY
 * estimates how far the list has scrolled so the overlay can follow. The two interfaces let a
 * container and its scrollable children pass that offset between them.
 */
package com.galtetro.app.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.galtetro.app.R;

public class ParallaxHeader {

    public static View loadFakeHeader(Context context, ListView header, int height) {
        View view = LayoutInflater.from(context).inflate(R.layout.fake_header, header, false);
        // inflate with attachToRoot false gives the view list layout params, and their height is
        // overridden before the view is added as a header.
        view.getLayoutParams().height = height;
        view.setLayoutParams(view.getLayoutParams());
        header.addHeaderView(view);
        return view;
    }

    public static int getScrollY(ListView header, View fakeHeader) {
        View c = header.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = header.getFirstVisiblePosition();
        int top = c.getTop();
        // Assumes every row has the first visible child's height. Example: position 2, child
        // height 100, top -30, fake header 250 gives 30 + 200 + 250 = 480.
        return -top + firstVisiblePosition * c.getHeight() + (firstVisiblePosition >= 1 ? fakeHeader.getHeight() : 0);
    }

    public interface HeaderContainer {
        void translationHeader(int translate, int headerHeight, boolean showToolbar);
    }

    public interface ScrollableParallaxHeader {
        void adjustScroll(int scrollHeight);
    }

}
