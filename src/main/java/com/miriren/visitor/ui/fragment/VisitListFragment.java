/*
 * Shows one paged list of visit records. Its kind (all, interviewed or company) comes from the
 * "type" argument read in onCreate. loadPage chooses the matching RecordRequest call and cancels
 * any unfinished one. onResponse then replaces the rows on a refresh or appends them otherwise.
 * The fields page, isRefresh and loadingMore together hold the paging state. Loads start from
 * pull-to-refresh, scrolling to the bottom, becoming visible, or the parent's onFragmentLoad.
 * Small static Runnables, posted with delays, then update the footer, the loading overlay and the
 * refresh control.
 */
package com.miriren.visitor.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConstants;
import com.miriren.visitor.api.RecordRequest;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.PageInfo;
import com.miriren.visitor.db.entity.VisitInfo;
import com.miriren.visitor.ui.activity.ApplyDetailActivity;
import com.miriren.visitor.ui.adapter.InterviewRecordAdapter;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.mySwipeRefreshLayout.SwipeRefreshLayout;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;

import rx.Subscription;

import java.util.ArrayList;

public class VisitListFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Footer row holding footerProgress; it is added to the list once.
     */
    View footerView;
    private View rootView;
    ListView listView;
    LinearLayout footerProgress;
    InterviewRecordAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    RelativeLayout loadingView;
    RelativeLayout emptyView;
    /**
     * Set only after a successful response; setUserVisibleHint compares it with the current time
     * to spot stale data.
     */
    long lastLoadTime;
    /**
     * Set only by initViews, the first time the view is built while the fragment is visible.
     */
    boolean hasLoaded = false;
    /**
     * visible mirrors the last user-visible hint. needRefresh records a reload asked for before
     * the list existed.
     */
    boolean visible = false,needRefresh = false;
    /**
     * 1-based number of the next page to request. It goes up only after a successful page that
     * leaves more rows to fetch.
     */
    int page = 1;
    /**
     * Mode of the latest request, read by onResponse to choose between replacing and appending
     * rows.
     */
    boolean isRefresh = false;
    /**
     * While true, scroll-triggered loads are blocked. It is cleared on error, on a failed
     * response, or after a page that leaves more rows.
     */
    boolean loadingMore = false;

    RecordRequest requester;
    /**
     * Latest request, cancelled by loadPage before it starts a new one.
     */
    Subscription subscription;
    int type;
    public static VisitListFragment newInstance(){
        return new VisitListFragment();
    }

    @Override
    public void onFragmentInit() {

    }

    /**
     * The adapter exists only after initViews, so without a view the reload is postponed through
     * needRefresh, which setUserVisibleHint uses up.
     */
    @Override
    public void onFragmentLoad() {
        if (adapter != null && getActivity() !=null){
            page = 1;
            loadPage(page,10,true);
        }else {
            needRefresh = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments to be set before onCreate, as VisitFragment does; a Bundle without the
        // key falls back to TYPE_ALL.
        type = getArguments().getInt("type",AppConstants.TYPE_ALL);
        requester = new RecordRequest(this, (RxAppCompatActivity) getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so the cached view is detached before it is returned
        // again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            onContentReady();
        } else {
            rootView = inflater.inflate(R.layout.fragment_visitlist, container, false);
            initViews(rootView,inflater);
            onContentReady();
        }
        return rootView;
    }

    /**
     * Once the list exists and the page becomes visible, page 1 is reloaded when the list is
     * empty, when needRefresh is set, or when the last successful load was more than 60000 ms ago.
     * For example, a load at time t followed by visibility at t+61000 reloads, but visibility at
     * t+59000 does not.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;
        if (isVisibleToUser && adapter != null){
            if (adapter.getCount() == 0){
                page = 1;
                loadPage(page,10,true);
            }else
            if (needRefresh){
                needRefresh = false;
                page = 1;
                loadPage(page,10,true);
            }else {
                if (AppUtils.getCurrentTime() - lastLoadTime > 60000L){
                    page = 1;
                    loadPage(page,10,true);
                }
            }
        }
    }

    /**
     * The footer is added after setAdapter, and the click and scroll listeners rely on it being
     * the only extra row.
     */
    private void initViews(View rootView,  LayoutInflater layoutInflater) {
        loadingView = rootView.findViewById(R.id.loadingRl);
        refreshLayout = rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));

        emptyView = rootView.findViewById(R.id.emptyRl);

        listView = rootView.findViewById(R.id.listView);
        adapter = new InterviewRecordAdapter(getActivity(),type);
        listView.setAdapter(adapter);
        if (listView.getFooterViewsCount() == 0) {
            addFooter(getLayoutInflater());
        }

        listView.setOnItemClickListener(new ItemClickListener(this));
        listView.setOnScrollListener(new ScrollListener(this));

        // Covers the case where the visible hint came before the view existed, since
        // setUserVisibleHint skips loading while the adapter is null.
        if (!hasLoaded && visible){
            hasLoaded = true;
            if (adapter != null && adapter.getCount() == 0) {
                page = 1;
                loadPage(page,10,true);
            }
        }
    }

    public void onContentReady() {
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The three branches are the same except for the endpoint name and the task classes. Each name
     * must match the method string that RecordRequest reports.
     */
    @Override
    public void onResponse(String json, String methodName) {
        if ("visitorRecord/visitMyPeople/{pageNum}/{pageSize}".equals(methodName)){
            hideLoadingDelayed();
            JsonResult result = JsonUtils.parsePageResult(json, VisitInfo.class);
            if (result.verify.sign.equals("success")) {// 返回成功
                if(isRefresh){
                    adapter.setData((ArrayList<VisitInfo>) ((PageInfo) result.data).getRows());
                }else {
                    adapter.addData((ArrayList<VisitInfo>)((PageInfo) result.data).getRows());
                }
                adapter.notifyDataSetChanged();
                // More pages remain while the row count is below the total. With a total of 25:
                // after pages 1 and 2 the count is 20, so page becomes 3 and loadingMore clears
                // after 300 ms. After page 3 the count is 25, so loadingMore stays true and
                // scrolling stops loading.
                if (adapter.getCount() < ((PageInfo)result.data).getTotal()){
                    page++;
                    footerProgress.postDelayed(new LoadNextVisitMyPeopleTask(this), 300);

                }else {
                    footerProgress.postDelayed(new MarkVisitMyPeopleEndTask(this), 300);
                }
                lastLoadTime = AppUtils.getCurrentTime();
            } else {// 返回错误
                ToastUtils.show(result.verify.desc);
                // A failed refresh empties the list and resets page. A failed load-more keeps the
                // rows, and since page was not increased, the next scroll asks for the same page
                // again.
                if (isRefresh){
                    adapter.setData(new ArrayList<VisitInfo>());
                    adapter.notifyDataSetChanged();
                    page = 1;
                }
                // Lets the user retry by scrolling.
                loadingMore = false;
                if (result.verify.sign.equals("tokenFail") || result.verify.sign.equals("userFail")) {
                    AppUtils.logout(getActivity());
                }
            }
            // Re-enables the refresh control and shows the empty view exactly when the adapter has
            // no rows.
            stopRefresh();
            if (adapter.getCount() == 0){
                emptyView.setVisibility(View.VISIBLE);
            }else {
                emptyView.setVisibility(View.GONE);
            }
        }else if ("visitorRecord/peopleIInterviewed/{pageNum}/{pageSize}".equals(methodName)){
            hideLoadingDelayed();
            JsonResult result = JsonUtils.parsePageResult(json, VisitInfo.class);
            if (result.verify.sign.equals("success")) {// 返回成功
                if(isRefresh){
                    adapter.setData((ArrayList<VisitInfo>) ((PageInfo) result.data).getRows());
                }else {
                    adapter.addData((ArrayList<VisitInfo>)((PageInfo) result.data).getRows());
                }
                adapter.notifyDataSetChanged();
                if (adapter.getCount() < ((PageInfo)result.data).getTotal()){
                    page++;
                    footerProgress.postDelayed(new LoadNextInterviewedTask(this), 300);

                }else {
                    footerProgress.postDelayed(new MarkInterviewedEndTask(this), 300);
                }
                lastLoadTime = AppUtils.getCurrentTime();
            } else {// 返回错误
                ToastUtils.show(result.verify.desc);
                if (isRefresh){
                    adapter.setData(new ArrayList<VisitInfo>());
                    adapter.notifyDataSetChanged();
                    page = 1;
                }
                loadingMore = false;
                if (result.verify.sign.equals("tokenFail") || result.verify.sign.equals("userFail")) {
                    AppUtils.logout(getActivity());
                }
            }
            stopRefresh();
            if (adapter.getCount() == 0){
                emptyView.setVisibility(View.VISIBLE);
            }else {
                emptyView.setVisibility(View.GONE);
            }
        }else if ("visitorRecord/visitMyCompany/{pageNum}/{pageSize}".equals(methodName)){
            hideLoadingDelayed();
            JsonResult result = JsonUtils.parsePageResult(json, VisitInfo.class);
            if (result.verify.sign.equals("success")) {// 返回成功
                if(isRefresh){
                    adapter.setData((ArrayList<VisitInfo>) ((PageInfo) result.data).getRows());
                }else {
                    adapter.addData((ArrayList<VisitInfo>)((PageInfo) result.data).getRows());
                }
                adapter.notifyDataSetChanged();
                if (adapter.getCount() < ((PageInfo)result.data).getTotal()){
                    page++;
                    footerProgress.postDelayed(new LoadNextCompanyTask(this), 300);

                }else {
                    footerProgress.postDelayed(new MarkCompanyEndTask(this), 300);
                }
                lastLoadTime = AppUtils.getCurrentTime();
            } else {// 返回错误
                ToastUtils.show(result.verify.desc);
                if (isRefresh){
                    adapter.setData(new ArrayList<VisitInfo>());
                    adapter.notifyDataSetChanged();
                    page = 1;
                }
                loadingMore = false;
                if (result.verify.sign.equals("tokenFail") || result.verify.sign.equals("userFail")) {
                    AppUtils.logout(getActivity());
                }
            }
            stopRefresh();
            if (adapter.getCount() == 0){
                emptyView.setVisibility(View.VISIBLE);
            }else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike a failed response, a transport error never clears the list, even during a refresh.
     * Messages containing "not attached to Activity" are not shown as a toast.
     */
    @Override
    public void onError(ApiException e) {
        hideLoadingDelayed();
        loadingMore = false;
        if (!e.getDisplayMessage().contains("not attached to Activity"))
        ToastUtils.show(e.getDisplayMessage());
        stopRefresh();
        if (adapter.getCount() == 0){
            emptyView.setVisibility(View.VISIBLE);
        }else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The footer is added as a non-selectable row, yet ListView still counts it, so onScroll's
     * totalItemCount is one more than the adapter count.
     */
    private void addFooter(LayoutInflater inflater) {
        footerView = inflater.inflate(R.layout.footer_loading, null);
        footerProgress = footerView.findViewById(R.id.loading);
        footerProgress.setVisibility(View.GONE);
        listView.addFooterView(footerView, null, false);
    }

    /**
     * The full-screen overlay stays up 1000 ms after the response before HideLoadingTask hides it.
     */
    private void hideLoadingDelayed(){
        loadingView.postDelayed(new HideLoadingTask(this), 1000);
    }

    private void showLoading(){
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner stops at once. StopRefreshTask undoes loadPage's setControlled(false) 300 ms
     * later.
     */
    public void stopRefresh(){
        refreshLayout.setRefreshing(false);
        refreshLayout.postDelayed(new StopRefreshTask(this), 300);
    }

    /**
     * nextIndex is a 1-based page number, and every caller passes a page size of 10. The overlay
     * appears only for a refresh the user did not start by pulling, since a pull already shows the
     * swipe spinner.
     */
    public void loadPage(int nextIndex,int nextPageSize,boolean isRefresh) {
        refreshLayout.setControlled(false);
        this.isRefresh = isRefresh;
        if (this.isRefresh && !refreshLayout.isRefreshing()) {
            showLoading();
        }
        loadingMore = true;
        if (isRefresh) {
            // The footer's loading row appears 100 ms after a refresh starts.
            footerProgress.postDelayed(new ShowFooterTask(this), 100);
        }
        // 如果还未完成上一次请求，则尝试取消上一次未完成的请求
        if (subscription != null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }

        // requester is rebuilt if it is null; an unknown type sends no request.
        if (AppConstants.TYPE_ALL == type){
            if (requester == null){
                requester = new RecordRequest(this, (RxAppCompatActivity) getActivity());
            }
            subscription = requester.getAllVisits(nextIndex, nextPageSize);
        }else if (AppConstants.TYPE_INTERVIEWED == type){
            if (requester == null){
                requester = new RecordRequest(this, (RxAppCompatActivity) getActivity());
            }
            subscription = requester.getInterviewedVisits(nextIndex, nextPageSize);
        }else if (AppConstants.TYPE_COMPANY == type){
            if (requester == null){
                requester = new RecordRequest(this, (RxAppCompatActivity) getActivity());
            }
            subscription = requester.getCompanyVisits(nextIndex, nextPageSize);
        }
    }

    /**
     * 下拉刷新：从第 1 页重新加载
     */
    static class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        private final VisitListFragment fragment;

        RefreshListener(VisitListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onRefresh() {
            fragment.page = 1;
            fragment.loadPage(fragment.page, 10, true);
        }
    }

    /**
     * 点击记录：打开申请详情。"我的访问"是自己的申请（通过后可看二维码），其余是访问我或我公司的申请（待审核时可审批）
     */
    static class ItemClickListener implements AdapterView.OnItemClickListener {
        private final VisitListFragment fragment;

        ItemClickListener(VisitListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rejects the footer row, whose position equals the adapter count. No headers are
            // added, so list positions match adapter indices.
            if (position < 0 || position >= fragment.adapter.getCount()) {
                return;
            }
            Intent intent = new Intent(fragment.getActivity(), ApplyDetailActivity.class);
            intent.putExtra("visitinfo", (VisitInfo) fragment.adapter.getItem(position));
            // Interviewed-tab records open as TYPE_MY_VISIT; records from the all and company tabs
            // open as TYPE_VISIT_ME.
            intent.putExtra("type", fragment.type == AppConstants.TYPE_INTERVIEWED
                    ? AppConstants.TYPE_MY_VISIT : AppConstants.TYPE_VISIT_ME);
            fragment.startActivity(intent);
        }
    }

    /**
     * 滑到底部时加载下一页；loadingMore 为 true 时（请求中，或已无更多）不加载
     */
    static class ScrollListener implements AbsListView.OnScrollListener {
        private final VisitListFragment fragment;

        ScrollListener(VisitListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Loads only when the last row, footer included, is fully on screen and its bottom
            // sits at the list's bottom edge. For example, 10 rows plus the footer make a total of
            // 11, and first 4 plus visible 7 equals 11.
            View lastChild = view.getChildAt(view.getChildCount() - 1);
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0
                    && lastChild != null && lastChild.getBottom() == view.getHeight() && !fragment.loadingMore) {
                fragment.footerProgress.setVisibility(View.VISIBLE);
                // Asks for the page already moved forward by the last successful response, and
                // appends the result.
                fragment.loadPage(fragment.page, 10, false);
            }
        }
    }

    /**
     * 还有下一页：隐藏尾部视图，放开加载更多
     */
    static class LoadNextVisitMyPeopleTask implements Runnable {
        private final VisitListFragment fragment;

        LoadNextVisitMyPeopleTask(VisitListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.footerProgress.setVisibility(View.GONE);
            fragment.loadingMore = false;
        }
    }

    /**
     * Adds no behaviour of its own; used after an interviewed-list page.
     */
    static class LoadNextInterviewedTask extends LoadNextVisitMyPeopleTask {
        LoadNextInterviewedTask(VisitListFragment fragment) {
            super(fragment);
        }
    }

    /**
     * Adds no behaviour of its own; used after a company-list page.
     */
    static class LoadNextCompanyTask extends LoadNextVisitMyPeopleTask {
        LoadNextCompanyTask(VisitListFragment fragment) {
            super(fragment);
        }
    }

    /**
     * 已是最后一页：隐藏尾部视图，loadingMore 保持 true，不再加载更多
     */
    static class MarkVisitMyPeopleEndTask implements Runnable {
        private final VisitListFragment fragment;

        MarkVisitMyPeopleEndTask(VisitListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.footerProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Adds no behaviour of its own; used when the interviewed list is complete.
     */
    static class MarkInterviewedEndTask extends MarkVisitMyPeopleEndTask {
        MarkInterviewedEndTask(VisitListFragment fragment) {
            super(fragment);
        }
    }

    /**
     * Adds no behaviour of its own; used when the company list is complete.
     */
    static class MarkCompanyEndTask extends MarkVisitMyPeopleEndTask {
        MarkCompanyEndTask(VisitListFragment fragment) {
            super(fragment);
        }
    }

    /**
     * 隐藏全屏加载视图
     */
    static class HideLoadingTask implements Runnable {
        private final VisitListFragment fragment;

        HideLoadingTask(VisitListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新结束 300ms 后重新允许下拉刷新
     */
    static class StopRefreshTask implements Runnable {
        private final VisitListFragment fragment;

        StopRefreshTask(VisitListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.refreshLayout.setControlled(true);
        }
    }

    /**
     * 刷新时在列表底部显示加载中
     */
    static class ShowFooterTask implements Runnable {
        private final VisitListFragment fragment;

        ShowFooterTask(VisitListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.footerProgress.setVisibility(View.VISIBLE);
        }
    }
}
