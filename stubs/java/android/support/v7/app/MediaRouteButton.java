// Stand-in for mediarouter-v7's MediaRouteButton (not served), written from MediaRouteActionProvider: the cast
// button, drawn as a plain square. A tap offers the routes in the chooser dialog while the phone's own route is
// selected, and shows the controller dialog once another one is; the dialog factory makes both.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouter;
import android.view.View;

public class MediaRouteButton extends View {
    private MediaRouteDialogFactory mDialogFactory = new MediaRouteDialogFactory();

    public MediaRouteButton(Context context) {
        super(context);
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        setMinimumWidth(size);
        setMinimumHeight(size);
        setBackground(new InsetDrawable(new ColorDrawable(Color.WHITE), size / 4));
        setContentDescription("Cast");
        setClickable(true);
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

    @Override
    public boolean performClick() {
        super.performClick();
        Context context = getContext();
        while (!(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        if (MediaRouter.getInstance(context).getSelectedRoute().isDefault()) {
            mDialogFactory.onCreateChooserDialogFragment().show(fragmentManager, "android.support.v7.mediarouter:MediaRouteChooserDialogFragment");
        } else {
            mDialogFactory.onCreateControllerDialogFragment().show(fragmentManager, "android.support.v7.mediarouter:MediaRouteControllerDialogFragment");
        }
        return true;
    }
}
