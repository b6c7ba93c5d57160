// Stand-in for mediarouter-v7's MediaRouteDialogFactory (not served), written from the app's subclass
// AudioMediaRouteDialogFactory and MediaRouteButton: it makes the fragments shown to choose a route and for a
// connected route.
package android.support.v7.app;

public class MediaRouteDialogFactory {

    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }

    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
