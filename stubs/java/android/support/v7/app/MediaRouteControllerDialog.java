// Stand-in for mediarouter-v7's MediaRouteControllerDialog (not served), written from the app's subclass
// AudioMediaRouteControllerDialog: a dialog that shows the view from onCreateMediaControlView and, when
// volume control is enabled, a volume slider driving the music stream, then a Disconnect button that selects the
// phone's own route again.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MediaRouteControllerDialog extends Dialog {
    private boolean mVolumeControlEnabled = true;

    public MediaRouteControllerDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setVolumeControlEnabled(boolean enable) {
        mVolumeControlEnabled = enable;
    }

    /** The custom media control view shown in the dialog; null for none. */
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        View controls = onCreateMediaControlView(savedInstanceState);
        if (controls != null)
            content.addView(controls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (mVolumeControlEnabled) {
            // In this stub the slider sets the phone's music stream volume. The library's dialog
            // instead sets the volume of the selected route, and it shows the slider only when
            // that route's volume can be changed.
            final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            SeekBar volume = new SeekBar(getContext());
            volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            content.addView(volume, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView disconnect = new TextView(getContext());
        disconnect.setText("Disconnect");
        disconnect.setPadding(48, 32, 48, 32);
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaRouter.getInstance(getContext()).getDefaultRoute().select();
                dismiss();
            }
        });
        content.addView(disconnect);
        setContentView(content);
    }
}
