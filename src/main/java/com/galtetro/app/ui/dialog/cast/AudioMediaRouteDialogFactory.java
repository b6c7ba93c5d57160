/*
 * Dialog factory that makes the media route button open the custom audio controller fragment.
 */
package com.galtetro.app.ui.dialog.cast;

import android.support.v7.app.MediaRouteDialogFactory;

public class AudioMediaRouteDialogFactory extends MediaRouteDialogFactory {
    @Override
    public AudioMediaRouteControllerDialogFragment
    onCreateControllerDialogFragment() {
        return new AudioMediaRouteControllerDialogFragment();
    }
}
