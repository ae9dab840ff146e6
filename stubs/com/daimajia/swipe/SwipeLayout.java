/*
 * Stand-in for the swipe row of com.daimajia.swipe, which no registry here serves. The last child
 * is the row's surface; a horizontal swipe on an enabled edge slides it aside to show the view
 * given to addDrag for that edge, which lies still beneath it.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {
    /** LayDown: the revealed view stays in place while the surface slides off it. */
    public enum ShowMode {LayDown}

    public enum DragEdge {Left, Right}

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final List<SimpleSwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = true;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode showMode) {
    }

    public void addDrag(DragEdge dragEdge, View child) {
        dragViews.put(dragEdge, child);
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        leftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    public void addSwipeListener(SimpleSwipeListener listener) {
        listeners.add(listener);
    }

    /** Slides the surface back over the revealed view. */
    public void close() {
        surface().animate().translationX(0);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Map.Entry<DragEdge, View> entry : dragViews.entrySet()) {
            View child = entry.getValue();
            int childLeft = entry.getKey() == DragEdge.Left ? 0 : getWidth() - child.getMeasuredWidth();
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), getHeight());
        }
    }

    /** Takes the gesture from the children once it is clearly horizontal. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            startOffset = surface().getTranslationX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(event.getX() - downX);
            if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onInterceptTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (onInterceptTouchEvent(event)) {
                    surface().setTranslationX(clamp(startOffset + event.getX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Past half of the revealed view the row opens fully, else it closes. */
    private void settle() {
        float offset = surface().getTranslationX();
        float full = clamp(offset < 0 ? -getWidth() : getWidth());
        if (full != 0 && Math.abs(offset) > Math.abs(full) / 2) {
            surface().animate().translationX(full).withEndAction(() -> {
                for (SimpleSwipeListener listener : listeners) {
                    listener.onOpen(this);
                }
            });
        } else {
            close();
        }
    }

    /** Keeps the surface between the widths of the views on the enabled edges. */
    private float clamp(float offset) {
        View right = rightSwipeEnabled ? dragViews.get(DragEdge.Right) : null;
        View left = leftSwipeEnabled ? dragViews.get(DragEdge.Left) : null;
        float min = right != null ? -right.getWidth() : 0;
        float max = left != null ? left.getWidth() : 0;
        return Math.max(min, Math.min(max, offset));
    }
}
