/*
 * Builds a read-only labelled field from an inflated layout: a label, a value text view that can
 * take focus but never shows the soft keyboard, and an optional marker. Focus that reaches the
 * container is passed on to the value view. A touch delegate, posted again after each changed
 * layout, sends touches anywhere in the container to the value view. Clicks on the value view
 * reach the listener with this container as their source.
 */
package nl.lorbevex.pocket.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import nl.lorbevex.pocket.R;

public class LabelValueTextView extends IsolatedRelativeLayout {
	private final TextView mTextView;
	private final TextView mLabel;
	private final InputMethodManager mInputMethodManager;

	public LabelValueTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.label_value_textview, this, true);
		// The container is made non-focusable so focus lands on the value view; the listener below
		// still forwards focus if the container gets it.
		setFocusableInTouchMode(false);
		setFocusable(false);

		mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mTextView = (TextView) findViewById(R.id.value);
		mLabel = (TextView) findViewById(R.id.label);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LabelValue);
		mLabel.setText(ta.getString(R.styleable.LabelValue_label));
		mTextView.setHint(ta.getString(R.styleable.LabelValue_hint));
		// Focusable defaults to true and focusableInTouchMode to false, so by default the value
		// takes focus from keys but not from touch.
		mTextView.setFocusable(ta.getBoolean(R.styleable.LabelValue_android_focusable, true));
		mTextView.setFocusableInTouchMode(ta.getBoolean(R.styleable.LabelValue_android_focusableInTouchMode, false));
		// The optional marker is hidden with GONE unless the optional attribute is true, so by
		// default it takes no space.
		findViewById(R.id.optional).setVisibility(
				ta.getBoolean(R.styleable.LabelValue_optional, false) ? View.VISIBLE : View.GONE);
		ta.recycle();

		// Whenever the value view gains focus the soft keyboard is hidden. In touch mode gaining
		// focus also counts as a click, so one tap both focuses the view and fires the click
		// listener.
		mTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mInputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					if (isInTouchMode()) {
						v.performClick();
					}
				}
			}
		});

		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mTextView.requestFocus();
				}
			}
		});
		
		// Posted so the touch delegate is set once the view has a size.
		post(mTouchDelegateRunnable);
	} 
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Only a changed size or position needs a new delegate rectangle; posting defers the work
		// until the layout pass is done.
		if (changed) {
			post(mTouchDelegateRunnable);
		}
	}
	
	/**
	 * The delegate area is the whole container in its own coordinates, so a 480x96 view gives
	 * Rect(0, 0, 480, 96) and a touch anywhere in it goes to the value view.
	 */
	private void setTouchDelegate() {
		setTouchDelegate(new TouchDelegate(new Rect(0 , 0, getWidth(), getHeight()), mTextView));
	}
	
	public void setText(CharSequence text) {
		mTextView.setText(text);
	}
	
	public CharSequence getText() {
		return mTextView.getText();
	}
	
	/**
	 * Only the label color changes: the error color when show is true, gray otherwise.
	 */
	public void setError(boolean show) {
		mLabel.setTextColor(getContext().getResources().getColor(
				show ? R.color.label_error : R.color.text_gray));
	}

	/**
	 * Sets the click listener on the value view; clicks are reported with this view as the source.
	 */
	@Override
	public void setOnClickListener(final OnClickListener l) {
		// A null listener clears the value view's listener instead of being wrapped.
		if (l == null) {
			mTextView.setOnClickListener(null);
		} else {
			mTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					l.onClick(LabelValueTextView.this);
				}
			});
		}
	}

	/**
	 * The constructor and onLayout post this same runnable instance.
	 */
	private final Runnable mTouchDelegateRunnable = new Runnable() {
		@Override
		public void run() {
			setTouchDelegate();
		}
	};
	
	public void setLabel(int label) {
		mLabel.setText(label);
	}
}
