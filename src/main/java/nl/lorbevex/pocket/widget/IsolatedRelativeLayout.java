/*
 * Gives RelativeLayout the same child-state isolation as IsolatedLinearLayout by reusing its
 * ChildrenState, so both layouts wrap their children's state the same way. Unlike the linear
 * version it is concrete and has no setError.
 */
package nl.lorbevex.pocket.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that keeps its children's saved state inside its own state, as
 * IsolatedLinearLayout does, so compound views sharing child ids do not collide.
 */
public class IsolatedRelativeLayout extends RelativeLayout {

    public IsolatedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Stops the dispatch at this view, so children with ids shared between instances stay out
        // of the window's container.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return new IsolatedLinearLayout.ChildrenState(super.onSaveInstanceState(), this);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state must be the ChildrenState built by onSaveInstanceState above.
        IsolatedLinearLayout.ChildrenState childrenState = (IsolatedLinearLayout.ChildrenState) state;
        super.onRestoreInstanceState(childrenState.getSuperState());
        childrenState.restore(this);
    }
}
