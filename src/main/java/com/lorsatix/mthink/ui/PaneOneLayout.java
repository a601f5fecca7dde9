/*
 * Vertical LinearLayout that holds the single pane container and tracks a pane state that survives
 * instance save and restore. A state requested before the first size change is stored as pending
 * and applied from onSizeChanged. A restore writes the saved state into pending as well, so it is
 * applied again once the view has a size. Only PANE_STATE_ONE is accepted; any other state throws.
 */
package com.lorsatix.mthink.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsatix.mthink.khu.R;

public class PaneOneLayout extends LinearLayout {

    private static final int PANE_STATE_ONE = 0;

    public interface PaneCallback {}
    
    private static final class NoOpCallback implements PaneCallback {
        public static final PaneCallback NO_OP = new NoOpCallback();
    }

    private PaneCallback callback = NoOpCallback.NO_OP;

    /**
     * writeToParcel writes paneState after the parent's state, and the Parcel constructor reads it
     * back in the same order.
     */
    private static class SavedState extends BaseSavedState {

        int paneState;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(paneState);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable state) {
            super(state);
        }

        private SavedState(Parcel source) {
            super(source);
            paneState = source.readInt();
        }
    }

    /**
     * -1 means no state has been applied yet; for pendingState it means nothing is waiting.
     */
    private int paneState = -1;
    private int pendingState = -1;

    public PaneOneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupOrientation();
    }

    /**
     * Returns true only when laid out and the state changes: before sizing, a call with 0 stores
     * pendingState = 0 and returns false; after sizing, the first call with 0 sets paneState and
     * returns true, and a repeat returns false.
     */
    private boolean applyPaneState(int state, boolean animate) {
        if (!sized) {
            pendingState = state;
            return false;
        }
        if (state == paneState) {
            return false;
        }
        paneState = state;
        switch (state) {
            case PANE_STATE_ONE: {
                return true;
            }
            default: {
                throw new IllegalStateException();
            }
        }
    }

    private void setupOrientation() {
        this.setOrientation(VERTICAL);
    }

    private void applyPendingState() {
        if (pendingState != -1) {
            applyPaneState(pendingState, false);
            // Cleared after applying so the same pending state is not applied twice.
            pendingState = -1;
        }
    }

    public int getPaneState() {
        return paneState;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View container = findViewById(R.id.one_pane);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from this view's own onSaveInstanceState.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Kept as pending rather than applied, so it waits until the layout has a size.
        pendingState = ss.paneState;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.paneState = paneState;
        return ss;
    }

    /**
     * Set on the first size change and never cleared, so later size changes do not apply pending
     * state again.
     */
    private boolean sized;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!sized) {
            sized = true;
            applyPendingState();
        }
    }

    public void setCallback(PaneCallback callback) {
        // A null argument is replaced with the shared no-op callback, so the field is never null.
        if (callback == null) {
            callback = NoOpCallback.NO_OP;
        }
        this.callback = callback;
    }

    /**
     * The container id into which OnePaneManager adds its page fragments.
     */
    public int getOnePaneId() {
        return R.id.one_pane;
    }
}
