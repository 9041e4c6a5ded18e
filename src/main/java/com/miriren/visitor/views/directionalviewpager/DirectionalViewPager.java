/*
 * Lets a ViewPager page vertically: in vertical mode touch points are mapped onto the horizontal
 * axis the pager reads, and a transformer moves pages up and down instead of sideways. setDuration
 * fixes the length of each animated page change by swapping in a scroller through reflection.
 */
package com.miriren.visitor.views.directionalviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/** A ViewPager that pages up and down after setOrientation(1), with a settable paging duration. */
public class DirectionalViewPager extends ViewPager {

    private static final int VERTICAL = 1;

    private int orientation;

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 1 pages vertically, 0 horizontally. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (orientation == VERTICAL) {
            setPageTransformer(true, new VerticalTransformer());
            setOverScrollMode(OVER_SCROLL_NEVER);
        } else {
            setPageTransformer(false, null);
        }
    }

    /** Milliseconds one animated page change takes. */
    public void setDuration(final int duration) {
        try {
            // Replaces ViewPager's private scroller with one that ignores the requested duration
            // and always uses the given one; a missing or inaccessible field is rethrown as
            // IllegalStateException.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (orientation != VERTICAL) {
            return super.onInterceptTouchEvent(ev);
        }
        // The event goes on through dispatch afterwards, so it is swapped back; swapping twice
        // returns the original point.
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(orientation == VERTICAL ? swapXY(ev) : ev);
    }

    /** Turns a vertical move into the horizontal one the ViewPager pages on, and back. */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // In a 100 × 200 view, (50, 150) becomes (150 / 200 × 100, 50 / 100 × 200) = (75, 100).
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    /** Undoes the horizontal slide and moves each page by its height instead. */
    private static class VerticalTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // At position 1 the next page is moved back one width and down one height, so it sits
            // just below the current one.
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        }
    }
}
