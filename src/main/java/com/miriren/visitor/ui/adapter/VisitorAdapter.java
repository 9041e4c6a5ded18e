/*
 * Binds the user-search results into item_visitor rows with an avatar, name, phone and company.
 * setData replaces the whole list without refreshing, so the caller follows it with
 * notifyDataSetChanged. The avatar is loaded through AppInitializer from the configured image base
 * address joined with the user's stored image path.
 */
package com.miriren.visitor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.core.AppInitializer;
import com.miriren.visitor.db.entity.UserInfo;

import java.util.ArrayList;

/**
 * 被访人搜索结果 adapter
 */
public class VisitorAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * This starts empty, so the list shows no rows until setData is called.
     */
    private ArrayList<UserInfo> visitors = new ArrayList<>();

    public VisitorAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * 替换数据，不刷新；null 视为空列表
     */
    public void setData(ArrayList<UserInfo> visitors) {
        // The caller's list is stored, not copied.
        this.visitors = visitors == null ? new ArrayList<UserInfo>() : visitors;
    }

    @Override
    public int getCount() {
        return visitors.size();
    }

    @Override
    public Object getItem(int position) {
        return visitors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the user, not from the row position.
        return visitors.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_visitor, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UserInfo user = visitors.get(position);
        // Rows without an image path skip the load entirely.
        if (user.getHeadImgUrl() != null) {
            // The full address is the image base from AppConfig with the stored path appended
            // directly, so the path must fit onto that base as it is.
            AppInitializer.loadImage(holder.avatar, AppConfig.getImageBaseUrl(context) + user.getHeadImgUrl(), true);
        }
        // The text fields are set on every bind, null included.
        holder.nameText.setText(user.getRealName());
        holder.phoneText.setText(user.getPhone());
        holder.companyText.setText(user.getCompanyName());
        return convertView;
    }

    static class ViewHolder {
        SimpleDraweeView avatar;
        TextView nameText;
        TextView phoneText;
        TextView companyText;

        ViewHolder(View view) {
            avatar = view.findViewById(R.id.sdv_visitor_avatar);
            nameText = view.findViewById(R.id.tv_visitor_name);
            phoneText = view.findViewById(R.id.tv_visitor_phone);
            companyText = view.findViewById(R.id.tv_visitor_company);
        }
    }
}
