/*
 * Gives every row of a RecyclerView the same fixed spacing through item offsets.
 */
package com.miriren.visitor.views.myRecyclcerView;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Spacing around list rows: verticalSpace below each row, horizontalSpace on its left and right. */
public class CommonListDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpace;
    private final int horizontalSpace;

    public CommonListDecoration(int verticalSpace, int horizontalSpace) {
        this.verticalSpace = verticalSpace;
        this.horizontalSpace = horizontalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Nothing above a row: new CommonListDecoration(16, 8) leaves 8 px left and right and 16
        // px below, also under the last row.
        outRect.set(horizontalSpace, 0, horizontalSpace, verticalSpace);
    }
}
