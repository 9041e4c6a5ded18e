package com.miriren.visitor.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.miriren.visitor.R;
import com.miriren.visitor.api.CodeService;
import com.miriren.visitor.ui.adapter.NoticeAdapter;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.mySwipeRefreshLayout.SwipeRefreshLayout;
import com.wzgiceman.rxretrofitlibrary.a.b.ApiException;

import rx.Subscription;

/**
 * Notice list that loads pages of 10, numbered from 1, with pull-to-refresh and a loading footer.
 */
public class NoticeListActivity  extends BaseActivity implements View.OnClickListener {

    ListView noticeListView;
    NoticeAdapter noticeAdapter;
    CodeService noticeService;
    LinearLayout footerLoading;
    View footerView;
    RelativeLayout emptyView;
    int pageIndex = 1;
    boolean requested = false;


    boolean refreshing = false;
    SwipeRefreshLayout refreshLayout;
    Subscription loadSubscription;

    /**
     * 初始化视图
     */
    private void initViews() {
        findViewById(R.id.activity_page_back).setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_list_swipe_refresh);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));
        emptyView = (RelativeLayout) findViewById(R.id.activity_list_empty_view);

        noticeListView = (ListView) findViewById(R.id.activity_list_list);
        noticeAdapter = new NoticeAdapter(this);
        noticeListView.setAdapter(noticeAdapter);

        // The footer is added only when the list has none, so setting up again does not stack
        // footers. It is added as not selectable.
        if (noticeListView.getFooterViewsCount()==0) {
            LayoutInflater layoutInflater = this.getLayoutInflater();
            addFooterView(layoutInflater);
        }

        noticeListView.setOnScrollListener(new NoticeScrollListener(this));

        noticeListView.setOnItemClickListener(new NoticeItemClickListener(this));

        // Loading restarts from page 1 with refreshing set, which replaces the list content.
        pageIndex = 1;
        loadNotices(pageIndex, 10, true);

    }

    @Override
    public void onDataLoaded() {
        pageIndex = 1;
        loadNotices(pageIndex, 10, true);
    }

    /**
     * 停止刷新
     */
    public void stopRefresh(){
        refreshLayout.setRefreshing(false);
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
        footerLoading = (LinearLayout) footerView.findViewById(R.id.footer_loading);
        footerLoading.setVisibility(View.GONE);
        noticeListView.addFooterView(footerView,null,false);
    }

    @Override
    protected void handleMessage(Message msg) {

    }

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

    public void loadNotices(int pageIndex, int pageSize, boolean refreshing) {

        refreshLayout.setControlled(false);
        this.refreshing = refreshing;
        // The full loading layout appears only for a refresh that is not already showing the swipe
        // indicator.
        if(this.refreshing && !refreshLayout.isRefreshing()){
            showLayout();
        }

        requested = true;

        if(refreshing){
            footerLoading.postDelayed(new DelayedLoader(this),100);
        }

        // The service is created once, with NoticeCallback, so page results go there and not to
        // onResponse.
        if(noticeService == null){
            noticeService = new CodeService(new NoticeCallback(this),this);
        }

        // An unfinished page request is cancelled, so a quick refresh cannot be overwritten by an
        // older page.
        if(loadSubscription !=null && !loadSubscription.isUnsubscribed()){
            loadSubscription.unsubscribe();
        }

        loadSubscription = noticeService.getNoticeList(pageIndex, pageSize);

    }

}
