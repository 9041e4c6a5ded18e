/*
 * Paged staff list with pull-to-refresh, load-more on scroll and swipe-to-delete. loadUsers asks
 * for a page of 10. StaffListListener then replaces or appends rows depending on isRefreshing,
 * moves pageIndex forward while rows remain, and leaves isBusy true after the last page so
 * StaffScrollListener stops asking. The adapter is wrapped in a HeaderAndFooterWrapper whose one
 * header holds the empty-state view. Because of that header, positions seen by the item listener
 * are one higher than staff indices, and change notifications go to the wrapper. Each Subscription
 * field keeps at most one list request and one remove request alive.
 */
package com.miriren.visitor.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.swipe.util.Attributes;
import com.miriren.visitor.R;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.PageInfo;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.adapter.StaffRecyclerAdapter;
import com.miriren.visitor.ui.recyclerViewSupport.SimpleDividerItemDecoration;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.myRecyclcerView.wrapper.HeaderAndFooterWrapper;
import com.miriren.visitor.views.mySwipeRefreshLayout.SwipeRefreshLayout;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.util.ArrayList;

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
     * Next page to request, counting from 1. It is reset to 1 on every refresh and increased only
     * after a response shows that more rows exist.
     */
    int pageIndex = 1;
    /**
     * True while a list request is running, and also after the last page has arrived. The scroll
     * listener loads more only when it is false.
     */
    boolean isBusy = false;
    /**
     * Copied from the refresh argument of the latest loadUsers call. The list listener reads it to
     * decide between replacing and appending.
     */
    boolean isRefreshing = false;
    boolean hasLoaded = false;

    Subscription listSubscription;
    Subscription removeSubscription;

    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) return;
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
        // Treated as a refresh: it starts again from page 1 and may show the loading layout.
        pageIndex = 1;
        loadUsers(pageIndex, 10, true);
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    //接口返回数据
    @Override
    public void onResponse(String data, String action) {

    }

    @Override
    public void onError(ApiException ex) {

    }

    private void initView() {
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.add_button).setOnClickListener(this);

        refreshLayout = findViewById(R.id.swiprefresh);
        refreshLayout.setOnRefreshListener(new StaffRefreshListener(this));
        loadingLayout = findViewById(R.id.loading_layout);

        recyclerView = findViewById(R.id.recyclerView);
        StaffLayoutManager layoutManager = new StaffLayoutManager(this, this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, AppUtils.dpToPx(this, 1.0F)));

        staffAdapter = new StaffRecyclerAdapter(this);
        // Single mode lets only one row be swiped open at a time.
        staffAdapter.setMode(Attributes.Mode.Single);
        recyclerView.setAdapter(staffAdapter);

        // This replaces the plain adapter set just above with the header wrapper, so the
        // RecyclerView ends up using the wrapper.
        addHeaderView(getLayoutInflater());

        staffAdapter.setItemListener(new StaffItemListener(this));
        recyclerView.addOnScrollListener(new StaffScrollListener(this));

        pageIndex = 1;
        // The first page is requested here during onCreate, with refresh set to true.
        loadUsers(pageIndex, 10, true);
    }

    private void addHeaderView(LayoutInflater inflater) {
        // The header inflated from empty_staff takes wrapper position 0. Its empty_layout starts
        // hidden and is shown or hidden by the runnables and listeners below.
        headerWrapper = new HeaderAndFooterWrapper<>(staffAdapter);
        headerView = inflater.inflate(R.layout.empty_staff, recyclerView,
                false);
        emptyView = headerView.findViewById(R.id.empty_layout);
        emptyView.setVisibility(View.GONE);
        headerWrapper.addHeaderView(headerView);
        recyclerView.setAdapter(headerWrapper);
        headerWrapper.notifyDataSetChanged();
    }

    /**
     * The pull animation stops at once, but pulling is only enabled again 300 ms later by
     * StaffStopRefreshRunnable. loadUsers turns it off at the start of every load, so no new pull
     * can start while a request is running.
     */
    public void stopRefresh() {
        refreshLayout.setRefreshing(false);
        refreshLayout.postDelayed(new StaffStopRefreshRunnable(this), 300);
    }

    public void loadUsers(int pagerIndex, int pageSize, boolean refresh) {
        refreshLayout.setControlled(false);
        isRefreshing = refresh;
        // The separate loading layout appears only for refreshes not started by a pull gesture,
        // because a pull already shows its own indicator.
        if (isRefreshing && !refreshLayout.isPullRefreshing()) {
            showLayout();
        }

        hasLoaded = true;
        isBusy = true;
        if (refresh) {
            // On refresh, the empty view is checked 100 ms later against the adapter's current
            // count, and StaffListListener checks it again when the response arrives.
            emptyView.postDelayed(new StaffEmptyViewRunnable(this), 100);
        }
        //开始请求
        if (listSubscription != null && !listSubscription.isUnsubscribed()) {
            listSubscription.unsubscribe();
        }
        listSubscription = new UserService(new StaffListListener(this), this).getUserList(pagerIndex, pageSize);
    }

    public void removeStaff(UserInfo user, final int position) {
        showLoading();
        if (removeSubscription != null && !removeSubscription.isUnsubscribed()) {
            removeSubscription.unsubscribe();
        }
        // The staff index, not the wrapper position, goes to StaffRemoveListener, which removes
        // that index on success.
        removeSubscription = new UserService(new StaffRemoveListener(this, position), this).removeStaff(user.getId());
    }

    /**
     * 下拉刷新：从第 1 页重新加载
     */
    static class StaffRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        private final StaffManageActivity activity;

        StaffRefreshListener(StaffManageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRefresh() {
            activity.pageIndex = 1;
            activity.loadUsers(activity.pageIndex, 10, true);
        }
    }

    /**
     * 员工列表的布局：普通的线性布局
     */
    static class StaffLayoutManager extends LinearLayoutManager {

        StaffLayoutManager(StaffManageActivity activity, Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
    }

    /**
     * 左滑后点击删除区域：删除该员工。位置是外层 header 包装的位置，减去 header 才是员工列表的下标
     */
    static class StaffItemListener implements StaffRecyclerAdapter.StaffItemListener {
        private final StaffManageActivity activity;

        StaffItemListener(StaffManageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemSwipe(int position) {

        }

        @Override
        public void onItemClick(View view, int position) {
            switch (view.getId()) {
                case R.id.bottom_wrapper:
                case R.id.ll_friend_delete:
                    // The header sits at position 0, so position 1 is staff index 0. The bounds
                    // check ignores taps that map to the header or to a position outside the
                    // current list.
                    int index = position - 1;
                    if (index >= 0 && index < activity.staffAdapter.getStaff().size()) {
                        activity.removeStaff(activity.staffAdapter.getStaff().get(index), index);
                    }
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

    /**
     * 滑到倒数第二项时加载下一页；isBusy 为 true 时（请求中，或已无更多）不加载
     */
    static class StaffScrollListener extends RecyclerView.OnScrollListener {
        private final StaffManageActivity activity;

        StaffScrollListener(StaffManageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            // The layout manager's count includes the header. With 12 items (the header plus 11
            // staff), the next page loads once position 10, the second-to-last, is visible,
            // because 12 − 2 = 10 ≤ 10.
            if (!activity.isBusy && layoutManager.getItemCount() - 2 <= lastVisible) {
                activity.loadUsers(activity.pageIndex, 10, false);
            }
        }
    }

    /**
     * 刷新结束 300ms 后重新允许下拉刷新
     */
    static class StaffStopRefreshRunnable implements Runnable {
        private final StaffManageActivity activity;

        StaffStopRefreshRunnable(StaffManageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.refreshLayout.setControlled(true);
        }
    }

    /**
     * 列表为空时显示空页面
     */
    static class StaffEmptyViewRunnable implements Runnable {
        private final StaffManageActivity activity;

        StaffEmptyViewRunnable(StaffManageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.emptyView.setVisibility(activity.staffAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 员工分页结果：刷新时替换、否则追加。还有下一页时 pageIndex 前进、isBusy 放开；
     * 最后一页后 isBusy 保持 true，滑到底部不再请求
     */
    static class StaffListListener implements HttpOnNextListener {
        private final StaffManageActivity activity;

        StaffListListener(StaffManageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            activity.delayRun(0);
            JsonResult<PageInfo<UserInfo>> res = JsonUtils.parsePageResult(result, UserInfo.class);
            if ("success".equals(res.verify.sign)) {
                // A missing data object or row list is treated as an empty page. A refresh then
                // clears the list, and a load-more appends nothing.
                ArrayList<UserInfo> rows = res.data == null || res.data.getRows() == null
                        ? new ArrayList<UserInfo>() : res.data.getRows();
                if (activity.isRefreshing) {
                    activity.staffAdapter.setStaff(rows);
                } else {
                    activity.staffAdapter.addStaff(rows);
                }
                // The wrapper is notified, not staffAdapter, because the wrapper is the
                // RecyclerView's adapter.
                activity.headerWrapper.notifyDataSetChanged();
                // hasMore compares the adapter count with the server total. With a total of 25,
                // counts of 10 and 20 move pageIndex to 2 and then 3. After the third page, 25 <
                // 25 is false, so pageIndex stays at 3 and isBusy stays true.
                boolean hasMore = res.data != null && activity.staffAdapter.getItemCount() < res.data.getTotal();
                if (hasMore) {
                    activity.pageIndex++;
                }
                activity.isBusy = !hasMore;
            } else {
                // On a failed sign or an error, isBusy is released, so the next scroll retries the
                // same pageIndex.
                activity.isBusy = false;
                AppUtils.handleFailure(activity, res);
            }
            onLoadEnd();
        }

        @Override
        public void onError(ApiException e) {
            activity.delayRun(0);
            activity.isBusy = false;
            ToastUtils.show(e.getDisplayMessage());
            onLoadEnd();
        }

        private void onLoadEnd() {
            // Runs on both success and failure: it brings the empty view in line with the adapter
            // and then stops the refresh.
            activity.emptyView.setVisibility(activity.staffAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            activity.stopRefresh();
        }
    }

    /**
     * 删除员工结果：成功时从列表中移除该位置的员工
     */
    static class StaffRemoveListener implements HttpOnNextListener {
        private final StaffManageActivity activity;
        private final int position;

        StaffRemoveListener(StaffManageActivity activity, int position) {
            this.activity = activity;
            this.position = position;
        }

        @Override
        public void onResponse(String result, String method) {
            activity.hideLoading();
            JsonResult<Object> res = JsonUtils.parseResult(result, Object.class);
            if ("success".equals(res.verify.sign)) {
                ToastUtils.show(res.verify.desc);
                // The bounds check skips the removal if the list has shrunk below the stored
                // index. Open swipe rows are closed and the wrapper is refreshed so positions
                // match the new list.
                if (position < activity.staffAdapter.getStaff().size()) {
                    activity.staffAdapter.getStaff().remove(position);
                }
                activity.staffAdapter.closeAllItems();
                activity.headerWrapper.notifyDataSetChanged();
                activity.emptyView.setVisibility(activity.staffAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            } else {
                AppUtils.handleFailure(activity, res);
            }
        }

        @Override
        public void onError(ApiException e) {
            activity.hideLoading();
            ToastUtils.show(e.getDisplayMessage());
        }
    }
}
