// Stand-in for mediarouter-v7's MediaRouter (not served), written from its callers (BaseCastManager and the
// MediaRouteButton, chooser and controller dialog stand-ins): the routes this phone has, its own speaker and the
// stand-in Cast device, which of them is selected, and the callbacks told when a route is unselected or selected.
package android.support.v7.media;

import android.content.Context;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaRouter {
    private static MediaRouter sInstance;

    private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<Callback>();
    private RouteInfo mSelectedRoute;

    private MediaRouter() {
        mRoutes.add(new RouteInfo("Phone", null));
        mRoutes.add(new RouteInfo("Living room TV", new CastDevice("Living room TV")));
        mSelectedRoute = getDefaultRoute();
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public List<RouteInfo> getRoutes() {
        return mRoutes;
    }

    /** The phone's own route. */
    public RouteInfo getDefaultRoute() {
        return mRoutes.get(0);
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        if (route == mSelectedRoute) return;
        RouteInfo unselected = mSelectedRoute;
        mSelectedRoute = route;
        for (Callback callback : mCallbacks) {
            callback.onRouteUnselected(this, unselected);
        }
        for (Callback callback : mCallbacks) {
            callback.onRouteSelected(this, route);
        }
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    public class RouteInfo {
        private final String mName;
        private final CastDevice mCastDevice;

        RouteInfo(String name, CastDevice castDevice) {
            mName = name;
            mCastDevice = castDevice;
        }

        public String getName() {
            return mName;
        }

        /** The Cast device this route plays on, null for the phone's own route. */
        public CastDevice getCastDevice() {
            return mCastDevice;
        }

        public boolean isDefault() {
            return this == getDefaultRoute();
        }

        public void select() {
            selectRoute(this);
        }
    }

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
