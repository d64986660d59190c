// Stand-in for DynamicGrid (org.askerov.dynamicgrid), which no registry here serves.
// A GridView whose items can be reordered in edit mode: press an item, release over another,
// and the first item moves to that position. No animation.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

/** GridView with a simple drag-to-reorder edit mode; a plain GridView otherwise. */
public class DynamicGridView extends GridView {
    private boolean editMode;
    /** Position pressed at the start of the current edit gesture, or INVALID_POSITION. */
    private int dragFrom = INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startEditMode() {
        editMode = true;
    }

    public void stopEditMode() {
        editMode = false;
        dragFrom = INVALID_POSITION;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * In edit mode a gesture that starts on an item is handled here and never reaches the grid,
     * so it neither scrolls nor fires an item click. Gestures starting elsewhere behave as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragFrom = editMode
                    ? pointToPosition((int) event.getX(), (int) event.getY())
                    : INVALID_POSITION;
        }
        if (dragFrom == INVALID_POSITION) {
            return super.dispatchTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP) {
            int to = pointToPosition((int) event.getX(), (int) event.getY());
            ListAdapter adapter = getAdapter();
            if (to != INVALID_POSITION && to != dragFrom
                    && adapter instanceof BaseDynamicGridAdapter) {
                ((BaseDynamicGridAdapter) adapter).reorderItems(dragFrom, to);
            }
            dragFrom = INVALID_POSITION;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            dragFrom = INVALID_POSITION;
        }
        return true;
    }
}
