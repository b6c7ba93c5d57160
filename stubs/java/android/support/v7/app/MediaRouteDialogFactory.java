// Stand-in for mediarouter-v7's MediaRouteDialogFactory (not served), written from the app's subclass
// AudioMediaRouteDialogFactory: it makes the fragment shown for a connected route.
package android.support.v7.app;

public class MediaRouteDialogFactory {

    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
