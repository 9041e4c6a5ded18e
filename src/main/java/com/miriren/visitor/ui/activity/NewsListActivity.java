/*
 * The news screen keeps three pieces of state that both the scroll listener and the request
 * callbacks use: page, loading and hasMore. onDataLoaded resets page to 1 and asks loadNews to
 * replace the list. The scroll listener asks it to append the next page. Each request goes through
 * CodeService with a ResultHandler. onSuccess fills the adapter and moves page forward. finishLoad
 * runs at the end of every request, whether it succeeds or fails, and clears loading, stops the
 * spinner and shows or hides the empty view.
 */
package com.miriren.visitor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.miriren.visitor.R;
import com.miriren.visitor.api.CodeService;
import com.miriren.visitor.db.entity.NewsInfo;
import com.miriren.visitor.ui.adapter.NewsRecyclerAdapter;
import com.miriren.visitor.ui.fragment.ResultHandler;
import com.miriren.visitor.ui.recyclerViewSupport.RecyclerViewItemTouchListener;
import com.miriren.visitor.ui.recyclerViewSupport.SimpleDividerItemDecoration;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.views.mySwipeRefreshLayout.SwipeRefreshLayout;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;

import java.util.ArrayList;

import rx.Subscription;

/**
 * 信息动态列表：分页加载（每页 10 条，页码从 1 开始），下拉刷新，点击打开详情网页
 */
public class NewsListActivity extends BaseActivity {

    RecyclerView recyclerView;
    NewsRecyclerAdapter newsAdapter;
    SwipeRefreshLayout refreshLayout;
    View emptyView;
    /**
     * Only one request is active at a time: loadNews cancels this one before it starts the next.
     */
    Subscription subscription;
    /**
     * 下一次请求的页码；收到整页时前进
     */
    int page = 1;
    /**
     * While this is true, scrolling cannot start another page request. finishLoad clears it.
     */
    boolean loading = false;
    /**
     * This becomes false after a short page and stays false until a refresh returns a full page
     * again.
     */
    boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_news_list);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.news_list_back).setOnClickListener(this);
        emptyView = findViewById(R.id.news_list_empty);
        refreshLayout = findViewById(R.id.news_list_refresh);
        // A pull-to-refresh goes through the same path as the first load, so it starts again at
        // page 1 and replaces the list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onDataLoaded();
            }
        });

        recyclerView = findViewById(R.id.news_list_recycler);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, AppUtils.dpToPx(this, 1)));
        newsAdapter = new NewsRecyclerAdapter(this);
        recyclerView.setAdapter(newsAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerViewItemTouchListener(recyclerView, new RecyclerViewItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position is an index into the adapter's list, so the rows must match getNews
                // one to one.
                NewsInfo news = newsAdapter.getNews().get(position);
                Intent intent = new Intent(NewsListActivity.this, DetailWebViewActivity.class);
                intent.putExtra("openurl", news.getNewsUrl());
                intent.putExtra("title", news.getNewsName());
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // 滑到倒数第二条时加载下一页
                if (!loading && hasMore && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 2) {
                    // For example, with 10 rows loaded, scrolling until row index 8 is the last
                    // visible one requests the current page (2 after a full first page) and
                    // appends it.
                    loadNews(page, 10, false);
                }
            }
        });

        onDataLoaded();
    }

    @Override
    public void onDataLoaded() {
        // page is reset before the request, so the page that follows a refresh is always 2 when
        // the first page comes back full.
        page = 1;
        loadNews(page, 10, true);
    }

    /**
     * refresh 为 true 时替换列表，否则追加
     */
    private void loadNews(int pageNum, final int pageSize, final boolean refresh) {
        // The layout is shown only when the swipe spinner is not already running, which is the
        // case on the first load but not on a pull-down.
        if (refresh && !refreshLayout.isRefreshing()) {
            showLayout();
        }
        loading = true;
        // Cancelling stops a slower, older answer from reaching the list after a newer one, for
        // example a page append landing after a refresh has replaced the list.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        subscription = new CodeService(new ResultHandler<ArrayList<NewsInfo>>() {
            @Override
            public void onSuccess(ArrayList<NewsInfo> news) {
                // A null answer counts as an empty page: on a refresh it empties the list, and in
                // every case it sets hasMore to false.
                if (news == null) {
                    news = new ArrayList<>();
                }
                if (refresh) {
                    newsAdapter.setNews(news);
                } else {
                    newsAdapter.addNews(news);
                }
                newsAdapter.notifyDataSetChanged();
                // A page is full only when it has exactly pageSize items. With 10 items page goes
                // from 1 to 2. With 7 items, hasMore becomes false and page stays where it is.
                hasMore = news.size() == pageSize;
                if (hasMore) {
                    page += 1;
                }
            }

            @Override
            public void onResponse(String result, String method) {
                // 成功时先经 onSuccess 更新列表；失败时 super 已提示
                super.onResponse(result, method);
                // On a refused answer, super.onResponse already ran onError, which called
                // finishLoad. It runs again here, so its steps must be safe to repeat.
                finishLoad();
            }

            @Override
            public void onError(ApiException e) {
                super.onError(e);
                finishLoad();
            }
        }, this).getNewsList(pageNum, pageSize);
    }

    private void finishLoad() {
        loading = false;
        delayRun(0);
        refreshLayout.setRefreshing(false);
        // This is checked after every request, so the empty view also shows when a refresh returns
        // no items.
        emptyView.setVisibility(newsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.news_list_back) {
            finish();
        }
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    /**
     * These are left empty because this screen's news request reports through the ResultHandler
     * given to CodeService.
     */
    @Override
    public void onResponse(String result, String method) {

    }

    @Override
    public void onError(ApiException e) {

    }
}
