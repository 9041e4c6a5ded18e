/*
 * A visit row is drawn in one of two ways, depending on the type fixed in the constructor.
 * DEFAULT_DATA shows the visitor and the interviewee. Any other type shows the name and company.
 * The row also shows the date range or an indefinite label, the status text in the status color,
 * and the reason. setData and addData change the data without refreshing, so the caller must call
 * notifyDataSetChanged.
 */
package com.miriren.visitor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConstants;
import com.miriren.visitor.db.entity.VisitInfo;

import java.util.ArrayList;

/**
 * 访问记录 adapter。type 为 AppConstants.DEFAULT_DATA（访问记录：访客与受访人）或
 * TYPE_ALL / TYPE_INTERVIEWED / TYPE_COMPANY（访问列表：姓名与公司）。
 */
public class InterviewRecordAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * This is set once, in the constructor. Changing the display later needs a new adapter.
     */
    private int type;
    private ArrayList<VisitInfo> visits = new ArrayList<>();

    public InterviewRecordAdapter(Context context, int type) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.type = type;
    }

    /**
     * 替换数据，不刷新；null 视为空列表
     */
    public void setData(ArrayList<VisitInfo> visits) {
        // The caller's list is kept as is, not copied, so a later addData also adds to that
        // caller-owned list.
        this.visits = visits == null ? new ArrayList<VisitInfo>() : visits;
    }

    /**
     * 追加数据，不刷新
     */
    public void addData(ArrayList<VisitInfo> visits) {
        if (visits != null) {
            // This appends to whatever list setData last stored.
            this.visits.addAll(visits);
        }
    }

    @Override
    public int getCount() {
        return visits.size();
    }

    @Override
    public Object getItem(int position) {
        return visits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the VisitInfo, so a stable id follows the record rather than its
        // position.
        return visits.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_interview_record, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        VisitInfo visit = visits.get(position);
        if (type == AppConstants.DEFAULT_DATA) {
            holder.nameText.setText(visit.getVisitorRealName());
            // A missing interviewee name is formatted as an empty string, so the label still
            // appears instead of showing "null".
            holder.companyText.setText(context.getString(R.string.record_interviewee, text(visit.getUserRealName())));
        } else {
            holder.nameText.setText(visit.getRealName());
            holder.companyText.setText(visit.getCompanyName());
        }
        // Only LIMIT_PERIOD visits show a range. Any other or null date type shows the indefinite
        // label.
        if (AppConstants.DateType.LIMIT_PERIOD.equals(visit.getDateType())) {
            // A missing start or end shows as blank, so a visit with only an end date reads " ~ "
            // followed by that end date.
            holder.dateText.setText(text(visit.getStartDate()) + " ~ " + text(visit.getEndDate()));
        } else {
            holder.dateText.setText(R.string.indefinite);
        }
        // 未识别的状态解析为 null：不显示
        if (visit.getCstatus() != null) {
            // The status supplies both its label and a color resource id, which is looked up here.
            holder.statusText.setText(visit.getCstatus().getStringValue());
            holder.statusText.setTextColor(context.getResources().getColor(visit.getCstatus().getColorValue()));
        } else {
            // The text is cleared so that a recycled row does not keep the previous row's status.
            holder.statusText.setText("");
        }
        // The reason is set on every bind, null included, so recycled rows do not keep old text.
        holder.reasonText.setText(visit.getReason());
        return convertView;
    }

    /**
     * Turns null into "" for string concatenation and formatting.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    static class ViewHolder {
        TextView nameText;
        TextView companyText;
        TextView dateText;
        TextView statusText;
        TextView reasonText;

        ViewHolder(View view) {
            nameText = view.findViewById(R.id.tv_record_name);
            companyText = view.findViewById(R.id.tv_record_company);
            dateText = view.findViewById(R.id.tv_record_date);
            statusText = view.findViewById(R.id.tv_record_status);
            reasonText = view.findViewById(R.id.tv_record_reason);
        }
    }
}
