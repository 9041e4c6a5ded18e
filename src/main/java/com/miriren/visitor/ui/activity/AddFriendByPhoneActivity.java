package com.miriren.visitor.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.daimajia.swipe.util.Attributes;
import com.miriren.visitor.R;
import com.miriren.visitor.api.FriendApi;
import com.miriren.visitor.ui.adapter.FriendRecyclerAdapter;
import com.miriren.visitor.ui.recyclerViewSupport.SimpleDividerItemDecoration;
import com.miriren.visitor.utils.AppUtils2;

import rx.Subscription;

// 通过手机号码添加好友
public class AddFriendByPhoneActivity extends BaseActivity {

    // 搜索输入框
    EditText searchInput;
    // Loading视图
    private RelativeLayout loadingLayout;
    // 空界面
    RelativeLayout emptyLayout;
    // 列表
    private RecyclerView recyclerView;
    FriendRecyclerAdapter adapter;

    /**
     * Holds the current phone search so that starting a new one can cancel the one still running.
     */
    Subscription subscription; // 订阅事件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_add_friend_by_phone);
        initViews();
    }

    @Override
    protected void handleMessage(Message message) {

    }

    @Override
    public void onApiError(com.wzgiceman.rxretrofitlibrary.a.b.ApiException e) {

    }

    /**
     * Retrying closes the screen; it does not repeat the search.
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
    public void onFailure(String code, String message) {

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
        // Single mode with swipe disabled keeps the list rows from opening swipe actions.
        adapter.setMode(Attributes.Mode.Single);
        adapter.setSwipeEnabled(false);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new PhoneFriendItemClickListener(this));
        recyclerView.addOnScrollListener(new PhoneFriendScrollListener(this));
        // 绑定软键盘事件
        searchInput.setOnEditorActionListener(new PhoneEditorActionListener(this));
    }

    @Override
    public void onClick(View v) {
        // Taps for which AppUtils2.isFastClick() returns true are dropped, so a quick double tap
        // on back is handled once.
        if (AppUtils2.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.ivBack) {
            // 关闭本页
            finish();
        }
    }

    /**
     * The input is sent as typed, without trimming; an empty field is sent as an empty string.
     */
    public void search() {
        showLayout();

        // The previous search is unsubscribed first, so a late result from an older query cannot
        // arrive after the newer one.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        subscription = new FriendApi(new PhoneSearchCallback(this), this)
                .searchByPhone(searchInput.getText().toString());
    }
}
