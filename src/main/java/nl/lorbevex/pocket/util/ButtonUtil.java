/*
 * Builds a button drawable that looks translucent when disabled from a state list drawable, and
 * returns any other drawable unchanged.
 */
package nl.lorbevex.pocket.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class ButtonUtil {
    /**
     * Add a state to a StateListDrawable where the button is disabled.
     * Simply makes the drawable translucent.
     */
    @SuppressWarnings("deprecation")
    public static Drawable addAlphaDisabledState(Drawable d) {
        if (d instanceof StateListDrawable) {
            StateListDrawable sl = (StateListDrawable) d;
            int[] currentState = sl.getState();
            Bitmap disabledBitmap = Bitmap.createBitmap(sl.getIntrinsicWidth(), sl.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas disabledCanvas = new Canvas(disabledBitmap);
            // Draws the enabled look at alpha 128 of 255 into the bitmap, then restores the alpha
            // and the caller's state so the original drawable looks as before.
            sl.setState(new int[] { android.R.attr.state_enabled });
            sl.setAlpha(128);
            sl.setBounds(0, 0, disabledBitmap.getWidth(), disabledBitmap.getHeight());
            sl.draw(disabledCanvas);
            sl.setAlpha(255);
            sl.setState(currentState);
            StateListDrawable res = new StateListDrawable();
            // The disabled entry must come before the wildcard because a state list uses the first
            // entry that matches, and the wildcard matches every state.
            res.addState(new int[] { -android.R.attr.state_enabled }, new BitmapDrawable(disabledBitmap));
            res.addState(StateSet.WILD_CARD, sl);
            return res;
        } else {
            return d;
        }
    }
}
