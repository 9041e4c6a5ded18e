/*
 * A tab strip that follows a ViewPager. setViewPager fills the strip with one equal-width TextView
 * per adapter page and wires both directions: a tap on a tab sets the pager's current item, and
 * the pager's page-change listener calls select. select is the only writer of the selected index.
 * It recolours the tabs and invalidates the view, and onDraw then paints the underline under that
 * child. The pager's adapter must already be set when setViewPager is called, or no tabs are
 * built.
 */
package com.miriren.visitor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A row of tabs named by the pager's page titles; a tap selects the page, paging moves the underline. */
public class PagerSlidingTabStrip extends LinearLayout {

    private static final int SELECTED_COLOR = Color.parseColor("#2F7CF6");
    private static final int NORMAL_COLOR = Color.parseColor("#666666");

    private final Paint indicatorPaint = new Paint();
    private int selected;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default, so without this the underline would never be
        // painted.
        setWillNotDraw(false);
        indicatorPaint.setColor(SELECTED_COLOR);
    }

    /** Builds one tab per page of the pager's adapter (set the adapter first). */
    public void setViewPager(final ViewPager pager) {
        removeAllViews();
        // With no adapter the count is zero, so no tabs are built, but the listener below is still
        // registered.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 splits the row evenly, e.g. three tabs on a 900px strip get
            // 300px each.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == position ? SELECTED_COLOR : NORMAL_COLOR);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getChildAt gives null when selected is past the last tab, e.g. when there are no tabs,
        // so nothing is drawn then.
        View tab = getChildAt(selected);
        if (tab != null) {
            // The bar is 2dp tall, e.g. 6px at density 3, and sits flush with the strip's bottom
            // edge.
            float height = 2 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
