/*
 * Binds UserInfo staff entries to swipeable rows showing name, phone and role text, and also works
 * as a letter index over them. Taps on a row's surface or on its revealed action area go to a
 * StaffItemListener set before binding; the host tells them apart by the view id. The list is
 * replaced by setStaff, extended by addStaff and read live by getStaff, and the caller notifies
 * the adapter afterwards. View-type, section and position lookups all key on the first character
 * of each entry's sort letters.
 */
package com.miriren.visitor.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.miriren.visitor.R;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.utils.AppUtils;

import java.util.ArrayList;

/**
 * 员工列表 adapter
 */
public class StaffRecyclerAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> implements SectionIndexer {
    private Resources resources;
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<UserInfo> staffList; // 所有的员工列表
    public StaffRecyclerAdapter(Context context){
        this.context = context;
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        AppUtils.initContext(this.context);
        staffList = new ArrayList<>();
    }

    public void setStaff(ArrayList<UserInfo> staffList) {
        // Keeps the given list rather than a copy and does not notify; the list must not be null.
        this.staffList = staffList;
    }

    @Override
    public int getItemCount() {
        return staffList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the char code of the first sort letter, e.g. 90 for a "Z" entry, or -1 when
        // there are no sort letters. Every type inflates the same row layout.
        return TextUtils.isEmpty(staffList.get(position).getSortLetters()) ? -1
                : staffList.get(position).getSortLetters().charAt(0);
    }

    @Override
    public int getPositionForSection(int c) {
        // Returns the first row whose upper-cased first sort letter equals c, skipping rows
        // without sort letters; returns -1 when none matches.
        for (int i = 0; i < staffList.size(); i++) {
            if (TextUtils.isEmpty(staffList.get(i).getSortLetters())) continue;
            char firstChar = staffList.get(i).getSortLetters().toUpperCase().charAt(0);
            if (firstChar == c)
                return i;
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getSectionForPosition(int i) {
        // Uses the same key as getItemViewType for row i, so rows in one letter group share a
        // value.
        return TextUtils.isEmpty(staffList.get(i).getSortLetters()) ? -1 : staffList.get(i).getSortLetters().charAt(0);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof StaffViewHolder) {
            final StaffViewHolder viewHolder = (StaffViewHolder) holder;
            final UserInfo staff = staffList.get(position);
            // A null name or phone shows as empty text. The role, by contrast, must be set, since
            // its string value is read directly.
            viewHolder.nameText.setText(staff.getRealName() == null ? "" : staff.getRealName());
            viewHolder.phoneText.setText(staff.getPhone() == null ? "" : staff.getPhone());
            viewHolder.roleText.setText(staff.getRole().getStringValue());
            viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // A recycled row drops the listener of its earlier binding.
            viewHolder.swipeLayout.removeSwipeListener(viewHolder.swipeListener);
            viewHolder.swipeLayout.addSwipeListener(viewHolder.swipeListener = new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout) {
                    //when the SurfaceView totally cover the BottomView.
                }

                @Override
                public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {

                }
            });
            // Returning false leaves the touch to the click and swipe handling instead of
            // consuming it.
            viewHolder.swipeLayout.getSurfaceView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // 返回 false，不拦截触摸事件
                    return false;
                }
            });
            // Attached only when a listener exists at bind time; the position is read at tap time,
            // so it follows rows that moved since binding.
            if (itemListener != null) {
                viewHolder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemListener.onItemClick(v, viewHolder.getAdapterPosition());
                    }
                });
                viewHolder.swipeLayout.getSurfaceView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        itemListener.onItemLongClick(v, viewHolder.getAdapterPosition());
                        return true;
                    }
                });
                viewHolder.actionContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemListener.onItemClick(v, viewHolder.getAdapterPosition());
                    }
                });
            }
            // Registers the row with the library's item manager so its open-row mode applies here.
            mItemManger.bindView(holder.itemView, position);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_staff_list, parent, false);
        return new StaffViewHolder(v);
    }

    /**
     * 添加员工成员
     * @param staffList 新的员工成员
     */
    public void addStaff(ArrayList<UserInfo> staffList) {
        // Appends to whatever list is held, which after setStaff is the caller's own list.
        this.staffList.addAll(staffList);
    }

    public ArrayList<UserInfo> getStaff() {
        return this.staffList;
    }

    @Override
    public int getSwipeLayoutResourceId(int position){
        return R.id.swipeLayout;
    }


    StaffItemListener itemListener;
    public void setItemListener(StaffItemListener itemListener) {
        this.itemListener = itemListener;
    }
    public interface StaffItemListener {
        void onItemSwipe(int position);
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    static class StaffViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout layoutRoot;
        TextView nameText; // 名称
        TextView phoneText; // 号码
        TextView roleText; // 身份
        SwipeLayout swipeLayout; // 左滑删除用 layout
        /**
         * Holds the listener from the previous bind, which is removed before the next one is
         * added, so a recycled row never carries two.
         */
        SimpleSwipeListener swipeListener;
        LinearLayout deleteButton; // 删除按钮
        LinearLayout actionContainer; // 动作按钮

        public StaffViewHolder(View view) {
            super(view);
            layoutRoot = view.findViewById(R.id.layout_staff_root);
            nameText = view.findViewById(R.id.text_friend_name);
            phoneText = view.findViewById(R.id.text_staff_number);
            roleText = view.findViewById(R.id.text_staff_role);
            swipeLayout = view.findViewById(R.id.swipeLayout);
            deleteButton = view.findViewById(R.id.ll_friend_delete);
            actionContainer = view.findViewById(R.id.bottom_wrapper);
        }
    }
}
