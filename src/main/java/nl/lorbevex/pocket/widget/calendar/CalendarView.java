/*
 * Shows one month as a grid of day cells whose rows start on Monday, with previous and next
 * buttons and taps on neighbouring-month days to switch months. setDate fills the rows, reusing or
 * inflating them, tags each cell with its midnight date, and reports the shown range, and
 * optionally the selected day, to listeners. A month switch first draws the current grid into a
 * bitmap shown in an image view, then refills the grid and runs a slide and height animation over
 * both views. The animation listener hides the snapshot and clears the busy flag. One Calendar is
 * shared by setDate, onClick and isFullMonth, so each of them sets its time before use.
 */
package nl.lorbevex.pocket.widget.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.util.Dates;

public class CalendarView extends RelativeLayout implements View.OnClickListener, Animation.AnimationListener {

	private Date mDate;
	private final Calendar mCalendar;
	private final TableLayout mTable;
	private final TableLayout mHeader;
	private final ImageView mSnapshot;
	private final TextView mMonth;
	/**
	 * Month format strings indexed 0 to 11 by Calendar.MONTH; each one is formatted with the year.
	 */
	private final String[] mMonths;
	private final View mNextMonth;
	private final View mPreviousMonth;
	/**
	 * The selected cell, or null; it is cleared on each refill and unselected before an animation
	 * starts.
	 */
	private DayView mSelected;
	/**
	 * First shown day: the Monday on or before the 1st.
	 */
	private Date mStartDate;
	/**
	 * The day after the last shown cell, because the calendar has already advanced past that cell
	 * when this is read.
	 */
	private Date mEndDate;
	private OnDayClickedListener mOnDayClickedListener;
	private OnMonthChangedListener mOnMonthChangedListener;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.calendar, this, true);
		mTable = (TableLayout) findViewById(R.id.cal_calendar_grid);
		mHeader = (TableLayout) findViewById(R.id.cal_calendar_header);
		mSnapshot = (ImageView) findViewById(R.id.cal_anim_image);
		mNextMonth = findViewById(R.id.cal_month_next);
		mPreviousMonth = findViewById(R.id.cal_month_prev);
		mCalendar = Calendar.getInstance();
		mNextMonth.setOnClickListener(this);
		mPreviousMonth.setOnClickListener(this);
		
		// In the layout editor the resource array is not read, and placeholder formats are used
		// instead.
		if (isInEditMode()) {
			mMonths = new String[12];
			for (int i = 0; i < 12; i++) {
				mMonths[i] = "month %d";
			}
		} else {
			mMonths = getContext().getResources().getStringArray(R.array.calendar_months);
		}
		mMonth = (TextView) findViewById(R.id.cal_month);
		// Starts on the current month with no day selected.
		setDate(new Date(), false);
	}

	private Date resetTime(Date date) {
		return Dates.midnight(date);
	}

	/**
	 * Sets or clears the mark on every shown cell whose tag equals the midnight of date; a date
	 * outside the shown range changes nothing.
	 */
	public void markDate(Date date, boolean marked) {
		Date target = resetTime(date);
		for (int i = 0; i < mTable.getChildCount(); i++) {
			TableRow row = (TableRow) mTable.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				DayView dv = (DayView) row.getChildAt(j);
				if (target.equals(dv.getTag())) {
					dv.setMarked(marked);
				}
			}
		}
	}

	/**
	 * Rebuilds the grid around the month of date and, when selected is true, selects that day's
	 * cell and reports it after the month-changed callback.
	 */
	public void setDate(Date date, boolean selected) {
		Date today = resetTime(new Date());
		mDate = resetTime(date);
		mCalendar.setTime(mDate);
		int month = mCalendar.get(Calendar.MONTH);
		int year = mCalendar.get(Calendar.YEAR);
		
		setMonth(month, mCalendar.get(Calendar.YEAR));
		// Steps back from the 1st to the preceding Monday; if the 1st is a Wednesday, the first
		// row starts two days earlier.
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		while (mCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			mCalendar.add(Calendar.DAY_OF_WEEK, -1);
		}
		mSelected = null;
		mStartDate = mCalendar.getTime();
		// Rows are filled seven cells at a time until a finished row leaves the calendar outside
		// the month. A 30-day month starting on Monday stops after 5 rows, at the 6th of the next
		// month.
		int r = 0;
		do {
			TableRow rv = getTableRow(r);
			rv.setVisibility(View.VISIBLE);
			for (int j = 0; j < rv.getChildCount(); j++) {
				DayView tv = (DayView) rv.getChildAt(j);
				Date cellDate = mCalendar.getTime();
				tv.setText(mCalendar.get(Calendar.DAY_OF_MONTH) + "");
				// The check compares the year as well, so cells from neighbouring months are
				// styled as outside the month.
				tv.setCurrentMonth(mCalendar.get(Calendar.MONTH) == month && mCalendar.get(Calendar.YEAR) == year);
				tv.setToday(mCalendar.getTimeInMillis() == today.getTime());
				tv.setMarked(false);
				if (selected && cellDate.getTime() == mDate.getTime()) {
					mSelected = tv;
					tv.setSelected(true);
				} else {
					tv.setSelected(false);
				}
				// The tag holds the cell's midnight date, which markDate and onClick read back.
				tv.setTag(mCalendar.getTime());
				tv.setOnClickListener(CalendarView.this);
				mCalendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			r = r + 1;
			
			if (mCalendar.get(Calendar.MONTH) != month) {
				break;
			}
		} while (true);

		// Rows left over from a longer month are hidden with GONE.
		for (int i = r; i < mTable.getChildCount(); i++) {
			mTable.getChildAt(i).setVisibility(View.GONE);
		}
		mEndDate = mCalendar.getTime();
		fireOnMonthChanged(mStartDate, mEndDate);
		
		if (selected) {
			fireOnDateClicked(mDate);
		}
	}

	/**
	 * Marks only the first cell whose tag equals the date's midnight and then stops; unlike the
	 * two-argument version it cannot clear a mark.
	 */
	public void markDate(Date date) {
		Date target = resetTime(date);
		for (int i = 0; i < mTable.getChildCount(); i++) {
			TableRow row = (TableRow) mTable.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				DayView view = (DayView) row.getChildAt(j);
				Date cellDate = (Date) view.getTag();
				if (cellDate.equals(target)) {
					view.setMarked(true);
					return;
				}
			}
		}
	}

	/**
	 * Inflates and appends a new row when row equals the current count. setDate asks for rows in
	 * order from 0, so the index never goes past the count.
	 */
	private TableRow getTableRow(int row) {
		TableRow r;
		if (row == mTable.getChildCount()) {
			r = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.calendar_row, mTable, false);
			mTable.addView(r);
		} else {
			r = (TableRow) mTable.getChildAt(row);
		}
		return r;
	}

	private void setMonth(int month, int year) {
		mMonth.setText(String.format(mMonths[month], year));
	}

	@Override
	public void onClick(View v) {
		if (v == mNextMonth) {
			// The buttons step one month from the shown date. Calendar clamps the day, so the 31st
			// moves to the 30th of a 30-day month, and the new month opens with no selection.
			mCalendar.setTime(mDate);
			mCalendar.add(Calendar.MONTH, 1);
			animateNextMonth(mCalendar.getTime(), false);
		} else if (v == mPreviousMonth) {
			mCalendar.setTime(mDate);
			mCalendar.add(Calendar.MONTH, -1);
			animatePreviousMonth(mCalendar.getTime(), false);
		} else {
			Date date = (Date) v.getTag();
			DayView dv = (DayView) v;
			
			// If another day of the current month is selected then update normally.
			if (dv.isCurrentMonth()) {
				if (date != null) {
					if (mSelected != null) {
						mSelected.setSelected(false);
					}
					mSelected = dv;
					mSelected.setSelected(true);
					fireOnDateClicked(date);
				}
			} else {
				// If another month is clicked then update with 
				// animation. setDate reports the selected day.
				ViewParent row = v.getParent();
				// An outside-month cell in the first row belongs to the previous month, and any
				// other one to the next month. The true flag makes setDate select that day.
				if (row == mTable.getChildAt(0)) {
					animatePreviousMonth(date, true);
				} else {
					animateNextMonth(date, true);
				}
			}
		}
	}

	private void fireOnMonthChanged(Date start, Date end) {
		if (mOnMonthChangedListener != null) {
			mOnMonthChangedListener.onMonthChanged(start, end);
		}
	}

	private void fireOnDateClicked(Date date) {
		if (mOnDayClickedListener != null) {
			mOnDayClickedListener.onDayClicked(date);
		}
	}
	
	/**
	 * Unselects the current cell so the snapshot shows no selection, then draws the grid into a
	 * bitmap of the same size and shows it at the grid's height. Always returns true.
	 */
	private boolean prepareAnimation() {
		if (mSelected != null) {
			mSelected.setSelected(false);
		}
		Bitmap bitmap = Bitmap.createBitmap(mTable.getWidth(), mTable.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		mTable.draw(canvas);
		mSnapshot.getLayoutParams().height = mTable.getHeight();
		mSnapshot.setImageBitmap(bitmap);
		mSnapshot.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * True when the month of date ends on a Sunday, so its last row holds no next-month days. The
	 * method moves to the 1st, adds a month, then steps back a day to reach the month's last day.
	 */
	private boolean isFullMonth(Date date) {
		mCalendar.setTime(date);
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		mCalendar.add(Calendar.MONTH, 1);
		mCalendar.add(Calendar.DAY_OF_MONTH, -1);
		return mCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}
	
	private void animateNextMonth(Date date, boolean selected) {
		// While an animation runs, month changes are ignored until onAnimationEnd clears the flag.
		if (mAnimating) {
			return;
		}
		boolean animate = prepareAnimation();
		// Measured on the old month before setDate replaces mDate. In both directions fullMonth
		// therefore describes the earlier of the two months.
		boolean fullMonth = isFullMonth(mDate);
		setDate(date, selected);
		AnimationSet set = new AnimationSet(true);
		CalendarAnimation tranlate = new CalendarAnimation(mSnapshot, mTable, true, fullMonth);
		AdjustViewAnimation scale = new AdjustViewAnimation(mSnapshot, mTable);
		set.addAnimation(tranlate);
		set.addAnimation(scale);

		set.setDuration(ANIMATION_DURATION);
		if (animate) {
			set.setAnimationListener(this);
			setAnimation(set);
		}
	}
	
	private void animatePreviousMonth(Date date, boolean selected) {
		if (mAnimating) {
			return;
		}
		boolean animate = prepareAnimation();
		setDate(date, selected);
		boolean fullMonth = isFullMonth(mDate);
		AnimationSet set = new AnimationSet(true);
		CalendarAnimation tranlate = new CalendarAnimation(mSnapshot, mTable, false, fullMonth);
		AdjustViewAnimation scale = new AdjustViewAnimation(mSnapshot, mTable);
		set.addAnimation(tranlate);
		set.addAnimation(scale);
		
		set.setDuration(ANIMATION_DURATION);
		if (animate) {
			set.setAnimationListener(this);
			setAnimation(set);
		}
	}

	private boolean mAnimating = false;
	private static final long ANIMATION_DURATION = 350;

	/**
	 * Moves the snapshot and the grid together from the snapshot's height to the new month's
	 * height. From 6 rows of 80 px (480) to 5 rows (400), both views are 440 px tall at half time.
	 */
	private static class AdjustViewAnimation extends Animation {

		private final int mHeightStart;
		private final int mHeightEnd;
		private final View mFrom;
		private final TableLayout mTo;

		public AdjustViewAnimation(ImageView from, TableLayout to) {
			// The start height is the bitmap's own height, which equals the old grid height
			// captured in prepareAnimation.
			mHeightStart = from.getDrawable().getIntrinsicHeight();
			int r = 0;
			for (int i = 0; i < to.getChildCount(); i++) {
				if (to.getChildAt(i).getVisibility() == View.VISIBLE) {
					r++;
				}
			}
			// End height is the row height times the rows shown. All rows are taken as equal
			// height.
			mHeightEnd = to.getChildAt(0).getHeight() * r;
			mFrom = from;
			mTo = to;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// When the heights are equal the layout params are left untouched, so the switch
			// causes no relayout.
			if (mHeightStart != mHeightEnd) {
				float diff = interpolatedTime * (mHeightEnd - mHeightStart);
				mFrom.getLayoutParams().height = (int) (mHeightStart + diff);
				mTo.getLayoutParams().height = (int) (mHeightStart + diff);
				mFrom.requestLayout();
				mTo.requestLayout();
			}
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}

	}

	/**
	 * Slides the snapshot out and the grid in by the same offset. When the earlier month does not
	 * end on Sunday, its last row and the later month's first row show the same week, so the
	 * travel is one row shorter.
	 */
	private static class CalendarAnimation extends Animation {
		private final View mLive;
		private final ImageView mSnapshot;
		private final int mLiveHeight;
		private final int mSnapshotHeight;
		private final int mRowHeight;
		private final boolean mNext;
		private final int mHeight;

		public CalendarAnimation(ImageView snapshot, TableLayout live, boolean next, boolean fullMonth) {
			mNext = next;
			mSnapshot = snapshot;
			mLive = live;
			boolean lastRowVisible = live.getChildAt(live.getChildCount() - 1).getVisibility() == View.VISIBLE;
			// The row height times the child count, or one row less when the last row is hidden; 6
			// rows of 80 px with the last hidden gives 400.
			mLiveHeight = lastRowVisible ? live.getChildAt(0).getHeight() * live.getChildCount() : live.getChildAt(0)
					.getHeight()
					* (live.getChildCount() - 1);
			mSnapshotHeight = snapshot.getDrawable().getIntrinsicHeight();
			mRowHeight = fullMonth ? 0 : live.getChildAt(0).getHeight();
			mHeight = next ? mSnapshotHeight : mLiveHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Going to the next month with a 480 px snapshot and an 80 px row, the travel is 400.
			// At t=0 the grid is scrolled to -400, drawn 400 px lower. At t=1 the grid is at 0 and
			// the snapshot has moved up 400, so the shared week lines up.
			int diff = (int) ((mHeight - mRowHeight) * interpolatedTime);
			
			if (mNext) {
				mSnapshot.scrollTo(0, diff);
				mLive.scrollTo(0, -mHeight + diff + mRowHeight);
			} else {
				// slide from top to bottom. The mSnapshotHeight is now the height of the non
				// selected month. the mLiveHeight the height of the selected month.
				mSnapshot.scrollTo(0, -diff);
				mLive.scrollTo(0, mHeight - diff - mRowHeight);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each cell in the third header row is set to a seventh of the screen width, the same size
		// DayView measures, so the headers line up with the day columns.
		int w = getContext().getResources().getDisplayMetrics().widthPixels / 7;
		TableRow r = (TableRow) mHeader.getChildAt(2);
		for (int i = 0; i < r.getChildCount(); i++) {
			r.getChildAt(i).getLayoutParams().width = w;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Hides the snapshot and drops its bitmap, then allows month changes again.
		mSnapshot.setVisibility(View.GONE);
		mSnapshot.setImageBitmap(null);
		mAnimating = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// Nothing to do here.		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		mAnimating = true;
	}

	public void setOnDayClickedListener(OnDayClickedListener listener) {
		mOnDayClickedListener = listener; 
	}

	public void setOnMonthChangedListener(OnMonthChangedListener onMonthChangedListener) {
		mOnMonthChangedListener = onMonthChangedListener;
	}

	public static interface OnDayClickedListener {
		public void onDayClicked(Date date);
	}

	public static interface OnMonthChangedListener {
		public void onMonthChanged(Date start, Date end);
	}

}
