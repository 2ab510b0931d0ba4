/*
 * Base for compound views whose children would otherwise save state under ids shared between
 * instances. Saving and restoring stop at this view, so each child's state goes into this view's
 * ChildrenState and is stored in the window container under this view's own id. Subclasses
 * implement setError for their error marking. ChildrenState is also used by
 * IsolatedRelativeLayout.
 */
package nl.lorbevex.pocket.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * LinearLayout that keeps its children's saved state inside its own state. Several instances of
 * one compound view share child ids, so the children must not save into the window's container.
 * The layout needs an id for anything to be saved.
 */
public abstract class IsolatedLinearLayout extends LinearLayout {

    public IsolatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows or clears the error marking of the compound view.
     */
    public abstract void setError(boolean error);

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // dispatchFreezeSelfOnly calls only this view's own save, so the children stay out of the
        // shared container; with two instances holding the same child id, one would otherwise
        // overwrite the other's entry.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The children save into the ChildrenState's own array, so their ids only need to be
        // unique within one instance.
        return new ChildrenState(super.onSaveInstanceState(), this);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state built by onSaveInstanceState above; the wrapped state goes to
        // super first, then the children are restored from the private array.
        ChildrenState childrenState = (ChildrenState) state;
        super.onRestoreInstanceState(childrenState.getSuperState());
        childrenState.restore(this);
    }

    /**
     * A view's own state plus the hierarchy state of its children, keyed by child id. Shared with
     * IsolatedRelativeLayout.
     */
    static class ChildrenState extends BaseSavedState {
        /**
         * Keyed by child view id; the platform's saveHierarchyState skips views without an id, so
         * such children save nothing.
         */
        private final SparseArray<Parcelable> mChildStates;

        ChildrenState(Parcelable superState, ViewGroup group) {
            super(superState);
            mChildStates = new SparseArray<Parcelable>();
            // Only direct children are called, but saveHierarchyState walks each child's whole
            // subtree into the same array.
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).saveHierarchyState(mChildStates);
            }
        }

        private ChildrenState(Parcel in) {
            super(in);
            // The class loader is needed to rebuild the children's nested Parcelable states.
            mChildStates = in.readSparseArray(ChildrenState.class.getClassLoader());
        }

        void restore(ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).restoreHierarchyState(mChildStates);
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The write order, super state then the array, must match the order the Parcel
            // constructor reads them.
            out.writeSparseArray(mChildStates);
        }

        /**
         * Parcelable requires CREATOR to rebuild the state from a parcel, e.g. after the process
         * is restarted.
         */
        public static final Parcelable.Creator<ChildrenState> CREATOR = new Parcelable.Creator<ChildrenState>() {
            @Override
            public ChildrenState createFromParcel(Parcel in) {
                return new ChildrenState(in);
            }

            @Override
            public ChildrenState[] newArray(int size) {
                return new ChildrenState[size];
            }
        };
    }
}
