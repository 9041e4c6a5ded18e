package com.miriren.visitor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.util.Attributes;
import com.miriren.visitor.R;
import com.miriren.visitor.api.FriendApi;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.adapter.FriendRecyclerAdapter;
import com.miriren.visitor.ui.recyclerViewSupport.SimpleDividerItemDecoration;
import com.miriren.visitor.utils.AppUtils2;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.wzgiceman.rxretrofitlibrary.a.b.ApiException;
import com.wzgiceman.rxretrofitlibrary.a.d.b_2;

import java.util.ArrayList;

import rx.Subscription;

// 通过实名搜索好友
public class AddFriendByRealNameActivity extends BaseActivity {

    EditText searchInput; // 搜索输入框
    // Loading视图
    private RelativeLayout loadingLayout;
    // 空界面
    RelativeLayout emptyLayout;
    // 列表
    private RecyclerView recyclerView;
    FriendRecyclerAdapter adapter;

    /**
     * Holds the current real-name search so that a new search can cancel the pending one.
     */
    Subscription subscription; // 订阅事件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_add_friend_by_real_name);
        initViews();
    }

    @Override
    protected void handleMessage(Message message) {

    }

    @Override
    public void onError(com.wzgiceman.rxretrofitlibrary.a.b.ApiException e) {

    }

    /**
     * Retrying ends this screen; it does not search again.
     */
    @Override
    public void onRetry() {
        // 关闭界面
        finish();
    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onResponse(String result, String method) {

    }

    private void initViews() {
        findViewById(R.id.ivBack).setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.etSearch);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        emptyLayout = (RelativeLayout) findViewById(R.id.rlEmpty);
        recyclerView = (RecyclerView) findViewById(R.id.rvFriends);
        // 设置RecyclerView管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // 给RecyclerView添加Divider样式
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, AppUtils2.dpToPx(this, 1.0F)));
        adapter = new FriendRecyclerAdapter(this);
        // Single mode plus disabled swipe means rows never open swipe actions here.
        adapter.setMode(Attributes.Mode.Single);
        adapter.setSwipeEnabled(false);
        recyclerView.setAdapter(adapter);
        adapter.setItemListener(new RealNameFriendItemClickListener(this));
        recyclerView.addOnScrollListener(new RealNameFriendScrollListener(this));
        // 绑定软键盘事件
        searchInput.setOnEditorActionListener(new RealNameEditorActionListener(this));
    }

    @Override
    public void onClick(View v) {
        // Taps flagged by AppUtils2.isFastClick() are ignored, so repeated taps on back do not act
        // twice.
        if (AppUtils2.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.ivBack) {
            // 关闭本页
            finish();
        }
    }

    /**
     * The name is sent exactly as typed, including surrounding spaces or an empty value.
     */
    public void search() {
        showLayout();

        // The old search is cancelled before starting a new one, so results from a stale query
        // cannot overwrite those of the latest query.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        subscription = new FriendApi(new RealNameSearchCallback(this), this)
                .searchByRealName(searchInput.getText().toString());
    }

    /**
     * 点击搜索结果：打开用户详情，可在其中添加好友
     */
    static class RealNameFriendItemClickListener implements FriendRecyclerAdapter.FriendItemListener {
        private final AddFriendByRealNameActivity activity;

        RealNameFriendItemClickListener(AddFriendByRealNameActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemSwipe(int position) {
            // 本页不能滑动
        }

        @Override
        public void onItemClick(View view, int position) {
            if (position < 0 || position >= activity.adapter.getItemCount()) {
                return;
            }
            Intent intent = new Intent(activity, UserDetailActivity.class);
            intent.putExtra("userinfo", activity.adapter.getFriends().get(position));
            intent.putExtra("action", "notFriend");
            activity.startActivity(intent);
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    }

    /**
     * 拖动列表时收起软键盘
     */
    static class RealNameFriendScrollListener extends RecyclerView.OnScrollListener {
        private final AddFriendByRealNameActivity activity;

        RealNameFriendScrollListener(AddFriendByRealNameActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                AppUtils2.hideKeyboard(activity);
            }
        }
    }

    /**
     * 软键盘的搜索键（或回车）：收起键盘并搜索
     */
    static class RealNameEditorActionListener implements TextView.OnEditorActionListener {
        private final AddFriendByRealNameActivity activity;

        RealNameEditorActionListener(AddFriendByRealNameActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                AppUtils2.hideKeyboard(activity);
                activity.search();
                return true;
            }
            return false;
        }
    }

    /**
     * 搜索结果：列出找到的用户，没有时显示空界面
     */
    static class RealNameSearchCallback implements b_2 {
        private final AddFriendByRealNameActivity activity;

        RealNameSearchCallback(AddFriendByRealNameActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            activity.delayRun(0);
            activity.loadingLayout.setVisibility(View.GONE);
            JsonResult<ArrayList<UserInfo>> res = JsonUtils.parseList(result, UserInfo.class);
            if ("success".equals(res.verify.sign)) {
                activity.adapter.setFriends(res.data == null ? new ArrayList<UserInfo>() : res.data);
                activity.adapter.notifyDataSetChanged();
                activity.emptyLayout.setVisibility(activity.adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            } else {
                ToastUtils.show(res.verify.desc);
                if ("tokenFail".equals(res.verify.sign) || "userFail".equals(res.verify.sign)) {
                    AppUtils2.logout(activity);
                }
            }
        }

        @Override
        public void onError(ApiException e) {
            activity.delayRun(0);
            activity.loadingLayout.setVisibility(View.GONE);
            ToastUtils.show(e.getDisplayMessage());
        }
    }
}
