// Stand-in for CWAC's com.commonsware.cwac.tlv.TouchListView (not served by any registry): a ListView whose rows
// can be dragged by their grabber view and dropped on another row, reported through DropListener.drop(from, to).
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private int itemHeightNormal;   // kept for the caller; rows are not resized while dragging
    private int itemHeightExpanded; // kept for the caller; rows are not resized while dragging
    private int removeMode = -1;    // only -1 (no removal by gesture) is supported
    private int grabberId = -1;
    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION; // list position of the row being dragged

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemHeightNormal(int height) {
        itemHeightNormal = height;
    }

    public void setItemHeightExpanded(int height) {
        itemHeightExpanded = height;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    public void setGrabberId(int id) {
        grabberId = id;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && dropListener != null) {
            int pos = itemAt((int) ev.getX(), (int) ev.getY());
            if (pos != INVALID_POSITION && onGrabber(pos, (int) ev.getX(), (int) ev.getY())) {
                dragFrom = pos;
                return true; // the rest of the gesture comes to onTouchEvent
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * No floating image of the row follows the finger here, unlike CWAC's TouchListView. Only the
     * drop is reported.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                int to = dropPosition((int) ev.getY());
                int from = dragFrom;
                dragFrom = INVALID_POSITION;
                if (dropListener != null && to != INVALID_POSITION && to != from) {
                    int headers = getHeaderViewsCount();
                    dropListener.drop(from - headers, Math.max(0, to - headers));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragFrom = INVALID_POSITION;
                break;
            default:
                break;
        }
        return true;
    }

    /** List position of the adapter item (not header/footer) under the point, or INVALID_POSITION. */
    private int itemAt(int x, int y) {
        int pos = pointToPosition(x, y);
        if (pos < getHeaderViewsCount() || pos >= getCount() - getFooterViewsCount()) {
            return INVALID_POSITION;
        }
        return pos;
    }

    private boolean onGrabber(int pos, int x, int y) {
        View row = getChildAt(pos - getFirstVisiblePosition());
        View grabber = row == null ? null : row.findViewById(grabberId);
        if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect r = new Rect();
        grabber.getDrawingRect(r);
        offsetDescendantRectToMyCoords(grabber, r);
        return r.contains(x, y);
    }

    /** List position of the row under y (a divider counts for the row below it); past the last row the last one. */
    private int dropPosition(int y) {
        int n = getChildCount();
        if (n == 0) {
            return INVALID_POSITION;
        }
        for (int i = 0; i < n; i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return getFirstVisiblePosition() + n - 1;
    }
}
