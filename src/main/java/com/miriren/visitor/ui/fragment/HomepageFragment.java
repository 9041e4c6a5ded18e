/*
 * Builds the home tab: a banner carousel, a vertical notice pager that auto-scrolls and wraps, a
 * paged news list with pull-to-refresh and scroll-to-load-more, and a row of shortcut tiles.
 * getInstance hands out one shared instance, and its view tree is inflated once and reattached on
 * later onCreateView calls. initViews wires every view and starts the first loads. loadNews,
 * loadBanners and loadNotices each send a CodeService request whose ResultHandler callback updates
 * the views. The page counter, the single news subscription and the refresh layout's controlled
 * flag are shared by the pull listener, the scroll listener and the news callbacks. The QR code,
 * visit request and interview record tiles open their screens only for users whose auth is set and
 * not expired.
 */
package com.miriren.visitor.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.miriren.visitor.MyApplication;
import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.api.AppConstants;
import com.miriren.visitor.api.CodeService;
import com.miriren.visitor.core.AppInitializer;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.qrcode.model.QrCodeHandlerModel;
import com.miriren.visitor.db.entity.BannerInfo;
import com.miriren.visitor.db.entity.NewsInfo;
import com.miriren.visitor.db.entity.NoticeInfo;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.activity.InterviewRecordActivity;
import com.miriren.visitor.ui.activity.MainActivity;
import com.miriren.visitor.ui.activity.NewsListActivity;
import com.miriren.visitor.ui.activity.NoticeListActivity;
import com.miriren.visitor.ui.activity.QrcodeActivity;
import com.miriren.visitor.ui.activity.VisitRequestActivity;
import com.miriren.visitor.ui.adapter.NewsRecyclerAdapter;
import com.miriren.visitor.ui.recyclerViewSupport.DivideInfo;
import com.miriren.visitor.ui.recyclerViewSupport.DivideInfoCallback;
import com.miriren.visitor.ui.recyclerViewSupport.HomepagePinnedSectionDecoration;
import com.miriren.visitor.ui.recyclerViewSupport.RecyclerViewItemTouchListener;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.banner.Banner;
import com.miriren.visitor.views.banner.BannerAnimation;
import com.miriren.visitor.views.banner.OnBannerListener;
import com.miriren.visitor.views.banner.loader.ImageLoaderInterface;
import com.miriren.visitor.views.directionalviewpager.DirectionalViewPager;
import com.miriren.visitor.views.myRecyclcerView.CommonListDecoration;
import com.miriren.visitor.views.myRecyclcerView.wrapper.HeaderAndFooterWrapper;
import com.miriren.visitor.views.mySwipeRefreshLayout.SwipeRefreshLayout;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * 首页界面
 * 
 */

