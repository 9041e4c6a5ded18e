/*
 * Shows a friend list fetched through FriendApi in a pull-to-refresh list with a letter side bar
 * and letter headers drawn by a section decoration. From it, friends can be opened, deleted or
 * added. getInstance hands out one shared fragment, whose root view is inflated once and reused
 * across onCreateView calls. initViews builds the list, side bar and adapter and starts the first
 * loadFriends. Later loads come from pull-to-refresh, from onFragmentLoad, or, when a load was
 * requested before an activity existed, from setUserVisibleHint once the fragment becomes visible.
 * Network callbacks drop their result when the fragment has no activity or the shared instance was
 * released.
 */
package com.miriren.visitor.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.util.Attributes;
import com.miriren.visitor.R;
import com.miriren.visitor.api.FriendApi;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.activity.AddFriendByPhoneActivity;
import com.miriren.visitor.ui.activity.AddFriendByRealNameActivity;
import com.miriren.visitor.ui.activity.MainActivity;
import com.miriren.visitor.ui.activity.UserDetailActivity;
import com.miriren.visitor.ui.adapter.FriendRecyclerAdapter;
import com.miriren.visitor.ui.recyclerViewSupport.FriendsPinnedSectionDecoration;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.SortLetterHelper;
import com.miriren.visitor.utils.SortLetterParser;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.SideBar;
import com.miriren.visitor.views.mySwipeRefreshLayout.SwipeRefreshLayout;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.text.ParseException;
import java.util.ArrayList;

import rx.Subscription;

