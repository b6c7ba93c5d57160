/*
 * A tappable button that cycles through the values in R.array.sleep_values. A non-zero value is
 * shown as text with a trailing apostrophe, and 0 gets a grey, icon-only look. mSleepIndex holds
 * the state: clicks advance it with wrap-around, reset moves it to the last 0 entry and
 * setSleepValue picks the first entry at least the given value, each ending in refreshView. The
 * sleep_view layout must put the image at child 0 and the text at child 1.
 */
package com.galtetro.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtetro.app.R;

public class SleepView extends LinearLayout implements View.OnClickListener {

    private TextView mTextView;
    private ImageView mImage;

    private int[] mSleepValues;

    private int mSleepIndex;

    public SleepView(Context context, AttributeSet attributeset) {
        super(context, attributeset);

        TypedArray a = context.obtainStyledAttributes(attributeset, R.styleable.SleepView, 0, 0);

        // The icon comes from styleable index 0, falling back to ic_clock_white.
        int src = a.getResourceId(0, R.drawable.ic_clock_white);

        a.recycle();

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutinflater.inflate(R.layout.sleep_view, this, true);

        // Children are found by position, so the inflated layout must keep the TextView second and
        // the ImageView first or these casts fail.
        mTextView = (TextView) getChildAt(1);
        mTextView.setText("");

        mImage = (ImageView) getChildAt(0);
        mImage.setImageResource(src);

        setOnClickListener(this);

        configure();
    }

    public SleepView(Context context) {
        this(context, null);
    }

    @Override
    public boolean isInEditMode() {
        return false;
    }

    public void onClick(View view) {
        changeState();

    }


    private void configure() {

        mSleepValues = getResources().getIntArray(R.array.sleep_values);

        refreshView();
    }


    public void changeState() {
        // Wraps to 0 after the last entry; with 4 values, index 3 becomes 0. An empty array makes
        // this modulo throw ArithmeticException.
        mSleepIndex = (mSleepIndex + 1) % mSleepValues.length;
        refreshView();
    }

    private void refreshView() {

        int value = mSleepValues[mSleepIndex];

        // 0 means off: grey background, text hidden and the larger normal padding around the icon.
        if (value == 0) {
            setBackgroundResource(R.drawable.grey_button);
            mTextView.setVisibility(View.GONE);
            setContentDescription(getContext().getString(R.string.sleep_mode_none_description));

            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.normal_padding);
            setPadding(padding, padding, padding, padding);

        } else {
            setBackgroundResource(R.drawable.orange_button);
            // A value of 15 is shown as 15' and also formatted into the content description.
            mTextView.setText(value + "\'");
            mTextView.setVisibility(View.VISIBLE);
            setContentDescription(getContext().getString(R.string.sleep_mode_activated_description, value));

            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.small_padding);
            setPadding(padding, padding, padding, padding);
        }

        setEnabled(true);
    }

    public void reset() {

        mSleepIndex = 0;

        // The loop does not stop at a match, so the last 0 entry wins; with no 0 entry the index
        // stays 0.
        for (int i = 0; i < mSleepValues.length; i++) {
            if (mSleepValues[i] == 0)
                mSleepIndex = i;
        }

        refreshView();
    }

    public int getSleepValue() {

        int value = 0;

        // Index 0 yields 0 even if the first entry is non-zero; any other index yields its entry.
        if (0 < mSleepIndex && mSleepIndex < mSleepValues.length)
            value = mSleepValues[mSleepIndex];

        return value;
    }

    public void setSleepValue(int value) {

        // Stops at the first entry not below value; e.g. with 0, 15, 30 a value of 20 selects 30.
        // A value above every entry leaves the last index selected.
        for (int i = 0; i < mSleepValues.length; i++) {
            mSleepIndex = i;
            if (value <= mSleepValues[i]) {
                break;
            }
        }

        refreshView();
    }
}
