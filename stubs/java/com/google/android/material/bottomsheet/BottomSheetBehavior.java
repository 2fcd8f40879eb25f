// Stand-in for Material BottomSheetBehavior: holds the sheet's draggable flag and state.
package com.google.android.material.bottomsheet;

import android.view.View;

public class BottomSheetBehavior<V extends View> {
    public static final int STATE_EXPANDED = 3;

    private boolean draggable = true;
    private int state = 4;

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public int getState() {
        return state;
    }

    /**
     * Keeps any value; Material rejects dragging and settling states.
     */
    public void setState(int state) {
        this.state = state;
    }
}