public class FriendsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Shared instance from getInstance; the request callbacks ignore results once releaseInstance
     * has cleared it.
     */
    private static FriendsFragment instance;
    /**
     * Inflated on the first onCreateView and returned again on later calls, so the views and the
     * adapter outlive view recreation.
     */
    private View rootView;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView; // 通讯录 view
    FriendRecyclerAdapter adapter; // 通讯录 adapter
    RelativeLayout searchLayout; // 搜索按钮 layout
    RelativeLayout loadingLayout; // 数据加载显示 layout
    /**
     * Kept so that a new load can cancel the previous request before starting.
     */
    Subscription loadSubscription; // 加载好友 请求包
    /**
     * Likewise cancelled when another delete starts.
     */
    Subscription deleteSubscription; // 删除好友 请求包
    SortLetterParser sortLetterParser;
    SortLetterHelper sortLetterHelper;
    SideBar sideBar; // 侧边搜索用 view
    PopupWindow popupWindow;
    private LinearLayout popupContent;
    boolean initialized = false;
    boolean visibleToUser = false;
    /**
     * Set when onFragmentLoad runs before an activity is attached; the load then runs the next
     * time the fragment becomes visible with its views built.
     */
    boolean pendingLoad = false;
    public void refreshList() {

    }

    @Override
    public void onClick(View v) {
        if(AppUtils.isFastClick()) {
            return;
        }

        //添加好友
        if(v.getId()==R.id.iv_add_friend){
            UserInfo userInfo = UserSession.getInstance().getUserInfo();
            boolean user_authed = false;
            // 判断用户是否认证，是否在有效期内
            try {
                // The menu opens only for a user marked "T" whose validity date is not earlier
                // than the current time. An expired date or an empty one falls through to the else
                // branch.
                if("T".equals(userInfo.getIsAuth()) && !TextUtils.isEmpty(userInfo.getValidityDate())){
                    long long_validity_date = AppUtils.parseDate(userInfo.getValidityDate());
                    if(long_validity_date >= AppUtils.getCurrentTime()){
                        user_authed = true;
                    }
                }
                if(user_authed){
                    showPopupMenu(v);
                }else {
                    // Otherwise the stored session is downgraded to "F" and the host, which must
                    // be a MainActivity, shows its confirm dialog.
                    userInfo.setIsAuth("F");
                    UserSession.getInstance().saveUserInfo(userInfo);
                    ((MainActivity) getActivity()).showConfirmDialog();
                }
            } catch (ParseException e) {
                // A validity date that cannot be parsed shows a toast; it neither opens the menu
                // nor changes the session.
                ToastUtils.show(getString(R.string.parse_date_failed)+":"+e.getMessage());
            }
        }
    }
    // 显示加载icon
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }
    // 隐藏加载icon
    final void hideLoadingDelayed() {
        // The overlay disappears one second after this call, not at once.
        loadingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        }, 1000);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 优先 从现有的缓存中读取
        if(rootView!=null){
            // A View can have only one parent, so the cached root is detached from its previous
            // container before being returned. Adding it while still attached would throw.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent!=null){
                parent.removeView(rootView);
            }
            refreshList();
        }
        else {
            rootView = inflater.inflate(R.layout.fragment_friends, container, false);
            initViews(rootView, inflater);
            refreshList();
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);



        this.visibleToUser = isVisibleToUser;

        // Runs a deferred load once the fragment is visible. The adapter check stands for
        // initViews having run, since loadFriends uses the views it builds.
        if(isVisibleToUser){
            if(adapter!=null && pendingLoad){
                pendingLoad = false;
                loadFriends();
            }
        }


    }

    /**
     * 释放 static instance
     */
    public static void releaseInstance(){
        if(instance!=null){
            instance = null;
        }
    }

    /**
     * Lazily creates the shared fragment; after releaseInstance, the next call builds a new one.
     */
    public static FriendsFragment getInstance(){
        if(instance == null){
            instance = new FriendsFragment();
        }
        return instance;
    }

    @Override
    public void onFragmentInit() {

    }

    @Override
    public void onFragmentRefresh() {
        refreshList();
    }

    @Override
    public void onFragmentLoad() {
        // Without an activity the load is deferred, since loadFriends casts the activity when
        // building the request.
        if(getActivity()==null){

            pendingLoad = true;
        }else {

            loadFriends();
        }
    }

    /**
     * 加载好友列表
     */
    public void loadFriends() {

        // Cleared for the duration of a load; stopRefreshing sets it back 300 ms after the
        // indicator stops.
        swipeRefreshLayout.setControlled(false);
        // The overlay is shown only when the pull-to-refresh indicator is not already running. A
        // pull shows one indicator, while a programmatic load shows the overlay.
        if (!swipeRefreshLayout.isRefreshing()) {
            showLoading();
        }
        // Unsubscribing the previous request drops its callbacks, so a slower earlier response
        // cannot overwrite the newer list.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        FriendApi friendApi = new FriendApi(new HttpOnNextListener() {
            @Override
            public void onResponse(String result, String method) {
                // Both checks drop the response if the fragment has left its activity or the
                // shared instance was released in the meantime.
                if(getActivity()==null)
                    return;
                if(instance==null)
                    return;
                stopRefreshing();
                hideLoadingDelayed();
                // Refreshing and the overlay are stopped before either branch. On a success sign,
                // null data becomes an empty list, which is sorted with the SortLetterHelper,
                // handed to the adapter and redrawn.
                JsonResult<ArrayList<UserInfo>> res = JsonUtils.parseList(result, UserInfo.class);
                if ("success".equals(res.verify.sign)) {
                    ArrayList<UserInfo> friends = res.data == null ? new ArrayList<UserInfo>() : res.data;
                    sortLetterHelper.sort(friends);
                    adapter.setFriends(friends);
                    adapter.notifyDataSetChanged();
                } else {
                    AppUtils.handleFailure(getActivity(), res);
                }
            }

            @Override
            public void onError(ApiException e) {
                if(getActivity()==null)
                    return;
                if(instance==null)
                    return;
                stopRefreshing();
                // Errors whose message contains "not attached to Activity" are not shown; any
                // other message is toasted.
                if(!e.getDisplayMessage().contains("not attached to Activity")){
                    ToastUtils.show(e.getDisplayMessage());
                }
                hideLoadingDelayed();
            }

        }, (RxAppCompatActivity) getActivity());

        loadSubscription = friendApi.getFriendList();
    }

    /**
     * 删除好友
     *
     * @param user     好友
     * @param position 位置
     */
    public void deleteFriend(UserInfo user, final int position) {

        // Always shows the overlay, unlike loadFriends, and does not touch the pull-to-refresh
        // state.
        showLoading();
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
        FriendApi friendApi = new FriendApi(new HttpOnNextListener() {
            @Override
            public void onResponse(String result, String method) {
                if(getActivity()==null)
                    return;
                if(instance==null)
                    return;
                // Parsed against Object, since only the sign is checked here.
                JsonResult<Object> res = JsonUtils.parseResult(result, Object.class);
                if (!"success".equals(res.verify.sign)) {
                    // A refused delete leaves the list as it is, like a failed request.
                    AppUtils.handleFailure(getActivity(), res);
                    hideLoadingDelayed();
                    return;
                }
                ToastUtils.show(getResources().getString(R.string.friend_delete_successful));
                // Removes the entry at the position passed to deleteFriend from the adapter's live
                // list and redraws every row. That position must still point at the deleted friend
                // when the response arrives.
                adapter.getFriends().remove(position);
                adapter.notifyDataSetChanged();
                hideLoadingDelayed();
            }

            @Override
            public void onError(ApiException e) {
                if(getActivity()==null)
                    return;
                if(instance==null)
                    return;
                if(!e.getDisplayMessage().contains("not attached to Activity")){
                    ToastUtils.show(e.getDisplayMessage());
                }
                hideLoadingDelayed();
            }

        }, (RxAppCompatActivity) getActivity());
        deleteSubscription = friendApi.deleteFriend(user.getUfId());
    }

    /**
     * 停止下拉刷新动作
     */
    public void stopRefreshing() {
        //停止刷新动画
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setControlled(true);
            }
        }, 300);
    }

    // 展现添加朋友的菜单
    private void showPopupMenu(View v) {
        // 一个自定义的布局，作为显示的内容
        if (popupWindow == null) {
            // The window and its two entries are built once and reused; later calls only reapply
            // the settings below and show it again. Each entry dismisses the popup and opens its add screen.
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (popupContent == null) {
                popupContent = (LinearLayout) inflater
                        .inflate(R.layout.layout_pop_add_friends, null);
                // The first entry, with the QR icon and label, opens AddFriendByRealNameActivity;
                // each label goes into the row's text_news_detail view.
                LinearLayout pop_qr = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_with_icon_and_text, null);
                ImageView icon_qr = pop_qr.findViewById(R.id.iv_icon);
                icon_qr.setImageResource(R.drawable.icon_qr);
                TextView text_qr = pop_qr.findViewById(R.id.text_news_detail);
                text_qr.setText(R.string.add_friends_waysqr);
                pop_qr.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (popupWindow != null)
                            popupWindow.dismiss();
                        startActivity(new Intent(getActivity(), AddFriendByRealNameActivity.class));
                    }
                });
                popupContent.addView(pop_qr);
                View divider = new View(getActivity());
                // A 1 dp full-width divider in the divider_line colour separates the two entries.
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                dividerParams.height = AppUtils.dpToPx(getActivity(), 1);
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundResource(R.color.divider_line);
                popupContent.addView(divider);
                // The second entry, with the address icon and contacts label, opens
                // AddFriendByPhoneActivity.
                LinearLayout pop_addr = (LinearLayout) getLayoutInflater().inflate(R.layout.list_item_with_icon_and_text, null);
                ImageView icon_addr = pop_addr.findViewById(R.id.iv_icon);
                icon_addr.setImageResource(R.drawable.icon_adress);
                TextView text_addr = pop_addr.findViewById(R.id.text_news_detail);
                text_addr.setText(R.string.add_friends_wayscontacts);
                pop_addr.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (popupWindow != null)
                            popupWindow.dismiss();
                        startActivity(new Intent(getActivity(), AddFriendByPhoneActivity.class));
                    }
                });
                popupContent.addView(pop_addr);
            }
            // The popup is sized 130 by 90 dp regardless of its content.
            popupWindow = new PopupWindow(popupContent);

            popupWindow.setWidth(AppUtils.dpToPx(getActivity(), 130));
            popupWindow.setHeight(AppUtils.dpToPx(getActivity(), 90));
        }
        // Focusable and outside-touchable, with a background drawable set, so a tap outside the
        // popup or the back key dismisses it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());


        //调节透明度
        setWindowAlpha(0.5f);
        // The activity window is dimmed to half opacity before showing, and the dismiss listener
        // restores full opacity however the popup closes.
        popupWindow.showAsDropDown(v,0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    private  void setWindowAlpha(Float alpha){
        // Changes the alpha of the whole activity window, and adds FLAG_DIM_BEHIND on each call.
        WindowManager.LayoutParams lp=getActivity().getWindow().getAttributes();
        lp.alpha=alpha;
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getActivity().getWindow().setAttributes(lp);
    }

    private void initViews(View rootView, final LayoutInflater inflater) {
        //添加好友
        rootView.findViewById(R.id.iv_add_friend).setOnClickListener(this);
        swipeRefreshLayout = rootView.findViewById(R.id.srl_friend_swipe_view);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFriends(); // 重载好友列表
            }
        });
        // utils
        sortLetterParser = SortLetterParser.getInstance();
        sortLetterHelper = new SortLetterHelper();
        sideBar = rootView.findViewById(R.id.sb_friend_sidebar);
        TextView dialogTextView = rootView.findViewById(R.id.tv_friend_dialog);
        sideBar.setTextView(dialogTextView);
        // A touched letter scrolls to the first friend under it; -1 means no friend starts with
        // that letter, so nothing scrolls. Any exception, for example from an empty letter string,
        // is swallowed.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                try {
                    int position = adapter.getPositionForSection(s.toUpperCase().charAt(0));
                    if (position != -1) {
                        FriendsFragment.this.recyclerView.getLayoutManager().smoothScrollToPosition(FriendsFragment.this.recyclerView, null, position);
                    }
                } catch (Exception ex) {
                }
            }
        });
        loadingLayout = rootView.findViewById(R.id.layout_loading); // loading 条
        searchLayout = rootView.findViewById(R.id.layout_search); // 搜索按钮 layout
        recyclerView = rootView.findViewById(R.id.rv_friend_rv_view); // 通讯录用 recyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Headers show each row's sort letters, and rows are grouped by getSectionForPosition, the
        // char code of the first sort letter (65 for "A"). A fresh header view is inflated on each
        // getHeaderView call.
        FriendsPinnedSectionDecoration decor = new FriendsPinnedSectionDecoration(getActivity(), new FriendsPinnedSectionDecoration.DecorationCallback() {
            @Override
            public String getHeaderText(int pos) {
                return adapter.getFriends().get(pos).getSortLetters();
            }

            @Override
            public int getGroupId(int position) {
                return adapter.getSectionForPosition(position);
            }

            @Override
            public void onHeaderDisplayed(View view) {
            }

            @Override
            public View getHeaderView(int position) {
                return inflater.inflate(R.layout.item_friend_recycler_header, null);
            }
        });
        recyclerView.addItemDecoration(decor);
        adapter = new FriendRecyclerAdapter(getActivity());
        // Single mode lets only one row stay swiped open at a time.
        adapter.setMode(Attributes.Mode.Single); //单个打开
        recyclerView.setAdapter(adapter);

        adapter.setItemListener(new FriendRecyclerAdapter.FriendItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A click on the row surface opens the friend's detail. Only the swiped-out
                // action area, or a view with the delete id, triggers deletion.
                switch (view.getId()) {
                    case R.id.bottom_wrapper:
                    case R.id.ll_friend_delete:
                        // 删除好友
                        deleteFriend(adapter.getFriends().get(position), position);
                        break;
                    default:
                        Intent intent = new Intent(getActivity(), UserDetailActivity.class);
                        intent.putExtra("userinfo", adapter.getFriends().get(position));
                        intent.putExtra("action", "isFriend");
                        startActivity(intent);
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }

            @Override
            public void onItemSwipe(int position) {
            }

        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
        // The first load starts as soon as the views are built, on the first onCreateView.
        loadFriends();
    }

    /**
     * These are the fragment-level listener methods from BaseFragment. The requests here pass
     * their own anonymous listeners, so these two methods do not receive those results.
     */
    @Override
    public void onError(ApiException e) {
        if (!e.getDisplayMessage().contains("not attached to Activity")) {
            ToastUtils.show(e.getDisplayMessage());
        }
    }

    @Override
    public void onResponse(String result, String method) {
    }



}
