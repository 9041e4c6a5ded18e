/*
 * Reserves space above grouped list items and draws a section header over the first visible item
 * of each group. The header stays pinned at the top edge until the last item of its group scrolls
 * up and pushes it out. A callback supplies each position's group id, the header view, its text
 * and a hook that runs before each header is drawn. getItemOffsets gives a group's first item
 * headerOffset pixels of top space and later items pushOffset pixels. onDrawOver then sizes each
 * header with measureAndLayout and draws it into that gap or at the top edge.
 */
package com.miriren.visitor.ui.recyclerViewSupport;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miriren.visitor.R;

public class FriendsPinnedSectionDecoration extends RecyclerView.ItemDecoration {
    /**
     * Bounds of each header drawn in the latest onDrawOver pass, keyed by the adapter position of
     * the item it was drawn for; emptied at the start of every pass.
     */
    private final SparseArray<Rect> pinnedRects = new SparseArray<>();
    private final SparseArray<View> viewCache = new SparseArray<>();
    private DecorationCallback adapter;
    private int headerOffset;
    private int pushOffset;

    /**
     * Header view most recently drawn; it is overwritten for each group in every onDrawOver pass.
     */
    View pinnedView;

    public FriendsPinnedSectionDecoration(Context context, DecorationCallback adapter) {
        Resources resources = context.getResources();
        this.adapter = adapter;
        headerOffset = resources.getDimensionPixelSize(R.dimen.header_friend_offset);
        pushOffset = resources.getDimensionPixelSize(R.dimen.item_home_pushOffset);
    }

    /**************
     *
     * 判断当前item是否是一个组的开始
     *
     * @param position index of an item in the adapter
     * @return true if it is section start
     */
    private boolean isGroupStart(int position) {
        if (position == 0) {
            return true;
        }
        else {
            // A group is a run of consecutive positions with equal ids, so only the item directly
            // above is compared; position - 1 is valid because position 0 returned earlier.
            int previousGroupId = adapter.getGroupId(position - 1);
            int groupId = adapter.getGroupId(position);

            // 如果两个id不同，说明有分组
            return previousGroupId != groupId;
        }
    }

    /*****************
     *
     * 这一步判断是否应该给item预留一些空间来容纳顶部绘制
     *
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // 如果这个view的位置不可用，就不要处理它， 不做像素偏移
        int adapterPosition = parent.getChildAdapterPosition(view); //view在adapter中的位置
        // Views with no current adapter position (RecyclerView.NO_POSITION, -1) keep whatever
        // offsets super set.
        if (adapterPosition < 0) {
            return;
        }

        // 如果这个view的位置没有附加headerView，就不要处理它，不做像素偏移
        int groupId = adapter.getGroupId(adapterPosition);  //view所属组的组id
        // A negative group id marks an item outside every group: it gets no extra space here and
        // never triggers a header in onDrawOver.
        if (groupId < 0) {
            return;
        }

        // 组内其余元素只留出较小的间距
        if (adapterPosition != 0 && !isGroupStart(adapterPosition)) {   //当前view不是组内第一个元素且位置不是0
            // Example with headerOffset 40 and pushOffset 8: group ids 3, 3, 5 at positions 0 to 2
            // give top offsets of 40, 8 and 40.
            outRect.top = pushOffset;
        }
        else {
            // top space for header 给组的第一个元素留一个headerView的预留位置，也就是不用遮挡住headerView
            outRect.top = headerOffset;
        }
    }


    /***********************
     *
     * 在item之上绘制每组的sticky header
     * @param canvas 用于绘制
     * @param parent 用于父显示边界和子进行迭代
     * @param state 用于获取item总数
     */
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        // clear cached rectangles
        pinnedRects.clear();

        int displayedItemCount = state.getItemCount();  //adapter中的item总数
        int childCount = parent.getChildCount();        //当前屏幕所有item个数

