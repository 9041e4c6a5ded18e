/*
 * Shows a paged list of notices, ten per request, with pull-to-refresh, load-more at the bottom
 * and a full-text dialog on tap. Refresh and first load ask for page 1 and replace the list, while
 * reaching the end asks for pageIndex and appends. NoticeCallback receives each page, advances
 * pageIndex and clears requested only after a full page, and finally hides the footer, stops the
 * spinner and toggles the empty view. Scroll loads are held back while requested is true, and each
 * new request cancels the one before it.
 */
package com.miriren.visitor.ui.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.miriren.visitor.R;
import com.miriren.visitor.api.CodeService;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.NoticeInfo;
import com.miriren.visitor.ui.adapter.NoticeAdapter;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.mySwipeRefreshLayout.SwipeRefreshLayout;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.util.ArrayList;

import rx.Subscription;

public class NoticeListActivity  extends BaseActivity implements View.OnClickListener {

    ListView noticeListView;
    NoticeAdapter noticeAdapter;
    CodeService noticeService;
    LinearLayout footerLoading;
    View footerView;
    RelativeLayout emptyView;
    /**
     * Next page to ask for; it grows only after a reply of 10 or more notices.
     */
    int pageIndex = 1;
    /**
     * Set at the start of each load and cleared only by a full page, a failure sign or an error.
     */
    boolean requested = false;


    /**
     * Last value passed to loadNotices; NoticeCallback reads it when the reply arrives.
     */
    boolean refreshing = false;
    SwipeRefreshLayout refreshLayout;
    /**
     * Cancelled before each new request, so an older page's reply cannot land after a newer one.
     */
    Subscription loadSubscription;

