/*
 * Gives grouped list items top space and paints a header over the first visible item of each
 * group, pinned at the top until the next group pushes it away. HomepageSectionAdapter supplies
 * only a group id per position and a header view, so headers are drawn as returned, with no text
 * or callback applied. getItemOffsets reserves headerOffset pixels above group starts and
 * pushOffset above other grouped items. onDrawOver then measures each header in measureAndLayout
 * and draws it, recording its bounds in pinnedRects.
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

import com.miriren.visitor.R;

public class HomepagePinnedSectionDecoration extends RecyclerView.ItemDecoration {
    /**
     * Header bounds from the latest draw pass, keyed by adapter position; cleared whenever
     * onDrawOver starts.
     */
    private final SparseArray<Rect> pinnedRects = new SparseArray<>();
    private final SparseArray<View> viewCache = new SparseArray<>();
    private HomepageSectionAdapter adapter;
    private int headerOffset;
    private int pushOffset;

    /**
     * Holds the header drawn last; replaced for each group on every pass.
     */
    View pinnedView;

    public HomepagePinnedSectionDecoration(Context context, HomepageSectionAdapter adapter) {
        Resources resources = context.getResources();
        this.adapter = adapter;
        // Pixel sizes read once: header_home_offset above each group start, item_home_pushOffset
        // above other items of a group.
        headerOffset = resources.getDimensionPixelSize(R.dimen.header_home_offset);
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
            // Comparing with the previous position is enough, since groups are runs of equal
            // consecutive ids; position 0 already returned true.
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
        int adapterPosition = parent.getChildAdapterPosition(view);
        // Unbound views, with NO_POSITION, keep the offsets from super.
        if (adapterPosition < 0) {
            return;
        }

        // 如果这个view的位置没有附加headerView，就不要处理它，不做像素偏移
        int groupId = adapter.getGroupId(adapterPosition);
        // Negative ids mean no group: no space here and no header later.
        if (groupId < 0) {
            return;
        }

        // 组内其余元素只留出较小的间距
        if (adapterPosition != 0 && !isGroupStart(adapterPosition)) {
            // Example: with ids 7, 7, 7, 9 the tops are headerOffset, pushOffset, pushOffset,
            // headerOffset.
            outRect.top = pushOffset;
        }
        else {
            // top space for header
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

        int displayedItemCount = state.getItemCount();
        int childCount = parent.getChildCount();

        // -1 lets the first child with a non-negative id start a header; each later header needs a
        // change of id from the previous child.
        int previousGroupId = -1; // 上一个child的组标识符
        for (int layoutPos = 0; layoutPos < childCount; layoutPos++) {
            View child = parent.getChildAt(layoutPos);
            int adapterPos = parent.getChildAdapterPosition(child);
            if (adapterPos < 0) continue;
            int groupId = adapter.getGroupId(adapterPos);

            // Updating previousGroupId even for skipped children means an ungrouped item splitting
            // a group lets the later part draw a second header.
            if (groupId < 0 || groupId == previousGroupId) { //如果组标识<0 或组标识符没有改变
                previousGroupId = groupId;
                continue;
            }

            // 每次都重新赋值
            previousGroupId = groupId;
            // 尝试获取一个headerView，如果有，就使用这个headerView
            this.pinnedView = adapter.getHeaderView(adapterPos);

            // A null header skips the whole visible group, as previousGroupId is already set.
            if (pinnedView == null) continue;

            // 测量和展示headerView
            measureAndLayout(pinnedView, parent);

            // 获取原始的（精确地）headerView的顶部和底部位置
            int viewBottom = child.getBottom();
            float headerTop = Math.max(headerOffset, child.getTop());
            int nextPosition = adapterPos + 1;
            // Push case: the child is its group's last item and its bottom plus pushOffset is
            // above headerTop, which is at least headerOffset. Example with headerOffset 40,
            // pushOffset 8, header height 40: bottom 10 gives 18 < 40, so the header spans -22 to
            // 18.
            if (nextPosition < displayedItemCount && adapter.getGroupId(nextPosition) != groupId
                    && viewBottom + pushOffset < headerTop) {
                // 下一组到来时将headerView往上推
                headerTop = viewBottom + pushOffset;
                canvas.save();
                canvas.translate(0, headerTop - pinnedView.getHeight());

                pinnedView.draw(canvas);
                canvas.restore();
                pinnedRects.put(adapterPos, new Rect(0, (int) headerTop - pinnedView.getHeight(), pinnedView.getWidth(), (int) headerTop));
            }
            else {
                // Otherwise the header sits directly above the child, including the child's
                // rounded translation, but never above 0. Example: top 50, height 40 gives 10; top
                // 20 gives 0.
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
        // Exact parent width, unbounded height: the header's own params or content decide its
        // height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // A header inflated without a parent has no layout params: it gets the full width and the
        // headerOffset height reserved above each group.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerOffset));
        }
        // The parent's padding is subtracted, so a MATCH_PARENT header is the parent's width minus
        // left and right padding.
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

        view.measure(childWidth, childHeight);

        // Placed at the origin; onDrawOver moves it with the canvas translation.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * 自定义的分组接口
     */
    public interface HomepageSectionAdapter {
        /*根据指定的 adapter position 获取到组*/
        int getGroupId(int position);

        /*根据位置获取到一个headerView，如果没有返回null*/
        View getHeaderView(int position);
    }
}