        // Starts at -1, so the first child with a non-negative id always reaches the header code;
        // after that, only a change of id does.
        int previousGroupId = -1; // 上一个child的组标识符
        for (int layoutPos = 0; layoutPos < childCount; layoutPos++) {
            View child = parent.getChildAt(layoutPos); //每次获取一个元素
            int adapterPos = parent.getChildAdapterPosition(child); //获取这个元素的位置
            if (adapterPos < 0) continue;
            int groupId = adapter.getGroupId(adapterPos);   //获取这个元素所属的组号

            // Skipped children still update previousGroupId, so for ids 3, -1, 3 the second run of
            // 3 draws its own header.
            if (groupId < 0 || groupId == previousGroupId) { //如果组标识<0 或元组就是前一个元素组
                previousGroupId = groupId;  //组id赋给前一个元组id
                continue;   //循环继续
            }

            // 将groupId赋给previous
            previousGroupId = groupId;

            //获取组内可绘制的头视图，没有便返回null
            this.pinnedView = adapter.getHeaderView(adapterPos);

            // With no header view nothing is drawn, and because previousGroupId already holds this
            // id, the rest of the group's children are skipped too.
            if (pinnedView == null) continue;
            // Text is set only when the header itself is a TextView; other header types receive no
            // text from this class.
            if (pinnedView instanceof TextView) {
                ((TextView) pinnedView).setText(adapter.getHeaderText(adapterPos));
            }
            // Called on every frame for each visible group, before measuring, so any change made
            // here to the view affects its measured size.
            adapter.onHeaderDisplayed(pinnedView);

            // 测量和展示headerView
            measureAndLayout(pinnedView, parent);



            // 获取原始的（精确地）headerView的顶部和底部位置
            int viewBottom = child.getBottom();     //原始的元素视图底部
            float headerTop = Math.max(headerOffset, child.getTop());   //原始元组顶部 headerOffset是预留的插图位置
            int nextPosition = adapterPos + 1;  //组内下一个元素的位置
            // Push case: this child is the last of its group and its bottom plus pushOffset lies
            // above headerTop. Example with headerOffset 40, pushOffset 8 and header height 40: a
            // child at top -30, bottom 20 gives headerTop 40. Since 28 < 40, the header's bottom
            // moves to 28 and it is drawn from -12 to 28.
            if (nextPosition < displayedItemCount && adapter.getGroupId(nextPosition) != groupId
                    && viewBottom + pushOffset < headerTop) {
                // 下一组到来时将headerView往上推
                headerTop = viewBottom + pushOffset;
                // save and restore keep the translation from reaching later drawing on this
                // canvas.
                canvas.save();
                canvas.translate(0, headerTop - pinnedView.getHeight());

                pinnedView.draw(canvas);
                canvas.restore();
                pinnedRects.put(adapterPos, new Rect(0, (int) headerTop - pinnedView.getHeight(), pinnedView.getWidth(), (int) headerTop));
            }
            else {
                // Normal case: the header sits just above the child, adding the child's
                // translation rounded to pixels, and is clamped at 0 so it stays pinned. Example:
                // child top 100, header height 40 gives 60; child top 10 gives max(0, -30) = 0.
                float pinnedHeaderTop = Math.max(0, child.getTop() - pinnedView.getHeight() + Math.round(child.getTranslationY()));
                canvas.save();
                canvas.translate(0, pinnedHeaderTop);

                pinnedView.draw(canvas);
                canvas.restore();
                pinnedRects.put(adapterPos, new Rect(0, (int) pinnedHeaderTop, pinnedView.getWidth(), (int) pinnedHeaderTop + pinnedView.getHeight()));
            }
        }
    }

    /**************
     * 在绘制前测量和布置视图
     * 视图要开启 LayoutParams 参数
     *
     * @param view   用于进行测量和布局的视图
     * @param parent 父视图
     */
    private void measureAndLayout(View view, ViewGroup parent) {
        // 测量和布置视图
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // Width is fixed to the parent's width; height is unbounded, so the header's height comes
        // from its layout params or its content.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // A header inflated without a parent has no layout params: it gets the full width and the
        // headerOffset height reserved above each group.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerOffset));
        }
        // getChildMeasureSpec subtracts the parent's padding: for MATCH_PARENT in a 1080-pixel
        // parent with 16 pixels of padding per side, the width is exactly 1048.
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

        view.measure(childWidth, childHeight);

        // Laid out at (0, 0); where it appears on screen comes only from the canvas translation in
        // onDrawOver.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * 自定义的分组接口
     */
    public interface DecorationCallback {
        /*根据指定的 adapter position 获取到组*/
        int getGroupId(int position);

        /*根据位置获取到一个headerView，如果没有返回null*/
        View getHeaderView(int position);

        /*组头显示的文字*/
        String getHeaderText(int position);

        /*组头即将绘制时回调*/
        void onHeaderDisplayed(View view);
    }
}
