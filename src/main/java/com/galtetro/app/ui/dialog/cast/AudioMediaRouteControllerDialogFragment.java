/*
 * Dialog fragment that builds the custom audio controller dialog and turns off its volume control
 * before returning it.
 */
package com.galtetro.app.ui.dialog.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialogFragment;

public class AudioMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {
    private AudioMediaRouteControllerDialog mCustomControllerDialog;

    @Override
    public AudioMediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        mCustomControllerDialog = new AudioMediaRouteControllerDialog(context);
        mCustomControllerDialog.setVolumeControlEnabled(false); // Ocultamos el control de volumen
        return mCustomControllerDialog;
    }
}
