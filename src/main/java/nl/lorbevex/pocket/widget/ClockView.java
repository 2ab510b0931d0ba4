/*
 * A clock widget that shows a timer's elapsed time as hours, minutes and seconds, spins two rings
 * while it runs, and lets the user drag a ring to add or remove whole minutes while it is stopped.
 * Start and stop swap the play and pause buttons, build or end the ring animations, and fade the
 * edit ring out or in. While running, each one-second repeat of an empty animation redraws the
 * text from the Timer. Dragging the edit ring turns angle changes into minute steps that build up
 * in mAdjustMinutes and are passed to the Timer only when the finger lifts. Clear and redo reset
 * or restore the Timer and play a quarter turn of the edit ring, each swapping which of their two
 * icons is shown.
 */
package nl.lorbevex.pocket.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Formatter;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.SinglePointerTouchAdapter;
import nl.lorbevex.pocket.Timer;
import nl.lorbevex.pocket.util.ButtonUtil;

public class ClockView extends RelativeLayout implements View.OnClickListener {

    private static final int NUMTICKS = 12;

    /**
     * Full-turn rotation of the outer ring, one revolution per minute, built anew on each start.
     */
    private RotateAnimation mOuterAnimation;

    private Timer mTimer;

    private TextView mTimeDisplay;
    private TextView mTimeDisplaySeconds;

    private ImageView mClockClear;
    private ImageView mClockRedo;

    private Button mStartButton;
    private Button mStopButton;
    private Button mFinishButton;

    private Animation mInnerAnimation;

    // Only used to refresh the displayed time once per second
    private final Animation mClockUpdate = new Animation() {
    };

    /**
     * Draggable ring shown only while stopped; its image is turned through mRingMatrix rather than
     * by rotating the view.
     */
    private final ImageView mEditRing;

    private final View mInnerRing;
    private final View mOuterRing;

    /**
     * Together with mRingEditOuter, the inner and outer radius of the band around mViewCenter
     * where a touch counts as grabbing the edit ring, read from dimension resources.
     */
    private float mRingEditInner;

    private float mRingEditOuter;

    /**
     * Rotation the drag has added to the edit ring, kept within [0, 360); clear and redo start
     * their quarter turn from it and then set it back to 0.
     */
    private float mEditRotatedAngle = 0f;

    private final Animation mEditFadeIn;

    private final Animation mEditFadeOut;

    /**
     * Center of the clock group, set in onLayout; it stays at 0,0 until the first layout, and both
     * getAngle and the ring-band test measure from it.
     */
    private final PointF mViewCenter = new PointF();

    private final Rect mRect = new Rect();

    private View mClockGroup;

    /**
     * Image matrix of the edit ring; each drag step is pre-concatenated onto it, and clear and
     * redo reset it.
     */
    private final Matrix mRingMatrix = new Matrix();

    /**
     * Shared buffer behind mFormatter; setDisplayTime empties it before each format call so the
     * output does not pile up.
     */
    private final StringBuffer mFormatBuffer = new StringBuffer();

    private final Formatter mFormatter = new Formatter(mFormatBuffer);

    private Animation mHideAdjustmentAnimation;

    private Animation mShowAdjustmentAnimation;

    private Animation mMoveLabelUp;

    private Animation mMoveLabelDown;

    private View mWorkedTime;

    private TextView mAdjustAmount;

    /**
     * Minutes added (positive) or removed (negative) during the current drag; the Timer itself is
     * only changed in hideTimeAdjustment.
     */
    private int mAdjustMinutes;

    private OnClickListener mFinishListener;

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Start with a timer at zero so the view can work before setTimer supplies one.
        mTimer = new Timer(0);
        final View clock = LayoutInflater.from(context).inflate(R.layout.clock, this, true);

        mClockGroup = findViewById(R.id.clock_group);
        mTimeDisplay = (TextView) clock.findViewById(R.id.time_hours_minutes);
        mTimeDisplaySeconds = (TextView) clock.findViewById(R.id.time_seconds);
        mClockClear = (ImageView) clock.findViewById(R.id.clock_clear);
        // clear() and redo() disable these icons while their ring animation runs, so each drawable
        // is given a disabled look here.
        mClockClear.setImageDrawable(ButtonUtil.addAlphaDisabledState(mClockClear.getDrawable()));

