// Stand-in for mediarouter-v7's MediaRouteActionProvider (not served), written from its callers (the cast item of
// menu_main and BaseCastManager): the menu item's action view is a MediaRouteButton with the dialog factory set
// here, and the item is shown while the media router has a route besides the phone's own.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouter;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteDialogFactory mDialogFactory = new MediaRouteDialogFactory();
    private MediaRouteButton mButton;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        mDialogFactory = factory;
        if (mButton != null) mButton.setDialogFactory(factory);
    }

    @Override
    public View onCreateActionView() {
        mButton = new MediaRouteButton(getContext());
        mButton.setDialogFactory(mDialogFactory);
        return mButton;
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return MediaRouter.getInstance(getContext()).getRoutes().size() > 1;
    }
}
