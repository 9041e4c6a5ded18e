package com.miriren.visitor.views.mySwipeRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Pull-to-refresh whose pull gesture the screens switch off while they load (setControlled). */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    private boolean controlled = true;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Same as isRefreshing(): the refresh spinner is showing. */
    public boolean isPullRefreshing() {
        return isRefreshing();
    }

    /**
     * true lets the user pull to refresh; false turns the pull off. Unlike setEnabled(false) this
     * keeps a running refresh spinner and its state.
     */
    public void setControlled(boolean controlled) {
        this.controlled = controlled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return controlled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return controlled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return controlled && super.onStartNestedScroll(child, target, nestedScrollAxes);
    }

    public interface OnRefreshListener extends android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
    }
}
