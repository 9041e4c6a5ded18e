/*
 * Opens the application-detail screen for a tapped visit-record row, passing the row's VisitInfo
 * and the visit-record type as extras.
 */
package com.miriren.visitor.ui.activity;

import android.content.Intent;
import android.view.View;

import com.miriren.visitor.api.AppConstants;
import com.miriren.visitor.db.entity.VisitInfo;

/**
 * 访问记录列表的点击处理：打开该记录的申请详情
 */
public class InterviewRecordItemHandle {

    /**
     * view 为被点击的行；页脚等不属于数据的行不处理
     */
    public static void handleItemClick(View view, InterviewRecordActivity activity) {
        int position = activity.listView.getPositionForView(view);
        // A view that is not in the list gives a negative position, and a row past the adapter's
        // count (such as a footer) has no item, so both are ignored.
        if (position < 0 || position >= activity.adapter.getCount()) {
            return;
        }
        Intent intent = new Intent(activity, ApplyDetailActivity.class);
        intent.putExtra("visitinfo", (VisitInfo) activity.adapter.getItem(position));
        intent.putExtra("type", AppConstants.TYPE_VISIT_RECORD);
        activity.startActivity(intent);
    }
}
