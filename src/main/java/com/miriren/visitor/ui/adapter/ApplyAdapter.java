/*
 * Each item_apply row shows the company, with a marker when it matches setCompanyName. It also
 * shows the role, department and post joined by spaces, and a state label. The row's buttons
 * report only the row position to the registered listener. The caller reads the item from getList,
 * changes that same list if needed, and calls notifyDataSetChanged itself, because the adapter
 * never refreshes on its own.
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
import com.miriren.visitor.db.entity.ApplyInfo;

import java.util.ArrayList;

/**
 * 公司申请 adapter。审批模式（默认）每行有同意、拒绝按钮，交给 OnItemListener；
 * 选择模式（setSelectMode(true)）每行有二维码按钮，交给 EventListener。
 */
public class ApplyAdapter extends BaseAdapter {

    /**
     * Used only to format the current-company marker string.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * 直接显示并由 getList 返回的列表：调用方从中删除后再 notifyDataSetChanged
     */
    private ArrayList<ApplyInfo> applyList = new ArrayList<>();
    private boolean selectMode = false;
    /**
     * When this is null, no row is marked as current.
     */
    private String companyName;
    private OnItemListener itemListener;
    private EventListener eventListener;

    public ApplyAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * 设置数据（保存该列表本身，不复制）；null 视为空列表
     */
    public void setData(ArrayList<ApplyInfo> applyList) {
        // The list passed in is kept as is, so later changes made through the caller's reference
        // show up on the next notifyDataSetChanged.
        this.applyList = applyList == null ? new ArrayList<ApplyInfo>() : applyList;
    }

    public ArrayList<ApplyInfo> getList() {
        return applyList;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * 当前所在公司：同名的行标记为当前
     */
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setOnItemListener(OnItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public int getCount() {
        return applyList.size();
    }

    @Override
    public Object getItem(int position) {
        return applyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not an id from the data, so it changes whenever rows move.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when the list has no recycled view to give. A recycled row keeps
        // its holder in the view tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_apply, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ApplyInfo apply = applyList.get(position);
        String company = apply.getCompanyName();
        // Only an exact, case-sensitive match is marked. A row whose company name is null is never
        // marked. For example, with companyName "A" the row for "A" gets apply_current_company
        // formatted with "A".
        if (companyName != null && companyName.equals(apply.getCompanyName())) {
            company = context.getString(R.string.apply_current_company, company);
        }
        holder.companyText.setText(company);
        holder.roleText.setText(join(apply.getRoleName(), apply.getDeptName(), apply.getPostName()));
        // Any state other than waiting or passed, including null, shows the refused label.
        if (AppConstants.WAIT_AUDIT.equals(apply.getState())) {
            holder.stateText.setText(R.string.apply_state_wait);
        } else if (AppConstants.APPLY_PASS.equals(apply.getState())) {
            holder.stateText.setText(R.string.apply_state_pass);
        } else {
            holder.stateText.setText(R.string.apply_state_refuse);
        }

        // Both modes are set on every bind because a recycled row may come from the other mode.
        holder.qrcodeButton.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        holder.agreeButton.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        holder.refuseButton.setVisibility(selectMode ? View.GONE : View.VISIBLE);
        // Listeners are set again on each bind, so a recycled row reports the position it shows
        // now, not the one it was first built for. If no listener is set, a click does nothing.
        holder.qrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onClickQrCode(position, v);
                }
            }
        });
        holder.agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onAgree(position);
                }
            }
        });
        holder.refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onRefuse(position);
                }
            }
        });
        // The returned view is the recycled one when there was one, now holding this row's data.
        return convertView;
    }

    /**
     * 以空格连接非空的部分
     */
    private static String join(String... parts) {
        // Null and empty parts are skipped without leaving an extra space. For example, ("Admin",
        // null, "Sales") gives "Admin Sales", and all-empty parts give "".
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * 审批模式下某行的同意、拒绝
     */
    public interface OnItemListener {
        /**
         * position is the row's index in getList at the time of the click.
         */
        void onAgree(int position);

        void onRefuse(int position);
    }

    /**
     * 选择模式下某行的二维码按钮
     */
    public interface EventListener {
        void onClickQrCode(int position, View view);
    }

    /**
     * Caches the row's child views so that binding does not look them up by id each time.
     */
    static class ViewHolder {
        TextView companyText;
        TextView roleText;
        TextView stateText;
        TextView qrcodeButton;
        TextView agreeButton;
        TextView refuseButton;

        ViewHolder(View view) {
            companyText = view.findViewById(R.id.tv_apply_company);
            roleText = view.findViewById(R.id.tv_apply_role);
            stateText = view.findViewById(R.id.tv_apply_state);
            qrcodeButton = view.findViewById(R.id.tv_apply_qrcode);
            agreeButton = view.findViewById(R.id.btn_apply_agree);
            refuseButton = view.findViewById(R.id.btn_apply_refuse);
        }
    }
}