    /**
     * 初始化视图
     */
    private void initViews() {
        findViewById(R.id.activity_page_back).setOnClickListener(this);
        refreshLayout = findViewById(R.id.activity_list_swipe_refresh);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));
        emptyView = findViewById(R.id.activity_list_empty_view);

        noticeListView = findViewById(R.id.activity_list_list);
        noticeAdapter = new NoticeAdapter(this);
        noticeListView.setAdapter(noticeAdapter);

        // The footer is added only when the list has none, and as not selectable (the false
        // argument).
        if (noticeListView.getFooterViewsCount()==0) {
            addFooterView(getLayoutInflater());
        }

        noticeListView.setOnScrollListener(new NoticeScrollListener(this));

        noticeListView.setOnItemClickListener(new NoticeItemClickListener(this));

        pageIndex = 1;
        loadNotices(pageIndex, 10, true);

    }

    @Override
    public void onDataLoaded() {
        // Reloads from page 1 as a refresh, replacing what is shown.
        pageIndex = 1;
        loadNotices(pageIndex, 10, true);
    }

    /**
     * 停止刷新
     */
    public void stopRefresh(){
        refreshLayout.setRefreshing(false);
        // Pull gestures stay off from loadNotices' setControlled(false) until the runnable turns
        // them back on.
        refreshLayout.postDelayed(new StopRefreshRunnable(this), 300);
    }

    @Override
    public void onClick(View v) {
        if(AppUtils.isFastClick()){
            return;
        }
        if(v.getId() == R.id.activity_page_back){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置布局文件资源
        setContentLayout(R.layout.activity_notice_list);
        initViews();
    }

    /**
     * 添加尾部视图
     */
    private void addFooterView(LayoutInflater layoutInflater) {
        footerView = layoutInflater.inflate(R.layout.footer, null);
        footerLoading = footerView.findViewById(R.id.footer_loading);
        footerLoading.setVisibility(View.GONE);
        noticeListView.addFooterView(footerView,null,false);
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    /**
     * Notice pages never come here, because the service is built with NoticeCallback as its
     * listener.
     */
    @Override
    public void onResponse(String json,String url)
    {

    }

    @Override
    public void onError(ApiException e)
    {
        delayRun(0);
        ToastUtils.show(e.getDisplayMessage());
    }

    /**
     * Callers pass pageSize 10, and NoticeCallback tests against the literal 10 for a next page,
     * so the two must change together.
     */
    public void loadNotices(int pageIndex, int pageSize, boolean refreshing) {

        refreshLayout.setControlled(false);
        this.refreshing = refreshing;
        // showLayout is used only for a refresh the pull gesture did not start, such as the first
        // load, because a pull already shows its spinner.
        if(this.refreshing && !refreshLayout.isRefreshing()){
            showLayout();
        }

        requested = true;

        if(refreshing){
            footerLoading.postDelayed(new DelayedLoader(this),100);
        }

        // Created on the first load and reused for every later page.
        if(noticeService == null){
            noticeService = new CodeService(new NoticeCallback(this),this);
        }

        if(loadSubscription !=null && !loadSubscription.isUnsubscribed()){
            loadSubscription.unsubscribe();
        }

        loadSubscription = noticeService.getNoticeList(pageIndex, pageSize);

    }

    /**
     * 下拉刷新：从第 1 页重新加载
     */
    static class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        private final NoticeListActivity activity;

        RefreshListener(NoticeListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRefresh() {
            activity.pageIndex = 1;
            activity.loadNotices(activity.pageIndex, 10, true);
        }
    }

    /**
     * 滑到底部时加载下一页；requested 为 true 时（请求中，或已无更多）不加载
     */
    static class NoticeScrollListener implements AbsListView.OnScrollListener {
        private final NoticeListActivity activity;

        NoticeScrollListener(NoticeListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View lastChild = view.getChildAt(view.getChildCount() - 1);
            // Loads only when the last row is in view and its bottom edge meets the list's bottom.
            // The footer counts as a row: with 10 notices, total is 11, so first visible 5 plus 6
            // visible gives 11. pageIndex here already points at the next page.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0
                    && lastChild != null && lastChild.getBottom() == view.getHeight() && !activity.requested) {
                activity.footerLoading.setVisibility(View.VISIBLE);
                activity.loadNotices(activity.pageIndex, 10, false);
            }
        }
    }

    /**
     * 点击公告：在对话框中显示标题和全文（列表中正文只显示两行）
     */
    static class NoticeItemClickListener implements AdapterView.OnItemClickListener {
        private final NoticeListActivity activity;

        NoticeItemClickListener(NoticeListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < 0 || position >= activity.noticeAdapter.getCount()) {
                return;
            }
            // The OK button has no listener, so it only closes the dialog.
            NoticeInfo notice = (NoticeInfo) activity.noticeAdapter.getItem(position);
            new AlertDialog.Builder(activity)
                    .setTitle(notice.getNoticeTitle())
                    .setMessage(notice.getContent())
                    .setPositiveButton("确定", null)
                    .show();
        }
    }

    /**
     * 刷新结束 300ms 后重新允许下拉刷新
     */
    static class StopRefreshRunnable implements Runnable {
        private final NoticeListActivity activity;

        StopRefreshRunnable(NoticeListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.refreshLayout.setControlled(true);
        }
    }

    /**
     * 刷新时隐藏加载更多的尾部视图
     */
    static class DelayedLoader implements Runnable {
        private final NoticeListActivity activity;

        DelayedLoader(NoticeListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.footerLoading.setVisibility(View.GONE);
        }
    }

    /**
     * 公告分页结果：刷新时替换、否则追加。满 10 条才有下一页，requested 才放开；
     * 最后一页后 requested 保持 true，滑到底部不再请求
     */
    static class NoticeCallback implements HttpOnNextListener {
        private final NoticeListActivity activity;

        NoticeCallback(NoticeListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            activity.delayRun(0);
            JsonResult<ArrayList<NoticeInfo>> res = JsonUtils.parseList(result, NoticeInfo.class);
            if ("success".equals(res.verify.sign)) {
                // A null data list counts as an empty page, so a refresh with no data clears the
                // list and shows the empty view.
                ArrayList<NoticeInfo> notices = res.data == null ? new ArrayList<NoticeInfo>() : res.data;
                if (activity.refreshing) {
                    activity.noticeAdapter.setData(notices);
                } else {
                    activity.noticeAdapter.addData(notices);
                }
                activity.noticeAdapter.notifyDataSetChanged();
                // Example: page 1 returns 10, so pageIndex becomes 2 and scrolling may load again.
                // Page 2 returns 7, so pageIndex stays 2 and requested stays true until the next
                // refresh.
                if (notices.size() >= 10) {
                    activity.pageIndex++;
                    activity.requested = false;
                }
            } else {
                // Clearing requested on a failure lets scrolling retry the same page.
                activity.requested = false;
                AppUtils.handleFailure(activity, res);
            }
            onLoadEnd();
        }

        @Override
        public void onError(ApiException e) {
            activity.delayRun(0);
            activity.requested = false;
            ToastUtils.show(e.getDisplayMessage());
            onLoadEnd();
        }

        private void onLoadEnd() {
            activity.footerLoading.setVisibility(View.GONE);
            activity.stopRefresh();
            // The empty view follows the adapter's own count, which excludes the footer, after
            // every load, whether it succeeded or failed.
            activity.emptyView.setVisibility(activity.noticeAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