        mClockClear.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                clear();
            }
        });

        mClockRedo = (ImageView) clock.findViewById(R.id.clock_redo);
        mClockRedo.setImageDrawable(ButtonUtil.addAlphaDisabledState(mClockRedo.getDrawable()));

        mClockRedo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                redo();
            }
        });

        mStartButton = (Button) findViewById(R.id.play);
        mStopButton = (Button) findViewById(R.id.pause);
        mFinishButton = (Button) findViewById(R.id.finish);
        mStartButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        mFinishButton.setOnClickListener(this);

        mHideAdjustmentAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        mShowAdjustmentAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        // Fill-after keeps the end state of the fade, so the adjustment amount stays hidden or
        // shown without its visibility being changed.
        mHideAdjustmentAnimation.setFillAfter(true);
        mHideAdjustmentAnimation.setFillEnabled(true);
        mShowAdjustmentAnimation.setFillAfter(true);
        mShowAdjustmentAnimation.setFillEnabled(true);

        mMoveLabelUp = AnimationUtils.loadAnimation(context, R.anim.move_label_up);
        mMoveLabelDown = AnimationUtils.loadAnimation(context, R.anim.move_label_down);

        mWorkedTime = findViewById(R.id.worked_time);
        mAdjustAmount = (TextView) findViewById(R.id.adjust_amount);
        // Hidden until the first drag; showTimeAdjustment makes it visible.
        mAdjustAmount.setVisibility(View.GONE);

        mInnerRing = clock.findViewById(R.id.clock_ring_inside);
        mOuterRing = clock.findViewById(R.id.clock_ring_outside);
        mRingEditInner = getResources().getDimension(R.dimen.ring_edit_inner);
        mRingEditOuter = getResources().getDimension(R.dimen.ring_edit_outer);
        mEditRing = (ImageView) clock.findViewById(R.id.clock_ring_edit);
        mEditFadeIn = AnimationUtils.loadAnimation(context, R.anim.clock_edit_fade_in);
        mEditFadeIn.setDuration(250L);
        mEditFadeOut = AnimationUtils.loadAnimation(context, R.anim.clock_edit_fade_out);

        // The edit ring is removed from layout only after the fade-out ends, so the fade itself
        // stays visible.
        mEditFadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mEditRing.setVisibility(View.GONE);
            }
        });
        mEditFadeOut.setDuration(250L);

        // Drags on the edit ring; only a touch that lands inside the ring band starts an
        // adjustment.
        mEditRing.setOnTouchListener(new SinglePointerTouchAdapter() {

            private float mLastAngle;
            private float mStartAngle;

            // Records the starting angle and calls showTimeAdjustment, which rounds the timer down
            // to whole minutes; a touch outside the band returns false and is not handled.
            protected boolean onPointerDown(float x, float y) {
                boolean handled;
                if (touchWithinRingBounds(x, y)) {
                    mStartAngle = getAngle(x, y);
                    mLastAngle = mStartAngle;
                    mEditRing.setPressed(true);
                    showTimeAdjustment();
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }

            // Distance check against both radii; with an inner radius of 100 and an outer one of
            // 150 pixels, a point 120 pixels from the center passes and one 90 pixels away does
            // not.
            private boolean touchWithinRingBounds(float x, float y) {
                final float distanceCenterX = mViewCenter.x - x;
                final float distanceCenterY = mViewCenter.y - y;
                final float distance = (float) Math.sqrt(distanceCenterX * distanceCenterX + distanceCenterY
                        * distanceCenterY);
                return distance >= mRingEditInner && distance <= mRingEditOuter;
            }

            // The callback gets deltas, so the absolute point is rebuilt from the adapter's last
            // touch position. Moves outside the band are ignored but still return true, so the
            // drag goes on.
            protected boolean onPointerMove(float dx, float dy) {
                float cx = mLastTouchX + dx;
                float cy = mLastTouchY + dy;
                if (touchWithinRingBounds(cx, cy)) {
                    final float angle = getAngle(cx, cy);
                    // Crossing 0 degrees can give a delta near ±360: moving from 350 to 10 gives
                    // -340, which turns the image the same as +20.
                    final float dAngle = (angle - mLastAngle) % 360f;
                    mEditRotatedAngle += dAngle;
                    // Brings negative sums back into range: -20 becomes (-20 % 360 + 360) % 360 =
                    // 340.
                    mEditRotatedAngle = (mEditRotatedAngle % 360f + 360f) % 360f;
                    mLastAngle = angle;
                    // Rotate about the image center on top of all earlier drag rotations.
                    mRingMatrix.preRotate(dAngle, mEditRing.getWidth() / 2, mEditRing.getHeight() / 2);
                    mEditRing.setImageMatrix(mRingMatrix);

                    // Measured from mStartAngle, which moves up after each minute step, so diff is
                    // the rotation since the last step, not since touch down.
                    float diff = mLastAngle - mStartAngle;

                    // Take the shortest way around the ring when crossing 0 degrees
                    if (mLastAngle < mStartAngle && diff <= -180f) {
                        // Start at 350 and now at 20: diff -330 becomes +30.
                        diff += 360f;
                    } else if (mLastAngle > mStartAngle && diff >= 180f) {
                        diff -= 360f;
                    }

                    // Every 30 degrees of rotation adjusts the time by one minute
                    if (Math.abs(diff) > 30f) {
                        // The cast truncates, so a diff of 45 gives one minute and 65 gives two;
                        // exactly 30 does not pass the check. Moving the start angle to the
                        // current one drops any part of a step left over.
                        adjustMinutes((int) (diff / 30f));
                        mStartAngle = mLastAngle;
                    }
                    invalidate();
                }
                return true;
            }

            // Lifting the finger hands the minutes gathered during the drag to the Timer.
            protected void onPointerUp() {
                mEditRing.setPressed(false);
                hideTimeAdjustment();
            }
        });

    }

    /**
     * Stops the current timer if it is running, shows the new timer's time and resets the buttons,
     * then restarts the animations if the new timer is already running.
     */
    public void setTimer(Timer timer) {
        if (mTimer != null && mTimer.isStarted()) {
            stop();
        }

        setTime(timer.getElapsedSeconds());
        mTimer = timer;
        mStartButton.setVisibility(View.VISIBLE);
        mStopButton.setVisibility(View.GONE);
        mFinishButton.setEnabled(mTimer.getElapsedSeconds() > 0);

        // start() sees that the timer is already running, so it does not call Timer.start again
        // and hides the edit ring at once instead of fading it.
        if (timer.isStarted()) {
            start();
        }
    }

    public void setOnFinishClickListener(OnClickListener listener) {
        mFinishListener = listener;
    }

    /**
     * Passes mAdjustMinutes to the Timer and sets it back to 0 so the next drag starts from
     * nothing, then moves the label back, fades the amount out and redraws the time.
     */
    protected void hideTimeAdjustment() {
        mTimer.adjust(mAdjustMinutes);
        mAdjustMinutes = 0;
        mWorkedTime.startAnimation(mMoveLabelDown);
        mAdjustAmount.startAnimation(mHideAdjustmentAnimation);
        setTime(mTimer.getElapsedSeconds());
    }

    /**
     * Sets the pending adjustment to 0 and calls adjustMinutes(0) so the amount label, clear icon
     * and finish button show the state before any step.
     */
    protected void showTimeAdjustment() {
        mAdjustMinutes = 0;
        adjustMinutes(0);

        // Round the elapsed time down to whole minutes
        final int time = mTimer.getElapsedSeconds() / 60 * 60;
        // For example 3725 seconds becomes 3720 (62 minutes), so each minute step lands on a whole
        // minute.
        mTimer.setTime(time);
        setTime(time);

        mWorkedTime.startAnimation(mMoveLabelUp);
        mAdjustAmount.setVisibility(View.VISIBLE);
        mAdjustAmount.startAnimation(mShowAdjustmentAnimation);

        if (mTimer.getElapsed() == 0) {
            mClockClear.setVisibility(View.GONE);
        }
    }

    /**
     * Must only be called while the timer is stopped, otherwise it throws IllegalStateException;
     * it resets the timer and turns the edit ring a quarter turn back.
     */
    private void clear() {
        if (isStarted()) {
            throw new IllegalStateException();
        }

        mTimer.reset();
        setTime(0);

        // Turns from the current drag angle to 90 degrees before it, for example from 40 to -50,
        // about the ring's center.
        RotateAnimation anim = new RotateAnimation(mEditRotatedAngle, mEditRotatedAngle - 90.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(250);
        anim.setFillBefore(true);
        anim.setFillEnabled(true);
        anim.setFillAfter(false);
        // Disabled until the animation ends, so a second tap cannot start another turn.
        mClockClear.setEnabled(false);
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                // The animation already starts at mEditRotatedAngle, so the matrix is reset here;
                // keeping the drag rotation in it as well would apply the angle twice.
                mRingMatrix.reset();
                mEditRing.setImageMatrix(mRingMatrix);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mClockClear.setEnabled(true);
                mClockClear.setVisibility(View.GONE);
                mClockRedo.setVisibility(View.VISIBLE);
                // Fill-after is off, so the final -90 degree pose is written into the matrix
                // instead, and the drag angle starts again from 0.
                mRingMatrix.preRotate(-90, mEditRing.getWidth() / 2, mEditRing.getHeight() / 2);
                mEditRing.setImageMatrix(mRingMatrix);
                mEditRotatedAngle = 0f;
            }
        });

        mEditRing.startAnimation(anim);
        // A cleared timer has nothing to finish.
        mFinishButton.setEnabled(false);
    }

    /**
     * Restores the timer through Timer.redo, shows its time and turns the edit ring a quarter turn
     * forward, the opposite way to clear().
     */
    private void redo() {
        mTimer.redo();
        setTime(mTimer.getElapsedSeconds());

        RotateAnimation anim = new RotateAnimation(mEditRotatedAngle, (mEditRotatedAngle + 90.0f) % 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(250);
        // Disabled until the animation ends; the end listener writes the +90 degree pose into the
        // matrix, as clear() does for -90.
        mClockRedo.setEnabled(false);
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                mRingMatrix.reset();
                mEditRing.setImageMatrix(mRingMatrix);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mClockRedo.setEnabled(true);
                mClockRedo.setVisibility(View.GONE);
                mClockClear.setVisibility(View.VISIBLE);
                mRingMatrix.preRotate(90, mEditRing.getWidth() / 2, mEditRing.getHeight() / 2);
                mEditRing.setImageMatrix(mRingMatrix);
                mEditRotatedAngle = 0f;
            }
        });
        mEditRing.startAnimation(anim);
        // Finish is only allowed when the restored time is above zero.
        mFinishButton.setEnabled(mTimer.getElapsedSeconds() > 0);
    }

    /**
     * Adds a step to the pending adjustment, limits how far below zero it can go, and updates the
     * amount label, clear icon, display and finish button, all without changing the Timer.
     */
    protected void adjustMinutes(int minutes) {
        mClockRedo.setVisibility(View.GONE);
        mAdjustMinutes += minutes;

        // Never subtract more than the elapsed time
        if (mAdjustMinutes < 0) {
            // Integer division drops part minutes: with 150 seconds elapsed the limit is -150 / 60
            // = -2, so at most two minutes can be taken off.
            mAdjustMinutes = Math.max(mAdjustMinutes, -mTimer.getElapsedSeconds() / 60);
        }

        // Hide clear once the adjusted time is exactly zero, for example 120 seconds elapsed with
        // -2 minutes pending.
        if (mTimer.getElapsedSeconds() + mAdjustMinutes * 60 == 0) {
            mClockClear.setVisibility(View.GONE);
        } else {
            mClockClear.setVisibility(View.VISIBLE);
        }

        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // The sign picks the add or subtract string, and the number shown is always the absolute
        // value.
        mAdjustAmount.setText(getContext().getString(
                mAdjustMinutes < 0 ? R.string.worked_time_substract : R.string.worked_time_add, Math
                        .abs(mAdjustMinutes)));

        int seconds = Timer.getCappedSeconds(mAdjustMinutes * 60 + mTimer.getElapsedSeconds());

        setDisplayTime(seconds);

        // Finish is enabled only when the adjusted, capped time is above zero.
        mFinishButton.setEnabled(seconds > 0);
    }

    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives 1 hour, 62 - 60 = 2 minutes and
     * 3725 - 3600 - 120 = 5 seconds, shown as bold 01:02 and then :05. Negative input shows 00:00
     * and :00.
     */
    private void setDisplayTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        final int hours = seconds / 3600;
        final int minutes = seconds / 60 - hours * 60;
        final int secs = seconds - hours * 3600 - minutes * 60;

        mFormatBuffer.setLength(0);
        mFormatter.format("<b>%02d:%02d</b>", hours, minutes);
        mTimeDisplay.setText(Html.fromHtml(mFormatBuffer.toString()));

        mFormatBuffer.setLength(0);
        mFormatter.format(":%02d", secs);
        mTimeDisplaySeconds.setText(mFormatBuffer);
    }

    /**
     * Angle of the point around mViewCenter in degrees within [0, 360); screen y grows downward,
     * so angles grow clockwise and a point straight below the center gives 90.
     */
    private float getAngle(float x, float y) {
        final double rads = Math.atan2(y - mViewCenter.y, x - mViewCenter.x);
        float angle = (float) Math.toDegrees(rads);

        if (angle < 0f) {
            angle += 360f;
        }
        return angle;
    }

    /**
     * flyingStart is true when the timer is already running, as when setTimer passes a started
     * timer: the timer is then not started again and the edit ring is hidden at once instead of
     * faded out.
     */
    private void start() {
        final boolean flyingStart = mTimer.isStarted();
        if (!flyingStart) {
            mTimer.start();
        }
        // Any adjustment still pending is dropped when timing starts.
        mAdjustMinutes = 0;
        setupAnimation();
        if (!flyingStart) {
            mEditRing.startAnimation(mEditFadeOut);
        } else {
            mEditRing.setVisibility(View.GONE);
        }
        mClockClear.setVisibility(View.GONE);
        mStartButton.setVisibility(View.GONE);
        mStopButton.setVisibility(View.VISIBLE);
        mFinishButton.setEnabled(false);
    }

    /**
     * Stops the timer, shows its final time, lets the per-second refresh end and fades the edit
     * ring back in for editing.
     */
    private void stop() {
        mClockClear.setVisibility(View.VISIBLE);
        mTimer.stop();
        setTime(mTimer.getElapsedSeconds());
        mInnerAnimation.setRepeatCount(1);
        // A repeat count of 0 lets the per-second refresh end after its current cycle.
        mClockUpdate.setRepeatCount(0);
        mEditRing.startAnimation(mEditFadeIn);
        mEditRing.setVisibility(View.VISIBLE);
        mClockClear.setVisibility(View.VISIBLE);
        mStartButton.setVisibility(View.GONE);
        mStopButton.setVisibility(View.VISIBLE);
        mFinishButton.setEnabled(mTimer.getElapsedSeconds() > 0);
    }

    /**
     * Shows a time and ends the outer ring's rotation.
     */
    private void setTime(int seconds) {
        setDisplayTime(seconds);
        mOuterRing.clearAnimation();
    }

    /**
     * Builds fresh ring animations on each start: the outer ring turns once a minute, the inner
     * ring every 4 seconds, and mClockUpdate runs next to the inner rotation in the same set,
     * redrawing the time when it starts and on each one-second repeat.
     */
    private void setupAnimation() {
        mInnerAnimation = createAnimation();
        mInnerAnimation.setDuration(4000L);

        mOuterAnimation = createAnimation();
        mOuterAnimation.setDuration(DateUtils.MINUTE_IN_MILLIS);
        mOuterRing.setAnimation(mOuterAnimation);

        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new LinearInterpolator());
        set.addAnimation(mInnerAnimation);
        // mClockUpdate is reused from one start to the next, so it is reset to run again from its
        // beginning.
        mClockUpdate.reset();

        mClockUpdate.setDuration(DateUtils.SECOND_IN_MILLIS);
        mClockUpdate.setRepeatCount(1);
        mClockUpdate.setRepeatCount(Animation.INFINITE);
        mClockUpdate.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                setDisplayTime(mTimer.getElapsedSeconds());
            }

            public void onAnimationRepeat(Animation animation) {
                setDisplayTime(mTimer.getElapsedSeconds());
            }

            public void onAnimationEnd(Animation animation) {
            }
        });

        set.addAnimation(mClockUpdate);

        mInnerRing.startAnimation(set);

        // Keeps the whole set rather than the bare rotation, so stop() sets the repeat count of
        // the set that is actually running.
        mInnerAnimation = set;
    }

    /**
     * A full turn about the view's center that repeats forever; callers set the duration.
     */
    private RotateAnimation createAnimation() {
        final RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        return anim;
    }

    public boolean isStarted() {
        return mTimer.isStarted();
    }

    /**
     * Recomputes the center that getAngle and the ring-band test measure from, after every layout
     * pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mClockGroup.getHitRect(mRect);
        mViewCenter.set(mRect.centerX(), mRect.centerY());
    }

    /**
     * Stop also shows play again and enables finish only if time has passed; finish does nothing
     * when no listener is set.
     */
    public void onClick(View v) {
        if (v == mStartButton) {
            start();
        } else if (v == mStopButton) {
            stop();
            mStartButton.setVisibility(View.VISIBLE);
            mStopButton.setVisibility(View.GONE);
            mFinishButton.setEnabled(mTimer.getElapsedSeconds() > 0);
        } else if (v == mFinishButton && mFinishListener != null) {
            mFinishListener.onClick(v);
        }

    }

}
