/*
 * Searches other users by real name. It follows the same flow as the phone search screen, but
 * sends the typed text through FriendApi.searchByRealName. The item-click, scroll and
 * search-result handling all come from AddFriendByPhoneActivity's nested classes, subclassed here
 * with this activity's adapter and views. Only the keyboard listener is a separate class, because
 * it has to call this activity's search(). As on the phone screen, each new search cancels the one
 * still running.
 */
package com.miriren.visitor.ui.activity;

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
import com.miriren.visitor.ui.adapter.FriendRecyclerAdapter;
import com.miriren.visitor.ui.recyclerViewSupport.SimpleDividerItemDecoration;
import com.miriren.visitor.utils.AppUtils;

import rx.Subscription;

// 通过实名搜索好友
public class AddFriendByRealNameActivity extends BaseActivity {

    /**
     * Its text is read when search() runs; the keyboard listener is attached in initViews.
     */
    EditText searchInput; // 搜索输入框
    // Loading视图
    private RelativeLayout loadingLayout;
    // 空界面
    RelativeLayout emptyLayout;
    // 列表
    private RecyclerView recyclerView;
    /**
     * Must be assigned before the click listener and search callback are built, because their
     * constructors read this field.
     */
    FriendRecyclerAdapter adapter;

    /**
     * Holds only the latest real-name search, so a new one can cancel it.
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
    public void onError(com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException e) {

    }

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
        // The back button reports to onClick below.
        findViewById(R.id.ivBack).setOnClickListener(this);
        searchInput = findViewById(R.id.etSearch);
        loadingLayout = findViewById(R.id.rl_loading);
        emptyLayout = findViewById(R.id.rlEmpty);
        recyclerView = findViewById(R.id.rvFriends);
        // 设置RecyclerView管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // 给RecyclerView添加Divider样式
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, AppUtils.dpToPx(this, 1.0F)));
        // Single mode with swiping disabled makes results plain, tappable rows.
        adapter = new FriendRecyclerAdapter(this);
        adapter.setMode(Attributes.Mode.Single);
        adapter.setSwipeEnabled(false);
        recyclerView.setAdapter(adapter);
        // This line must stay after the adapter is assigned above. RealNameFriendItemClickListener
        // reads activity.adapter in its constructor, and would keep null if it ran first.
        adapter.setItemListener(new RealNameFriendItemClickListener(this));
        recyclerView.addOnScrollListener(new RealNameFriendScrollListener(this));
        // 绑定软键盘事件
        searchInput.setOnEditorActionListener(new RealNameEditorActionListener(this));
    }

    @Override
    public void onClick(View v) {
        // Taps flagged by AppUtils.isFastClick() are ignored, so repeated taps on back do not act
        // twice.
        if (AppUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.ivBack) {
            // 关闭本页
            finish();
        }
    }

    /**
     * Each call sends the current input text, including empty text, as a new search.
     */
    public void search() {
        showLayout();

        // Cancelling the previous subscription keeps an older, slower response from replacing
        // newer results.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // The callback captures adapter, loadingLayout and emptyLayout when it is built. search()
        // is reached only through the keyboard listener set at the end of initViews, so those
        // views exist by then.
        subscription = new FriendApi(new RealNameSearchCallback(this), this)
                .searchByRealName(searchInput.getText().toString());
    }

    /**
     * Inherits the bounds check and the launch of UserDetailActivity with the tapped UserInfo and
     * the "notFriend" action.
     */
    static class RealNameFriendItemClickListener extends AddFriendByPhoneActivity.PhoneFriendItemClickListener {
        RealNameFriendItemClickListener(AddFriendByRealNameActivity activity) {
            super(activity, activity.adapter);
        }
    }

    /**
     * Inherits hiding the keyboard when the user starts dragging the list.
     */
    static class RealNameFriendScrollListener extends AddFriendByPhoneActivity.PhoneFriendScrollListener {
        RealNameFriendScrollListener(AddFriendByRealNameActivity activity) {
            super(activity);
        }
    }

    /**
     * 软键盘的搜索键（或回车）：收起键盘并搜索
     */
    static class RealNameEditorActionListener implements TextView.OnEditorActionListener {
        /**
         * Typed as this activity so search() can be called on it.
         */
        private final AddFriendByRealNameActivity activity;

        RealNameEditorActionListener(AddFriendByRealNameActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The soft keyboard's search action, or a hardware Enter key-down, triggers the
            // search. event may be null for keyboard actions. The key-up half of an Enter press is
            // not accepted.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                AppUtils.hideKeyboard(activity);
                activity.search();
                return true;
            }
            return false;
        }
    }

    /**
     * Inherits parsing the result list, filling the adapter, toggling the empty view and the error
     * toast. It passes this activity's adapter and views into the parent constructor.
     */
    static class RealNameSearchCallback extends AddFriendByPhoneActivity.PhoneSearchCallback {
        RealNameSearchCallback(AddFriendByRealNameActivity activity) {
            super(activity, activity.adapter, activity.loadingLayout, activity.emptyLayout);
        }
    }
}
