/*
 * Adds dividerHeight pixels below every list item and paints the divider drawable into that gap.
 * It spans the list's width inside its horizontal padding. The gap and the drawing are both sized
 * by the same dividerHeight.
 */
package com.miriren.visitor.ui.recyclerViewSupport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miriren.visitor.R;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int dividerHeight;

    public SimpleDividerItemDecoration(Context context, int dividerHeight) {
        divider = ContextCompat.getDrawable(context, R.drawable.divider);   //获取图片
        this.dividerHeight = dividerHeight;     //分割线高度
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only the bottom offset is set, so each item, including the last, gets exactly
        // dividerHeight pixels below it.
        outRect.bottom = dividerHeight;     //设置每一个 item 底部偏移量，就是 分割线的高度
    }

    /**
     * 在每一个 item 的下方绘制一条对应的divider
     * @param c
     * @param parent
     * @param state
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Horizontal bounds are the same for every divider: from the left padding to the width
        // minus the right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            c.save();
            // Example: child bottom 200 with bottomMargin 4 and dividerHeight 2 draws the divider
            // from 204 to 206, inside the gap from getItemOffsets.
            final int top = child.getBottom() + params.bottomMargin;    //子 view 的底部 + 下边距
            final int bottom = top + dividerHeight;
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
            c.restore();
        }
    }
}
