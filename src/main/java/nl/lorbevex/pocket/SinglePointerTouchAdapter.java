/*
 * Turns raw touch events into a three-step gesture for one finger. ACTION_DOWN asks onPointerDown
 * whether to follow the finger and stores that pointer's id. Each ACTION_MOVE passes the offset
 * from the previous position to onPointerMove. The first of ACTION_UP, ACTION_CANCEL or the
 * followed pointer's ACTION_POINTER_UP calls onPointerUp once. mPointerId is -1 whenever no
 * pointer is followed.
 */
package nl.lorbevex.pocket;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that follows only the first pointer down and reports it as down, moves (as
 * deltas from the last position) and up. Further pointers are ignored.
 */
public abstract class SinglePointerTouchAdapter implements View.OnTouchListener {

    /**
     * Position of the last reported event; during onPointerMove it is still the previous one.
     */
    protected float mLastTouchX;
    protected float mLastTouchY;

    /**
     * Kept by id rather than by index, because pointer indexes shift as other fingers go down and
     * up.
     */
    private int mPointerId = -1;

    /**
     * Returns true to follow this pointer; false leaves the gesture unhandled.
     */
    protected abstract boolean onPointerDown(float x, float y);

    protected abstract boolean onPointerMove(float dx, float dy);

    protected abstract void onPointerUp();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                handled = onPointerDown(mLastTouchX, mLastTouchY);
                // After a refused down the id stays -1, so the moves and the up of that gesture
                // are ignored and onTouch returns false.
                mPointerId = handled ? event.getPointerId(0) : -1;
                break;
            case MotionEvent.ACTION_MOVE: {
                // Example: a last position of (10, 20) and a new one of (13, 18) give
                // onPointerMove(3, -2), and the last position then becomes (13, 18).
                int index = mPointerId == -1 ? -1 : event.findPointerIndex(mPointerId);
                if (index != -1) {
                    float x = event.getX(index);
                    float y = event.getY(index);
                    handled = onPointerMove(x - mLastTouchX, y - mLastTouchY);
                    mLastTouchX = x;
                    mLastTouchY = y;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // Another pointer lifting changes nothing. If the followed pointer lifts, control
                // falls through and ends the gesture.
                if (event.getPointerId(event.getActionIndex()) != mPointerId) {
                    break;
                }
                // The followed pointer went up: the gesture ends as with ACTION_UP.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The -1 check makes onPointerUp run at most once per gesture. For example, an
                // ACTION_UP that comes after the followed pointer's ACTION_POINTER_UP is skipped.
                if (mPointerId != -1) {
                    mPointerId = -1;
                    onPointerUp();
                    handled = true;
                }
                break;
        }
        return handled;
    }
}
