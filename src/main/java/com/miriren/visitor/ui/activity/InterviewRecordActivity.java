/*
 * Lists the visit records with pull-to-refresh and load-more paging of ten rows per page.
 * loadRecords requests a page through RecordRequest, and onResponse, keyed by the method path,
 * replaces the adapter data on a refresh or appends to it on a load-more. pageNum moves on only
 * while the adapter holds fewer rows than the reported total. The loading flag blocks new
 * load-more requests while one is pending, and refreshing tells the reply which mode it belongs
 * to. After each reply or error, the empty view is shown exactly when the adapter has no rows.
 */
package com.miriren.visitor.ui.activity;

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
import com.miriren.visitor.api.AppConstants;
import com.miriren.visitor.api.RecordRequest;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.PageInfo;
import com.miriren.visitor.db.entity.VisitInfo;
import com.miriren.visitor.ui.adapter.InterviewRecordAdapter;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.mySwipeRefreshLayout.SwipeRefreshLayout;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;

import java.util.ArrayList;

import rx.Subscription;

/**
 * 访问记录
 */
public class InterviewRecordActivity extends BaseActivity {

    ListView listView;
    View footerView;
    RecordRequest recordRequest;
    /**
     * The next page to request, starting at 1; every refresh sets it back to 1.
     */
    int pageNum = 1;
    InterviewRecordAdapter adapter;
    RelativeLayout emptyView;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout loadMoreLayout;

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.srlParent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageNum = 1;
                loadRecords(pageNum, 10, true);
            }
        });
        emptyView = findViewById(R.id.layout_empty);
        listView = findViewById(R.id.lvVisitRecord);
        adapter = new InterviewRecordAdapter(this, AppConstants.DEFAULT_DATA);
        listView.setAdapter(adapter);
        // Adds the footer only once, even if initViews runs again.
        if (listView.getFooterViewsCount() == 0) {
            addFooterView(getLayoutInflater());
        }


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item clicks go to InterviewRecordItemHandle, which gets the clicked row view and
                // this activity.
                InterviewRecordItemHandle.handleItemClick(view, InterviewRecordActivity.this);
            }
        });

        // 滑到底部时加载更多
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Both checks must hold: the last item is visible and the last child's bottom is
                // level with the list's height. For example, firstVisibleItem 5 plus
                // visibleItemCount 5 equals totalItemCount 10.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0 && listView.getChildAt(listView.getChildCount() - 1) != null && listView.getChildAt(listView.getChildCount() - 1).getBottom() == view.getHeight()) {
                    // listView.getChildAt(listView.getChildCount() - 1).getBottom() == view.getHeight() 这个代表是滑到底部
                    if (!loading) {
                        // Asks for the current pageNum; onResponse moves it on only after a page
                        // succeeds.
                        loadRecords(pageNum, 10, false);
                    }
                }
            }
        });

        // The first load is a refresh, so the reply replaces the adapter's default data.
        pageNum = 1;
        loadRecords(pageNum, 10, true);
    }


    @Override
    public void onDataLoaded() {
        // Reloads from page 1, the same way a pull-to-refresh does.
        pageNum = 1;
        loadRecords(pageNum, 10, true);
    }

    private void addFooterView(LayoutInflater inflater) {
        // The load-more part starts hidden, and the footer is added as not selectable, so tapping
        // it starts no item click.
        footerView = inflater.inflate(R.layout.footer_layout, null);

        loadMoreLayout = footerView.findViewById(R.id.load_more_layout);
        loadMoreLayout.setVisibility(View.GONE);
        listView.addFooterView(footerView, null, false);
    }

    /**
     * Ends the spinner now and turns setControlled back on 300 ms later, after loadRecords turned
     * it off.
     */
    public void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setControlled(true);
            }
        }, 300);
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.list_visit_record);
        initViews();
    }

    @Override
    protected void handleMessage(Message msg) {

    }


    @Override
    public void onResponse(String result, String method) {
        if ("visitorRecord/peopleIInterviewedRecord/{pageNum}/{pageSize}".equals(method)) {
            delayRun(0);
            JsonResult jsonResult = JsonUtils.parsePageResult(result, VisitInfo.class);
            if (jsonResult.verify.sign.equals("success")) {
                // A refresh replaces the rows, while load-more appends the new page after the ones
                // already shown.
                if (refreshing) {
                    adapter.setData((ArrayList) ((PageInfo) jsonResult.data).getRows());
                } else {
                    adapter.addData((ArrayList) ((PageInfo) jsonResult.data).getRows());
                }
                adapter.notifyDataSetChanged();
                // With a total of 25: after page 1 the count is 10, so pageNum becomes 2 and
                // loading is cleared 300 ms later. After page 3 the count is 25, so pageNum stays
                // and no more pages are asked for.
                if (adapter.getCount() < ((PageInfo) jsonResult.data).getTotal()) {
                    pageNum += 1;
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMoreLayout.setVisibility(View.GONE);
                            loading = false;
                        }
                    }, 300);
                } else {
                    loadMoreLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMoreLayout.setVisibility(View.GONE);
                        }
                    }, 300);
                }

            } else {
                ToastUtils.show(jsonResult.verify.desc);
                loading = false;

                // A token or user failure signs the user out, after the desc toast has been shown.
                if (jsonResult.verify.sign.equals("tokenFail") || jsonResult.verify.sign.equals("userFail")) {
                    AppUtils.logout(this);
                }
            }
            stopRefreshing();
            if (adapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    Subscription subscription;

    // 加载访问记录
    public void loadRecords(int pageNum, int pageSize, boolean isRefresh) {
        swipeRefreshLayout.setControlled(false);
        refreshing = isRefresh;
        // The extra loading layout is shown only for a refresh that is not already showing the
        // swipe spinner, so a pull gesture does not show two indicators.
        if (refreshing && !swipeRefreshLayout.isRefreshing())
            showLayout();
        loading = true;
        if (isRefresh) {
            // A refresh hides the load-more footer after 100 ms.
            loadMoreLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadMoreLayout.setVisibility(View.GONE);
                }
            }, 100);
        }
        // Cancels a request that is still pending, so a late reply cannot add rows in the wrong
        // mode.
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
        if (recordRequest == null)
            recordRequest = new RecordRequest(this, this);
        // Asks only for records with the APPLYSUCCESS status code.
        subscription = recordRequest.requestRecords(pageNum, pageSize, AppConstants.ApplyStatus.APPLYSUCCESS.getCode());
    }

    @Override
    public void onError(ApiException e) {
        delayRun(0);
        // Clearing loading lets the next scroll to the bottom try the same page again, since
        // pageNum did not move.
        loading = false;
        ToastUtils.show(e.getDisplayMessage());
        stopRefreshing();
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Set true when a request starts. The failure paths reset it to false, and so does a page
     * after which more rows remain; after the last page it stays true, so load-more stops.
     */
    boolean loading = false;
    /**
     * Holds the mode of the latest loadRecords call, and onResponse reads it to choose between
     * replacing and appending the rows.
     */
    boolean refreshing = false;

}
