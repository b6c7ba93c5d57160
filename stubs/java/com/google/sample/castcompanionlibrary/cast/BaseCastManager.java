// Stand-in for the Cast Companion Library's BaseCastManager (not served), written from its subclass AudioCastManager
// and the app's callers: it gives the cast menu item's media route button the subclass's dialogs and follows the
// media router. When a Cast device's route is selected it connects to the device, launches the application on it
// and tells the consumers (onConnected, then onApplicationConnected); when that route is unselected the application
// stops and they hear onApplicationDisconnected, then onDisconnected.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BaseCastManager extends MediaRouter.Callback {
    protected Context mContext;
    protected final String mApplicationId;
    protected final Set<VideoCastConsumerImpl> mVideoConsumers = new CopyOnWriteArraySet<VideoCastConsumerImpl>();
    // The device of the current session, null while none is connected.
    private CastDevice mSelectedCastDevice;

    protected BaseCastManager(Context context, String applicationId) {
        mContext = context;
        mApplicationId = applicationId;
        MediaRouter.getInstance(context).addCallback(this);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Sets up the menu item of the cast button; its action provider shows it while a Cast device is there.
     */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem mediaRouteMenuItem = menu.findItem(menuResourceId);
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        provider.setDialogFactory(getMediaRouteDialogFactory());
        return mediaRouteMenuItem;
    }

    /** The factory of the dialogs the cast button shows. */
    protected MediaRouteDialogFactory getMediaRouteDialogFactory() {
        return new MediaRouteDialogFactory();
    }

    public boolean isConnected() {
        return mSelectedCastDevice != null;
    }

    public String getDeviceName() {
        return isConnected() ? mSelectedCastDevice.getFriendlyName() : null;
    }

    /** The connected device, null while none is. */
    protected CastDevice getCastDevice() {
        return mSelectedCastDevice;
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        if (route.getCastDevice() == null) return;
        mSelectedCastDevice = route.getCastDevice();
        for (VideoCastConsumerImpl consumer : mVideoConsumers) {
            consumer.onConnected();
        }
        boolean wasLaunched = mSelectedCastDevice.launchApplication(mApplicationId);
        ApplicationMetadata metadata = new ApplicationMetadata(mApplicationId, null);
        String sessionId = UUID.randomUUID().toString();
        for (VideoCastConsumerImpl consumer : mVideoConsumers) {
            consumer.onApplicationConnected(metadata, sessionId, wasLaunched);
        }
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        if (route.getCastDevice() == null || route.getCastDevice() != mSelectedCastDevice) return;
        mSelectedCastDevice.stopApplication();
        mSelectedCastDevice = null;
        for (VideoCastConsumerImpl consumer : mVideoConsumers) {
            consumer.onApplicationDisconnected(0);
        }
        for (VideoCastConsumerImpl consumer : mVideoConsumers) {
            consumer.onDisconnected();
        }
    }
}
