// Stand-in for mediarouter-v7's MediaRouteChooserDialogFragment (not served), written from MediaRouteDialogFactory:
// a DialogFragment showing the chooser dialog.
package android.support.v7.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MediaRouteChooserDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MediaRouteChooserDialog(getActivity());
    }
}
