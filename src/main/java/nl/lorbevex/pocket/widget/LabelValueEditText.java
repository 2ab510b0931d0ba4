/*
 * A labeled text field set up from XML attributes: label, hint, input type, an optional marker and
 * an optional maximum length. When a maximum is given, a length filter caps the input and a
 * counter shows how many characters are left, turning to the error color at zero. The whole view
 * is handed to the field as a touch target, and that target is rebuilt after layout because it
 * needs the current size.
 */
package nl.lorbevex.pocket.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import nl.lorbevex.pocket.R;

public class LabelValueEditText extends IsolatedRelativeLayout {

    private final EditText mEditText;

    private final TextView mLabel;
    private final TextView mCount;

    private final int mMaxLength;

    public LabelValueEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.label_value_edittext, this, true);
        mEditText = (EditText) findViewById(R.id.value);

        mLabel = (TextView) findViewById(R.id.label);
        // The input type defaults to text without suggestions.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabelValue);
        mLabel.setText(a.getString(R.styleable.LabelValue_label));
        mEditText.setHint(a.getString(R.styleable.LabelValue_hint));
        mEditText.setInputType(a.getInt(R.styleable.LabelValue_inputType,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));

        mCount = (TextView) findViewById(R.id.count);

        // Zero, the default, skips both the length filter and the counter setup.
        mMaxLength = a.getInt(R.styleable.LabelValue_maxLength, 0);

        if (mMaxLength > 0) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(mMaxLength);
            mEditText.setFilters(filterArray);
            mCount.setVisibility(View.VISIBLE);

            // Skipped in the layout editor's preview, so no listener is added and no count is
            // shown there.
            if (!isInEditMode()) {
                mEditText.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                        updateCount(s);
                    }
                });
                // Fill in the counter for the starting text before any edit happens.
                updateCount(mEditText.getText());
            }

        }

        View optional = findViewById(R.id.optional);
        optional.setVisibility(a.getBoolean(R.styleable.LabelValue_optional, false) ? View.VISIBLE : View.GONE);
        a.recycle();
        // Posted because width and height are still 0 while the view is being built.
        post(mTouchDelegateRunnable);
    }

    private final Runnable mTouchDelegateRunnable = new Runnable() {
        public void run() {
            setTouchDelegate();
        }
    };

    /**
     * The rectangle covers the whole view in its own coordinates, so a touch anywhere in it goes
     * to the field.
     */
    protected void setTouchDelegate() {
        setTouchDelegate(new TouchDelegate(new Rect(0, 0, getWidth(), getHeight()), mEditText));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Only when the bounds changed, since the delegate's rectangle depends on the size.
        if (changed) {
            post(mTouchDelegateRunnable);
        }
    }

    protected void updateCount(Editable s) {
        // With a maximum of 40 and 37 characters typed, 3 are left; that count picks the plural
        // form and also fills in the number.
        int left = mMaxLength - s.length();
        String text = getContext().getResources().getQuantityString(R.plurals.chars_left, left, left);
        mCount.setTextColor(getContext().getResources().getColor(left == 0 ? R.color.label_error : R.color.text_gray));
        mCount.setText(text);
    }

    public EditText getEditText() {
        return this.mEditText;
    }

    public void setLabel(int resource) {
        mLabel.setText(resource);
    }

    public void setLabel(String label) {
        mLabel.setText(label);
    }

    /**
     * Colors only the label: the error color when true, gray otherwise.
     */
    public void setError(boolean error) {
        mLabel.setTextColor(getContext().getResources().getColor(error ? R.color.label_error : R.color.text_gray));
    }

    public void setHint(int resid) {
        mEditText.setHint(resid);
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public void setInputType(int type) {
        mEditText.setInputType(type);
    }

}
