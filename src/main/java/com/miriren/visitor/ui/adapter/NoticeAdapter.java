/*
 * Binds NoticeInfo items into item_notice rows with a title, date and content. The data is
 * replaced with setData or extended with addData, and neither one refreshes the view, so the
 * caller calls notifyDataSetChanged afterwards. Rows are recycled through a ViewHolder kept in
 * each view's tag.
 */
package com.miriren.visitor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miriren.visitor.R;
import com.miriren.visitor.db.entity.NoticeInfo;

import java.util.ArrayList;

/**
 * 通知公告 adapter
 */
public class NoticeAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * This starts empty, so getCount is 0 before any data arrives.
     */
    private ArrayList<NoticeInfo> notices = new ArrayList<>();

    public NoticeAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * 替换数据，不刷新；null 视为空列表
     */
    public void setData(ArrayList<NoticeInfo> notices) {
        // The caller's list is stored, not copied, and later addData calls add to it.
        this.notices = notices == null ? new ArrayList<NoticeInfo>() : notices;
    }

    /**
     * 追加数据，不刷新
     */
    public void addData(ArrayList<NoticeInfo> notices) {
        // A null page adds nothing.
        if (notices != null) {
            this.notices.addAll(notices);
        }
    }

    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public Object getItem(int position) {
        return notices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the notice rather than from its position.
        return notices.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_notice, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NoticeInfo notice = notices.get(position);
        // All three fields are set on every bind, so a recycled row shows nothing from its
        // previous notice.
        holder.titleText.setText(notice.getNoticeTitle());
        holder.dateText.setText(notice.getCreateDate());
        holder.contentText.setText(notice.getContent());
        return convertView;
    }

    /**
     * Caches the row's three text views.
     */
    static class ViewHolder {
        TextView titleText;
        TextView dateText;
        TextView contentText;

        ViewHolder(View view) {
            titleText = view.findViewById(R.id.tv_notice_title);
            dateText = view.findViewById(R.id.tv_notice_date);
            contentText = view.findViewById(R.id.tv_notice_content);
        }
    }
}
