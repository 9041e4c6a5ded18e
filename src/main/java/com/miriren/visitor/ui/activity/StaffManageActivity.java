package com.miriren.visitor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.swipe.util.Attributes;
import com.miriren.visitor.R;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.adapter.StaffRecyclerAdapter;
import com.miriren.visitor.ui.recyclerViewSupport.SimpleDividerItemDecoration;
import com.miriren.visitor.utils.AppUtils2;
import com.miriren.visitor.views.myRecyclcerView.wrapper.HeaderAndFooterWrapper;
import com.miriren.visitor.views.mySwipeRefreshLayout.SwipeRefreshLayout;

import rx.Subscription;

public class StaffManageActivity extends BaseActivity {
    RecyclerView recyclerView;

    StaffRecyclerAdapter staffAdapter;
    HeaderAndFooterWrapper headerWrapper;
    View headerView;
    LinearLayout emptyView;
    RelativeLayout loadingLayout;
    SwipeRefreshLayout refreshLayout;

    /**
     * Pages are 1-based. Every load asks for 10 users per page.
     */
    int pageIndex = 1;
    boolean isBusy = false;
    boolean isRefreshing = false;
    boolean hasLoaded = false;

    Subscription listSubscription;
    Subscription removeSubscription;

    @Override
    public void onClick(View v) {
        if (AppUtils2.isFastClick()) return;
        if (v.getId() == R.id.back_button) {
            finish();
        } else if (v.getId() == R.id.add_button) {
            Intent intent = new Intent(this, AddStaffActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_staff_manage);
        initView();
    }

    @Override
    public void onDataLoaded() {
        // A data reload always starts again from the first page.
        pageIndex = 1;
        loadUsers(pageIndex, 10, true);
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    //接口返回数据
    @Override
    public void onRequestSuccess(String data, String action) {

    }

    @Override
    public void onRequestFailed(com.wzgiceman.rxretrofitlibrary.a.b.ApiException ex) {

    }

    private void initView() {
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.add_button).setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiprefresh);
        refreshLayout.setOnRefreshListener(new StaffRefreshListener(this));
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        StaffLayoutManager layoutManager = new StaffLayoutManager(this, this, 1, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, AppUtils2.dp2px(this, 1.0F)));

        staffAdapter = new StaffRecyclerAdapter(this);
        // Single mode lets only one list item be swiped open at a time.
        staffAdapter.setMode(Attributes.Mode.Single);
        recyclerView.setAdapter(staffAdapter);

        // This swaps the RecyclerView adapter for a header wrapper around staffAdapter, so it must
        // run after staffAdapter exists.
        addHeaderView(getLayoutInflater());

        staffAdapter.setListener(new StaffItemListener(this));
        recyclerView.addOnScrollListener(new StaffScrollListener(this));

        pageIndex = 1;
        loadUsers(pageIndex, 10, true);
    }

    private void addHeaderView(LayoutInflater inflater) {
        headerWrapper = new HeaderAndFooterWrapper<>(staffAdapter);
        headerView = inflater.inflate(R.layout.empty_staff, recyclerView,
                false);
        emptyView = (LinearLayout) headerView.findViewById(R.id.empty_layout);
        // The empty-list view sits in the header and starts hidden.
        emptyView.setVisibility(View.GONE);
        headerWrapper.addHeaderView(headerView);
        recyclerView.setAdapter(headerWrapper);
        headerWrapper.notifyDataSetChanged();
    }

    public void stopRefresh() {
        refreshLayout.setRefreshing(false);
        // Stops the pull spinner now and runs the follow-up 300 ms later.
        refreshLayout.postDelayed(new StaffStopRefreshRunnable(this), 300);
    }

    public void loadUsers(int pagerIndex, int pageSize, boolean refresh) {
        refreshLayout.setControlled(false);
        isRefreshing = refresh;
        // The full loading layout appears only for refreshes that were not started by a pull, so
        // the pull spinner and the overlay never show together.
        if (isRefreshing && !refreshLayout.isPullRefreshing()) {
            showLayout();
        }

        hasLoaded = true;
        if (refresh) {
            // Only refreshes run the empty-view check, 100 ms after the request starts.
            emptyView.postDelayed(new StaffEmptyViewRunnable(this), 100);
        }
        //开始请求
        if (listSubscription != null && !listSubscription.isUnsubscribed()) {
            listSubscription.unsubscribe();
        }
        listSubscription = new UserService(new StaffListListener(this), StaffManageActivity.this).getUserList(pagerIndex, pageSize);
    }

    public void removeStaff(UserInfo user, final int position) {
        showLoading();
        // Only one removal runs at a time. The list position goes to the listener along with the
        // request.
        if (removeSubscription != null && !removeSubscription.isUnsubscribed()) {
            removeSubscription.unsubscribe();
        }
        removeSubscription = new UserService(new StaffRemoveListener(this, position), StaffManageActivity.this).removeStaff(user.getId());
    }
}
