/*
 * An ImageView that shows a download button in one of four looks, chosen by an Audio.Status; the
 * background, icon and enabled/clickable state all follow the status. The starting status comes
 * from the first DownloadImageView styled attribute, read at construction outside the layout
 * editor, and updateState changes it at runtime. drawableStateChanged reapplies the current
 * status, so the look is restored after each drawable-state change.
 */
package com.galtetro.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galtetro.app.R;
import com.galtetro.app.model.Audio;

public class DownloadImageView extends ImageView {

    private Audio.Status state;

    public DownloadImageView(Context context) {
        // Passes a null AttributeSet, so the styled attribute falls back to its default.
        this(context, null);
    }

    public DownloadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context, attrs, 0);
        }
    }

    public DownloadImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(context, attrs, defStyle);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.DownloadImageView, defStyle, 0);
        // Reads index 0 of the styleable array; with no attribute set, the code 1 is passed to
        // fromCode.
        state = Audio.Status.fromCode(arr.getInteger(0, 1));
        arr.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Skips reapplying while state is null, as happens in edit mode where init never runs.
        if(state != null) updateState(state);
    }

    /**
     * A null status is stored as ONLINE before the switch, so a null argument gets the ONLINE
     * look.
     */
    public void updateState(Audio.Status newState) {
        this.state = newState;
        if(this.state == null) {
            this.state = Audio.Status.ONLINE;
        }
        switch (state) {
            case ONLINE:
                setBackgroundResource(R.drawable.grey_button);
                setImageResource(R.drawable.ic_player_download);
                setEnabled(true);
                setClickable(true);
                break;
            case DOWNLOADING:
                setBackgroundResource(R.drawable.white_button);
                setImageResource(R.drawable.ic_player_downloading);
                // While downloading and once downloaded the button is disabled and not clickable;
                // ONLINE and ERROR leave it enabled and clickable.
                setEnabled(false);
                setClickable(false);
                break;
            case DOWNLOADED:
                setBackgroundResource(R.drawable.white_button);
                setImageResource(R.drawable.ic_player_downloaded);
                setEnabled(false);
                setClickable(false);
                break;
            case ERROR:
                setBackgroundResource(R.drawable.grey_button);
                setImageResource(R.drawable.ic_download_error_white);
                setEnabled(true);
                setClickable(true);
                break;
        }
    }
}