public class HomepageFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Kept for the fragment's lifetime so that onCreateView can reattach the same tree instead of
     * inflating again; it is null until the first onCreateView.
     */
    private View rootView;

    /**
     * 单例
     * */
    private static HomepageFragment instance;
    /**
     * Drops the shared instance so the next getInstance call builds a new fragment with no views
     * or loaded data.
     */
    public static void clearInstance(){
        if(instance!=null){
            instance = null;
        }
    }
    /**
     * Creates the shared fragment on the first call and returns that same object until
     * clearInstance is called.
     */
    public static HomepageFragment getInstance() {
        if(instance==null){
            instance = new HomepageFragment();
        }
        return instance;
    }

    /**
     * Views
     * */
    Banner banner;
    ImageView logoImage;
    /**
     * Not looked up in initViews. showNotices finds and configures it when the first notice
     * response arrives, so it is null until then, and onFragmentInit and resumeCarousel check for
     * null.
     */
    DirectionalViewPager noticeViewPager;
    RelativeLayout progressLayout;
    SwipeRefreshLayout refreshLayout;
    RelativeLayout contentLayout;
    RecyclerView recyclerView;
    /**
     * Wraps newsAdapter to add one header view. After initHeader this wrapper, not newsAdapter, is
     * the adapter the list shows, and every successful loadNews sets it again.
     */
    private HeaderAndFooterWrapper headerFooterWrapper;
    // 通知列表
    ArrayList<View> noticeViews = new ArrayList<>();
    // 动态列表
    NewsRecyclerAdapter newsAdapter;
    private RelativeLayout headerLayout;
    /**
     * Header row inflated from the footer progress layout. Its inner headerContent starts hidden,
     * and an init load shows it.
     */
    View headerView;
    LinearLayout headerContent;

    /**
     * 分页
     * */
    int page=1;

    /**
     * 订阅
     * */
    rx.Subscription subscription;
    /**
     * True while the current request is a page-1 load. The success callback reads it to choose
     * between replacing the list and appending to it, and between the progress-layout path and
     * finishRefresh.
     */
    boolean showLoading=false;
    boolean loaded = false;

    /**
     * 延时显示加载布局
     * */
    final void delayShowProgress(){
        // Posts showProgress to run 1000 ms later on the progress layout's message queue.
        progressLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        }, 1000);
    }
    private void showProgress(){
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 自动轮播
     * */
    Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // Moves to the next notice without animation, then reposts itself, so one pass runs
            // every 3000 ms until stopAutoScroll.
            // From the last page (the same notice as page 0) it goes on from page 0, so it wraps.
            if (noticeViewPager.getCurrentItem() == noticeViews.size() - 1) {
                noticeViewPager.setCurrentItem(0, false);
            }
            // With notices A, B, C the pages are C, A, B, C. From page 3 it jumps to 0 and then
            // advances to 1, so A follows the last notice without a visible backward scroll.
            noticeViewPager.setCurrentItem(noticeViewPager.getCurrentItem() + 1, false);
            handler.postDelayed(this, 3000);
        }
    };
    /**
     * Removing the task first leaves only one chain of autoScrollTask alive, even when this is
     * called again. The first advance happens at once, then every 3000 ms.
     */
    public void startAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
        handler.post(autoScrollTask);
    }
    /**
     * Removes any pending pass; the pager stays on whatever page it shows.
     */
    public void stopAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
    }
    /**
     * This class only posts and removes runnables on it, and handleMessage adds nothing. Built
     * with the no-argument constructor, it runs them on the looper of the thread that created the
     * fragment.
     */
    Handler handler = new  Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Stops the spinner at once but gives the layout control back only 300 ms later, the same
     * delay loadNews uses on its init path.
     */
    public void finishRefresh(){
        refreshLayout.setRefreshing(false);
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setControlled(true);
            }
        }, 300);
    }

    /***********************************************************************************************************************
     ********************************************** 生命周期 ****************************************************************
     ************************************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused rootView may still sit in the parent of an earlier view hierarchy, and a view
        // can have only one parent, so it is detached first. Both branches restart the carousels
        // that onFragmentInit stops.
        if(rootView != null){
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null) {
                parent.removeView(rootView);
            }
            resumeCarousel();
        }else {
            rootView = inflater.inflate(R.layout.fragment_homepage, container, false);
            initViews(rootView, inflater);
            resumeCarousel();
        }
        return rootView;
    }

    @Override
    public void onFragmentInit() {
        // Pauses both carousels. Notice auto-scroll is only started for a visible pager with more
        // than one page, so the same check guards stopping it.
        if(banner!=null){
            banner.stopAutoPlay();
        }
        if(noticeViewPager!=null && noticeViewPager.getVisibility()== View.VISIBLE){
            if(noticeViews.size()>1) {
                stopAutoScroll();
            }
        }
    }
    @Override
    public void onFragmentRefresh() {
        resumeCarousel();
    }
    @Override
    public void onFragmentLoad() {
        // Does nothing while detached. Otherwise it reloads news from page 1, which replaces the
        // list, and then banners and notices.
        if(getActivity()==null){
            return;
        }
        page = 1;
        loadNews(page, 5, true);
        loadBanners();
        loadNotices();
    }

    @Override
    public void onResponse(String result, String method) {

    }

    public void resumeCarousel(){
        if(banner != null) {
            banner.startAutoPlay();
        }
        if (noticeViewPager != null && noticeViewPager.getVisibility() == View.VISIBLE) {
            if(noticeViews.size()>1) {
                startAutoScroll();
            }
        }
    }

    @Override
    public void onError(com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException e) {
        // An error whose display message contains the not-attached text is dropped silently; any
        // other error is shown as a toast.
        if(!e.getDisplayMessage().contains("not attached to Activity"))
            ToastUtils.show(e.getDisplayMessage());
    }

    /***********************************************************************************************************************
     ********************************************** UI ****************************************************************
     ************************************************************************************************************************/
    public void loadBanners(){
        new CodeService(new ResultHandler<ArrayList<BannerInfo>>() {
            @Override
            public void onSuccess(ArrayList<BannerInfo> imageList) {
                // The received BannerInfo items become the banner's images. BannerImageLoader then
                // gets each item as its path argument.
                if(banner!=null){
                    banner.setImages(imageList);
                }
            }
        }, (RxAppCompatActivity) getActivity()).getBannerList();
    }
    public void loadNotices(){
        // Fetches notices (page 1, 10 items) for the vertical notice pager.
        new CodeService(new ResultHandler<ArrayList<NoticeInfo>>() {
            @Override
            public void onSuccess(ArrayList<NoticeInfo> noticeList) {
                showNotices(noticeList);
            }
        }, (RxAppCompatActivity) getActivity()).getNoticeList(1,10);
    }
    private void initViews(View rootView, LayoutInflater inflater) {
        // Every tile registers this fragment as its listener, and onClick tells them apart by view
        // id.
        rootView.findViewById(R.id.layout_notice).setOnClickListener(this);
        this.rootView.findViewById(R.id.layout_qr_code).setOnClickListener(this);
        this.rootView.findViewById(R.id.layout_visit_request).setOnClickListener(this);
        this.rootView.findViewById(R.id.layout_interview_record).setOnClickListener(this);
        this.rootView.findViewById(R.id.layout_other).setOnClickListener(this);

        headerLayout = rootView.findViewById(R.id.layout_header); // 通知和轮播图布局
        banner = rootView.findViewById(R.id.banner); // 轮播图
        logoImage = rootView.findViewById(R.id.img_logo); // LOGO
        // The banner is started with an empty image list; the loadBanners response later supplies
        // the items through setImages.
        banner.setBannerStyle(1);
        banner.setImageLoader(new BannerImageLoader());
        banner.setImages(new ArrayList<BannerInfo>());
        banner.setBannerAnimation(BannerAnimation.DEFAULT);
        banner.setIndicatorGravity(6);
        banner.start();
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void onBannerClick(int position) {
            }
        });

        progressLayout = rootView.findViewById(R.id.layout_progress);

        refreshLayout = rootView.findViewById(R.id.layout_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs with init=true from page 1, so the header, the list and the progress/refresh
                // handling are reset as on first load.
                page = 1;
                loadNews(page, 5, true);
            }
        });
        contentLayout = rootView.findViewById(R.id.layout_content); // 内容布局

        // 动态列表
        recyclerView = rootView.findViewById(R.id.recycler_view_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
        recyclerView.addItemDecoration(new CommonListDecoration(AppUtils.dpToPx(getActivity(), 5), 0));
        // The callback returns the same settings for every position: a 1 dp divider inset 20 dp on
        // each side, suspension on, and a month header view freshly inflated on each call. It is
        // stacked after the 5 dp CommonListDecoration.
        HomepagePinnedSectionDecoration sectionDecoration = new HomepagePinnedSectionDecoration(getActivity(), new DivideInfoCallback() {
            @Override
            public DivideInfo getDivideInfo(int position) {
                DivideInfo info = new DivideInfo();
                info.dividerHeight = AppUtils.dpToPx(getActivity(),1);
                info.dividerColor = getResources().getColor(R.color.colorFrameGage);
                info.isSuspension = true;
                info.leftOffset = AppUtils.dpToPx(getActivity(),20);
                info.rightOffset = AppUtils.dpToPx(getActivity(),20);
                info.suspensionView = inflater.inflate(R.layout.item_news_month, null);
                return info;
            }
        });
        recyclerView.addItemDecoration(sectionDecoration);
        // Any item tap opens the news list screen. The tapped position is not used.
        recyclerView.addOnItemTouchListener(new RecyclerViewItemTouchListener(recyclerView,new RecyclerViewItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                startActivity(new Intent(getActivity(),NewsListActivity.class));
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        newsAdapter = new NewsRecyclerAdapter(getActivity());
        recyclerView.setAdapter(newsAdapter);
        // initHeader sets the header wrapper as the RecyclerView adapter, so the setAdapter call
        // just above is replaced at once.
        initHeader(inflater);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView mRecyclerView, int dx, int dy) {
                super.onScrolled(mRecyclerView, dx, dy);

                // No next page is requested while the adapter holds an empty list, so an empty
                // first page never starts paging. A null list still lets paging run.
                boolean needLoadMore = true;
                if(newsAdapter!=null && newsAdapter.getNews()!=null && newsAdapter.getNews().size()==0){
                    needLoadMore = false;
                }
                if(needLoadMore){
                    LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    boolean isRefreshing = refreshLayout.isRefreshing();
                    // totalItemCount includes the header added by HeaderAndFooterWrapper. With a
                    // header and 10 news (11 items), the next page loads once position 9 or later
                    // is visible. While a page is still being fetched, further scrolling asks for no
                    // other page.
                    boolean pageLoading = subscription != null && !subscription.isUnsubscribed();
                    if (totalItemCount - 2 <= lastVisibleItem && !isRefreshing && !pageLoading) {
                        page += 1;
                        loadNews(page, 5, false);
                    }
                }
            }
        });

        // The first loads run here rather than waiting for onFragmentLoad. loadNews needs
        // refreshLayout, progressLayout and headerContent, all of which are set above.
        page = 1;
        loadNews(page, 5, true);
        loadBanners();
        loadNotices();
    }
    private void initHeader(LayoutInflater inflater) {
        // The header view is inflated against recyclerView to get its layout params but is not
        // attached to it. addHeaderView places it ahead of the news items.
        headerFooterWrapper = new HeaderAndFooterWrapper<>(newsAdapter);
        headerView = inflater.inflate(R.layout.footer_view_progress,recyclerView,false);
        headerContent = headerView.findViewById(R.id.layout_footer_content);
        // Stays hidden until an init loadNews makes it visible 100 ms after the load starts.
        headerContent.setVisibility(View.GONE);
        // 增加头部
        headerFooterWrapper.addHeaderView(headerView);
        recyclerView.setAdapter(headerFooterWrapper);
        headerFooterWrapper.notifyDataSetChanged();
    }

    private void showNotices(ArrayList<NoticeInfo> noticeList) {

        if(noticeViewPager==null) {
            // Configured only on the first response. setSaveEnabled(false) stops the view's saved
            // state, such as its current page, from being restored later.
            noticeViewPager = rootView.findViewById(R.id.viewpager);
            noticeViewPager.setOrientation(1);
            noticeViewPager.setDuration(1500);
            noticeViewPager.setSaveEnabled(false);
        }

        if (noticeList.size() > 0) {
            if (noticeList.size() != 1) {
                // For two or more notices, a copy of the last one is put in front, so page 0 and
                // the last page show the same notice; for example [A,B,C] becomes [C,A,B,C]. This
                // changes the list passed in. A single notice gets no copy and no auto-scroll.
                noticeList.add(0, noticeList.get(noticeList.size() - 1));
            }
            noticeViewPager.setVisibility(View.VISIBLE);
            // The old pages are dropped before the rebuild. The adapter below reads noticeViews
            // live for both its count and its pages.
            noticeViews.clear();
            LayoutInflater inflater = (LayoutInflater) MyApplication.getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < noticeList.size(); i += 1) {
                View view = inflater.inflate(R.layout.item_homepage_view_pager, null);
                TextView textView = view.findViewById(R.id.tv_content);
                textView.setText(noticeList.get(i).getContent());
                // The NoticeInfo is stored on the tag, but a click always opens the notice list,
                // whichever notice was tapped.
                textView.setTag(noticeList.get(i));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(), NoticeListActivity.class));
                    }
                });
                noticeViews.add(view);
            }
            // A new adapter is set on every response so the pager picks up the rebuilt
            // noticeViews.
            noticeViewPager.setAdapter(new PagerAdapter() {
                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Pages are prebuilt views kept in noticeViews. The adapter only attaches and
                    // detaches them and never inflates. The page's own view is removed, since
                    // noticeViews may already hold the pages of a newer response.
                    container.removeView((View) object);
                }

                @Override
                public int getCount() {
                    return noticeViews.size();
                }

                @Override
                public void finishUpdate(ViewGroup container) {

                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    View view = noticeViews.get(position);
                    container.addView(view);
                    return view;
                }

                @Override
                public void startUpdate(ViewGroup container) {

                }

            });
            // A limit equal to the page count keeps every prebuilt page attached while the pager
            // scrolls.
            noticeViewPager.setOffscreenPageLimit(noticeViews.size());
            // Returns false so the pager still handles every touch; only the release is acted on.
            noticeViewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // 捕获滑动开始
                        case MotionEvent.ACTION_DOWN:
                            break;
                        // 捕获滑动结束
                        case MotionEvent.ACTION_UP:
                            // This is posted because the touch listener runs before the pager's
                            // own onTouchEvent, so the swipe has chosen its page by the time the
                            // post runs. Landing on the front copy (page 0) sends the pager to the
                            // last page, and landing on the last page sends it to 0. With
                            // [C,A,B,C] both show C, so the user can swipe past either end.
                            noticeViewPager.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (noticeViewPager.getCurrentItem() == 0) {
                                        noticeViewPager.setCurrentItem(noticeViews.size() - 1, true);
                                    } else if (noticeViewPager.getCurrentItem() == noticeViews.size() - 1) {
                                        noticeViewPager.setCurrentItem(0, true);
                                    }
                                }
                            });
                            break;
                    }
                    return false;
                }
            });
            // Starts on page 1, the first real notice, and waits 3000 ms before the first
            // automatic move. startAutoScroll clears any chain left from an earlier response.
            if (noticeList.size() > 1) {
                noticeViewPager.setCurrentItem(1, false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAutoScroll();
                    }
                }, 3000);
            }
        } else {
            // noticeViews keeps its old pages here, but resumeCarousel will not restart
            // auto-scroll while the pager is hidden.
            noticeViewPager.setVisibility(View.GONE);
        }
    }

    /**
     * 加载轮播图图片
     * */
    public class BannerImageLoader implements ImageLoaderInterface<SimpleDraweeView> {

        @Override
        public SimpleDraweeView createImageView(Context context) {
            //使用fresco，需要创建它提供的ImageView，当然你也可以用自己自定义的具有图片加载功能的ImageView
            return new SimpleDraweeView(context);
        }
        @Override
        public void displayImage(Context context, Object path, SimpleDraweeView imageView) {
            // The banner hands back the items given to setImages, so path is a BannerInfo. Its
            // image path is appended to the configured image base URL.
            BannerInfo bannerInfo = (BannerInfo) path;
            //Fresco加载图片
            AppInitializer.loadImage(imageView, AppConfig.getImageBaseUrl((RxAppCompatActivity) getActivity()) + bannerInfo.getImgUrl(), true);
        }

    }
    /**
     * 从网络获取新闻数据
     * */
    public void loadNews(int page,int pageSize,boolean init){
        // Refresh-layout control is taken away during a load and given back 300 ms after the
        // load ends.
        refreshLayout.setControlled(false);
        // Stored in a field because the success callback reads it back to choose between replacing
        // and appending.
        this.showLoading = init;
        loaded = true;
        if(showLoading){
            // The full progress layout is shown only for an init load that a pull did not start,
            // because a pull already shows the refresh spinner.
            if(!refreshLayout.isRefreshing()) {
                showProgress();
            }
        }
        if(init){
            headerContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    headerContent.setVisibility(View.VISIBLE);
                }
            },100);
        }
        // Only the latest request may update the list. A refresh or reload cancels the earlier
        // one.
        if(subscription!=null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
        subscription = new CodeService(new ResultHandler<ArrayList<NewsInfo>>() {
            @Override
            public void onSuccess(ArrayList<NewsInfo> news) {
                // contentLayout is set in initViews, so a null value means the views were never
                // built, and the response is dropped.
                if(contentLayout==null){
                    return;
                }
                // On the init path the spinner stops 100 ms later and control returns 300 ms after
                // that. For example, a response at t=0 restores control at t=400 ms. The progress
                // layout hides at once.
                if(showLoading){
                    refreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            refreshLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setControlled(true);
                                }
                            }, 300);
                        }
                    }, 100);
                    progressLayout.setVisibility(View.GONE);
                }else{
                    // A later page gives the pull back as well.
                    finishRefresh();
                }

                // An init load (page 1) replaces the list; a later page is appended to what the
                // adapter already holds.
                ArrayList<NewsInfo> data = showLoading ? null : newsAdapter.getNews();
                if(data==null){
                    data = new ArrayList<>();
                }
                if(news!=null && news.size()>0){
                    data.addAll(news);
                }else{
                    // An empty or null page undoes the increment made by the scroll listener, so
                    // the next scroll asks for the same page again. For example, if page 4 returns
                    // nothing, page drops to 3, and the next scroll requests 4 again.
                    if(HomepageFragment.this.page>0){
                        HomepageFragment.this.page --;
                    }
                }
                newsAdapter.setNews(data);
                newsAdapter.notifyDataSetChanged();
                // The wrapper is set again and notified so that the header and the new news items
                // are redrawn together.
                recyclerView.setAdapter(headerFooterWrapper);
                headerFooterWrapper.notifyDataSetChanged();
            }

            @Override
            public void onError(com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException e) {
                super.onError(e);
                // A failed load hides the progress and gives the pull back, so the user can retry.
                progressLayout.setVisibility(View.GONE);
                finishRefresh();
            }
        }, (RxAppCompatActivity) getActivity()).getNewsList(page,pageSize);
    }

    @Override
    public void onClick(View v) {
        // Repeated taps are filtered by AppUtils.isFastClick before any branch runs.
        if(AppUtils.isFastClick()){
            return;
        }
        if(v.getId() == R.id.layout_notice){
            startActivity(new Intent(getActivity(),NoticeListActivity.class));
        }else if(v.getId() == R.id.layout_qr_code){
            UserInfo userInfo = UserSession.getInstance().getUserInfo();
            try {
                // The check passes only when isAuth is "T", the validity date is not empty and
                // that date, parsed, is not before now; an expired date falls to the else branch.
                // Because && short-circuits, parseDate runs only when the first two conditions
                // hold, and it may throw ParseException, which is handled below.
                if ("T".equals(userInfo.getIsAuth()) && !TextUtils.isEmpty(userInfo.getValidityDate()) && AppUtils.parseDate(userInfo.getValidityDate()) >= AppUtils.getCurrentTime()) {
                    // The model carries the home QR type, a 200 by 200 size, one page, no logo and
                    // the session user. It is passed to QrcodeActivity under the key
                    // qrCodeHandlerModel.
                    QrCodeHandlerModel qrCodeHandlerModel = new QrCodeHandlerModel();
                    // 二维码类型
                    qrCodeHandlerModel.setBitMapType(AppConstants.BITMAP_TYPE_HOME);
                    qrCodeHandlerModel.setLogo(null);
                    qrCodeHandlerModel.setQrCodeHeight(200);
                    qrCodeHandlerModel.setQrCodeWidth(200);
                    qrCodeHandlerModel.setTotalPages(1);
                    qrCodeHandlerModel.setUserInfo(userInfo);
                    Intent intent = new Intent(getActivity(), QrcodeActivity.class);
                    intent.putExtra("qrCodeHandlerModel", qrCodeHandlerModel);
                    startActivity(intent);
                } else {
                    // Failing the check rewrites the stored auth flag to "F" before asking the
                    // host for its confirm dialog; the cast requires the host to be MainActivity.
                    userInfo.setIsAuth("F");
                    UserSession.getInstance().saveUserInfo(userInfo);
                    ((MainActivity) getActivity()).showConfirmDialog();
                }
            } catch (ParseException e) {
                // A validity date that fails to parse is reported with the parser's message, and
                // the stored user is left unchanged.
                ToastUtils.show(getString(R.string.msg_valid_data_error) + ":" +e.getMessage());
            }
        }else if(v.getId() == R.id.layout_visit_request){
            UserInfo userInfo = UserSession.getInstance().getUserInfo();
            try {
                // This is the same auth check as the QR tile; passing it opens the visit request
                // screen.
                if ("T".equals(userInfo.getIsAuth()) && !TextUtils.isEmpty(userInfo.getValidityDate()) && AppUtils.parseDate(userInfo.getValidityDate()) >= AppUtils.getCurrentTime()) {
                    startActivity(new Intent(getActivity(), VisitRequestActivity.class));
                } else {
                    userInfo.setIsAuth("F");
                    UserSession.getInstance().saveUserInfo(userInfo);
                    ((MainActivity) getActivity()).showConfirmDialog();
                }
            } catch (ParseException e) {
                ToastUtils.show(getString(R.string.msg_valid_data_error) + ":" +e.getMessage());
            }
        }else if(v.getId() == R.id.layout_interview_record){
            UserInfo userInfo = UserSession.getInstance().getUserInfo();
            try {
                // This is the same auth check again; passing it opens the interview record screen.
                if ("T".equals(userInfo.getIsAuth()) && !TextUtils.isEmpty(userInfo.getValidityDate()) && AppUtils.parseDate(userInfo.getValidityDate()) >= AppUtils.getCurrentTime()) {
                    startActivity(new Intent(getActivity(), InterviewRecordActivity.class));
                } else {
                    userInfo.setIsAuth("F");
                    UserSession.getInstance().saveUserInfo(userInfo);
                    ((MainActivity) getActivity()).showConfirmDialog();
                }
            } catch (ParseException e) {
                ToastUtils.show(getString(R.string.msg_valid_data_error) + ":" +e.getMessage());
            }
        }else if(v.getId() == R.id.layout_other){
            // This tile only shows a not-opened message.
            ToastUtils.show(R.string.unopened);
        }
    }

}
