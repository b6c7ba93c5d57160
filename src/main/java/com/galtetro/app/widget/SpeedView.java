/*
 * A tappable button that cycles through playback speeds read as strings from R.array.speed_values
 * and shows the current one followed by "x". It reuses the sleep_view layout with the icon hidden
 * and larger text. Each click advances the index and reports the matching Action to the
 * SpeedChangedListener, so setOnSpeedChanged must be called before the first click. reset and
 * setSpeed move the index without notifying. getSpeedValue maps by position, while getSpeedFloat
 * parses the entry itself.
 */
package com.galtetro.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.interfaces.SpeedChangedListener;
import com.galtetro.app.player.Action;

public class SpeedView extends LinearLayout implements View.OnClickListener {

    private TextView mTextView;
    private ImageView mImage;

    private String[] mSleepValues;

    private int mSleepIndex;

    private SpeedChangedListener mListener;

    public SpeedView(Context context, AttributeSet attributeset) {
        super(context, attributeset);

        TypedArray a = context.obtainStyledAttributes(attributeset, R.styleable.SleepView, 0, 0);

        a.recycle();


        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutinflater.inflate(R.layout.sleep_view, this, true);

        // Same child order as SleepView: image at 0, text at 1.
        mTextView = (TextView) getChildAt(1);
        mTextView.setText("");
        // The dimension is already in pixels, and COMPLEX_UNIT_PX applies it without scaling it a
        // second time.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_large));

        mImage = (ImageView) getChildAt(0);
        mImage.setVisibility(View.GONE);

        setOnClickListener(this);

        configure();
    }

    public SpeedView(Context context) {
        this(context, null);
    }

    public void onClick(View view) {
        changeState();
    }

    public void setOnSpeedChanged(SpeedChangedListener listener){
        mListener = listener;
    }

    private void configure() {

        mSleepValues = getResources().getStringArray(R.array.speed_values);

        refreshView();
    }

    public void reset() {

        mSleepIndex = 0;

        for (int i = 0; i < mSleepValues.length; i++) {
            // Each entry is parsed, so a non-numeric entry throws NumberFormatException; the last
            // entry equal to 1.0 wins.
            if (Float.parseFloat(mSleepValues[i])==1.0f)
                mSleepIndex = i;
        }

        refreshView();
    }

    public void setSpeed(float speed) {
        mSleepIndex = 0;
        for (int i = 0; i < mSleepValues.length; i++) {
            // Exact float comparison: setSpeed(1.5f) matches "1.5", and a value with no equal
            // entry leaves index 0.
            if (Float.parseFloat(mSleepValues[i]) == speed) {
                mSleepIndex = i;
            }
        }
        refreshView();
    }

    public void changeState() {

        mSleepIndex = (mSleepIndex + 1) % mSleepValues.length;
        refreshView();

        // The listener is called after the text is refreshed, with the Action for the new index.
        mListener.onSpeedChange(getSpeedValue());
    }

    private void refreshView() {

        String value = mSleepValues[mSleepIndex];

        mTextView.setText(value + "x");
        mTextView.setVisibility(View.VISIBLE);
        setContentDescription(getContext().getString(R.string.speed_description, value));

        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.small_padding);
        setPadding(padding, padding, padding, padding);
    }

    public Action getSpeedValue() {

        Action value;

        // The position, not the string, picks the Action: index 1 always yields SPEED_1_35X
        // whatever entry 1 says, and any index past 3 falls back to SPEED_1X.
        switch (mSleepIndex) {
            case 0:
                value = Action.SPEED_1X;
                break;
            case 1:
                value = Action.SPEED_1_35X;
                break;
            case 2:
                value = Action.SPEED_1_5X;
                break;
            case 3:
                value = Action.SPEED_1_75X;
                break;
            default:
                value = Action.SPEED_1X;
                break;
        }
        return value;
    }

    public float getSpeedFloat() {
        // Parses the entry on display, so it can disagree with getSpeedValue if the array order
        // differs from that switch.
        return Float.parseFloat(mSleepValues[mSleepIndex]);
    }
}
