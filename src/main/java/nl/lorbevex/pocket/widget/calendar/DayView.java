/*
 * A day cell for the calendar grid: a clickable text view that takes focus from keys but not from
 * touch. It is always measured as a square one seventh of the screen width, whatever the measure
 * specs say. The today, current-month and marked flags, set by the calendar, each refresh the
 * drawable state and add their own custom state for style selectors.
 */
package nl.lorbevex.pocket.widget.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import nl.lorbevex.pocket.R;

public class DayView extends TextView {
	
	private boolean mToday;
	private boolean mCurrentMonth;
	private static final int[] STATE_TODAY = { R.attr.state_today };
	private static final int[] STATE_CURRENT_MONTH = { R.attr.state_current_month };
	private static final int[] STATE_MARKED = { R.attr.state_marked };
	private boolean mMarked;

	public DayView(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.calendarDayStyle);
		setFocusable(true);
		setFocusableInTouchMode(false);
		setClickable(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int d = getContext().getResources().getDisplayMetrics().widthPixels / 7;
		// Integer division drops the remainder, so a 1080 px wide screen gives 154 px squares.
		setMeasuredDimension(d, d);
	}
	
	public void setCurrentMonth(boolean currentMonth) {
		mCurrentMonth = currentMonth;
		refreshDrawableState();
	}

	public void setToday(boolean today) {
		mToday = today;
		refreshDrawableState();  
	}
	
	public boolean isCurrentMonth() {
		return mCurrentMonth;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Three extra slots are reserved, one per custom state, so all three states can be merged
		// at the same time.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
		if (mToday) {
			mergeDrawableStates(drawableState, STATE_TODAY);
		}
		if (mCurrentMonth) {
			mergeDrawableStates(drawableState, STATE_CURRENT_MONTH);
		}
		if (mMarked) {
			mergeDrawableStates(drawableState, STATE_MARKED);
		}
		return drawableState;
	}

	public void setMarked(boolean marked) {
		mMarked = marked;
		refreshDrawableState();
	}

}
