/*
 * Builds a small 12sp label at the top of the frame and adopts the first EditText added, pushing
 * it below the label; the two share one hint. A TextWatcher on the field calls update after every
 * edit, so the label is visible exactly while the field holds text. setHint works whether it is
 * called before or after the field arrives.
 */
package cn.nr19.u.FloatLabeledEdit;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Wraps one EditText child. Its hint shows inside the empty field and, once text is entered, as a
 * small label above it.
 */
public class FloatLabeledEditText extends FrameLayout {
    private final TextView mLabel;
    private EditText mEditText;
    private CharSequence mHint;

    public FloatLabeledEditText(Context context) {
        this(context, null);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabel = new TextView(context);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mLabel.setVisibility(INVISIBLE);
        addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Only the first EditText is adopted; any later one is added unchanged.
        if (child instanceof EditText && mEditText == null) {
            mEditText = (EditText) child;
            LayoutParams lp = new LayoutParams(params);
            lp.gravity = Gravity.BOTTOM;
            // A top margin of 1.3 label heights leaves room for the label. For example, a 12sp
            // label at density 2 is 24px, which gives a margin of 31px.
            lp.topMargin = (int) (mLabel.getTextSize() * 1.3f);
            params = lp;
            // A hint set earlier through setHint wins over the field's own hint.
            if (mHint == null) setHint(mEditText.getHint());
            mEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                public void onTextChanged(CharSequence s, int a, int b, int c) { }
                public void afterTextChanged(Editable s) { update(); }
            });
            update();
        }
        super.addView(child, index, params);
    }

    public CharSequence getHint() {
        return mHint;
    }

    public void setHint(CharSequence hint) {
        mHint = hint;
        mLabel.setText(hint);
        if (mEditText != null) mEditText.setHint(hint);
        update();
    }

    private void update() {
        mLabel.setVisibility(mEditText != null && mEditText.length() > 0 ? VISIBLE : INVISIBLE);
    }
}
