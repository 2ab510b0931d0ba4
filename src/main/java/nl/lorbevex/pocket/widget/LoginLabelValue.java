/*
 * Builds a login form field: a label over an editable text field whose input type comes from an
 * attribute. The container takes on its children's drawable states. It turns the label red on
 * error and restores the colors captured at construction when the error clears. Enabling and
 * editor actions are forwarded to the field, and a touch delegate, posted again after each changed
 * layout, sends touches anywhere in the container to the field.
 */
package nl.lorbevex.pocket.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.widget.EditText;
import android.widget.TextView;

import nl.lorbevex.pocket.R;

public class LoginLabelValue extends IsolatedLinearLayout {
	private final TextView mLabel;
	private final EditText mValue;
	private final ColorStateList mDefaultLabelColors;

	public LoginLabelValue(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.simple_label_edit, this, true);
		// Lets the container show pressed or focused states while the edit field has them.
		setAddStatesFromChildren(true);
		
		mLabel = (TextView) findViewById(R.id.label);
		mValue = (EditText) findViewById(R.id.value);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LoginLabelValue);
		mLabel.setText(ta.getString(R.styleable.LoginLabelValue_label));
		mValue.setHint(ta.getString(R.styleable.LoginLabelValue_hint));
		// Without the inputType attribute the field takes plain text with suggestions turned off.
		mValue.setInputType(ta.getInt(R.styleable.LoginLabelValue_inputType, 
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
		// Captured once, before any error coloring, so setError(false) restores the full original
		// color list, including its per-state colors.
		mDefaultLabelColors = mLabel.getTextColors();
		ta.recycle();
		
		post(mTouchDelegateRunnable);
	}
	
	@Override
	public void setError(boolean error) {
		if (error) {
			mLabel.setTextColor(Color.RED);
		} else {
			mLabel.setTextColor(mDefaultLabelColors);
		}
	}

	/**
	 * Sets the touch delegate; posted so it runs once the view has a size.
	 */
	private final Runnable mTouchDelegateRunnable = new Runnable() {
		@Override
		public void run() {
			setTouchDelegate();
		}
	};
	
	@Override
	public void setEnabled(boolean enabled) {
		// Only the edit field is enabled or disabled; the container's own enabled state is left as
		// it was.
		mValue.setEnabled(enabled);
	}
	
	public EditText getEditText() {
		return mValue;
	}
	
	public String getValue() {
		return mValue.getText().toString();
	}
	
	/**
	 * The default delegate area is the whole container, e.g. Rect(0, 0, width, height).
	 */
	protected void setTouchDelegate() {
		setTouchDelegate(new TouchDelegate(new Rect(0 , 0, getWidth(), getHeight()), mValue));
	}
	
	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		mValue.setOnEditorActionListener(listener);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			post(mTouchDelegateRunnable);
		}
	}
	
	public void setText(String text) {
		mValue.setText(text);
	}
}
