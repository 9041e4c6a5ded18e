/*
 * Binds a list of UserInfo contacts to swipeable RecyclerView rows and also works as a letter
 * index over them. Each row shows an avatar loaded from the image base URL plus the user's head
 * image path, and the name. Taps on the row surface and on the revealed action area go to a
 * FriendItemListener, which must be set before rows are bound. The list is replaced through
 * setFriends and read back live through getFriends, and the caller must notify the adapter after
 * either. View-type and section lookups both use the first character of each user's sort letters,
 * with -1 when they are empty.
 */
package com.miriren.visitor.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.core.AppInitializer;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.utils.AppUtils;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;

/**
 * 通讯录 adapter
 */
public class FriendRecyclerAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> implements SectionIndexer {

    private Resources resources;
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<UserInfo> friends; // 所有的好友列表
    /**
     * Read on every bind, so a change through setSwipeEnabled only reaches rows bound after it,
     * unless the adapter is notified.
     */
    boolean swipeEnabled = true; // 是否可以划开
    public FriendRecyclerAdapter(Context context){
        this.context = context;
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
        AppUtils.initContext(this.context);
        friends = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the raw char code of the first sort letter, so a row under "A" gets 65
        // and one with no sort letters gets -1. onCreateViewHolder ignores it and inflates the
        // same layout for all of them.
        return TextUtils.isEmpty(friends.get(position).getSortLetters()) ? -1 : friends.get(position).getSortLetters().charAt(0);
    }

    @Override
    public int getPositionForSection(int c) {
        // Linear scan that returns the first row whose upper-cased first sort letter equals c,
        // skipping rows without sort letters. With rows sorted "A", "B", "B", a c of 'B' gives 1;
        // -1 means no match.
        for (int i = 0; i < friends.size(); i++) {
            if (TextUtils.isEmpty(friends.get(i).getSortLetters())) continue;
            char firstChar = friends.get(i).getSortLetters().toUpperCase().charAt(0);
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
        // Uses the same key as getItemViewType, without upper-casing; the letter-header decoration
        // in FriendsFragment uses it as a row's group id.
        return TextUtils.isEmpty(friends.get(i).getSortLetters()) ? -1 : friends.get(i).getSortLetters().charAt(0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FriendViewHolder) {
            final FriendViewHolder viewHolder = (FriendViewHolder) holder;
            UserInfo user = friends.get(position);
            // The context must be an RxAppCompatActivity or the cast throws; the path is appended
            // to the base URL with no separator added.
            AppInitializer.loadImage(viewHolder.avatar, AppConfig.getImageBaseUrl((RxAppCompatActivity) context)+user.getHeadImgUrl(),true);
            viewHolder.nameText.setText(user.getRealName() == null ? "" : user.getRealName());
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
            // 滑动设置
            viewHolder.swipeLayout.setSwipeEnabled(swipeEnabled);
            // Returning false leaves the touch to the click, long-click and swipe handling instead
            // of consuming it.
            viewHolder.swipeLayout.getSurfaceView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // 返回 false，不拦截触摸事件
                    return false;
                }
            });
            // Listeners are attached only when a listener was set before this bind.
            // getAdapterPosition is read at tap time, so the index matches the row's current place
            // even if rows were removed since binding.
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
                // The swiped-out area reports a click with its own view, whose id lets the host
                // tell it apart from a tap on the surface.
                viewHolder.actionContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemListener.onItemClick(v, viewHolder.getAdapterPosition());
                    }
                });
            }
            // Registers the row with the library's item manager so its open-row mode applies here,
            // keyed by the swipe layout id from getSwipeLayoutResourceId.
            mItemManger.bindView(holder.itemView, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_friend_recycler, parent, false);
        return new FriendViewHolder(v);
    }

    /**
     * Stores the given list itself, not a copy, and does not notify. The list must not be null,
     * since getItemCount reads its size.
     */
    public void setFriends(ArrayList<UserInfo> friends) {
        this.friends = friends;
    }

    public ArrayList<UserInfo> getFriends() {
        return friends;
    }

    @Override
    public int getSwipeLayoutResourceId(int position){
        return R.id.swipeLayout;
    }


    FriendItemListener itemListener;
    public void setItemListener(FriendItemListener itemListener) {
        this.itemListener = itemListener;
    }
    public interface FriendItemListener {
        void onItemSwipe(int position);
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    static class FriendViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout layoutRoot;
        SimpleDraweeView avatar; // 用户头像
        TextView nameText; // 名称
        SwipeLayout swipeLayout; // 左滑删除用 layout
        /**
         * Holds the listener added in the last bind, so the next bind of this recycled holder can
         * remove it; it is null before the first bind.
         */
        SimpleSwipeListener swipeListener;
        LinearLayout deleteButton; // 删除按钮
        LinearLayout actionContainer; // 动作按钮

        public FriendViewHolder(View view) {
            super(view);
            layoutRoot = view.findViewById(R.id.layout_root);
            avatar = view.findViewById(R.id.sdv_friend_avatar);
            nameText = view.findViewById(R.id.text_friend_name);
            swipeLayout = view.findViewById(R.id.swipeLayout);
            deleteButton = view.findViewById(R.id.ll_friend_delete);
            actionContainer = view.findViewById(R.id.bottom_wrapper);
        }
    }
}
