/*
 * Lets the user search for other users by phone number and open a result's detail page with a
 * "notFriend" action. Pressing search or Enter on the keyboard goes through
 * PhoneEditorActionListener, which hides the keyboard and calls search(). search() cancels any
 * earlier request and sends the typed text through FriendApi.searchByPhone. PhoneSearchCallback
 * then fills the adapter and shows or hides the empty view, and PhoneFriendItemClickListener turns
 * a tap into a UserDetailActivity launch. The nested listener classes are static and receive their
 * views explicitly, so AddFriendByRealNameActivity can reuse them by subclassing.
 */
package com.miriren.visitor.ui.activity;

import android.content.Intent;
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
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.adapter.FriendRecyclerAdapter;
import com.miriren.visitor.ui.recyclerViewSupport.SimpleDividerItemDecoration;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.util.ArrayList;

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
    /**
     * Shared with the click listener and search callback, which read and replace its friend list.
     */
    FriendRecyclerAdapter adapter;

    /**
     * Holds only the most recent search request, so the next search can cancel it.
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
    public void onError(ApiException e) {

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
        // The activity is the back button's click listener, so taps are routed through onClick
        // below.
        findViewById(R.id.ivBack).setOnClickListener(this);
        searchInput = findViewById(R.id.etSearch);
        loadingLayout = findViewById(R.id.rl_loading);
        emptyLayout = findViewById(R.id.rlEmpty);

        recyclerView = findViewById(R.id.rvFriends);
        // 设置RecyclerView管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // 给RecyclerView添加Divider样式
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, AppUtils.dpToPx(this, 1.0F)));
        // Single mode with swiping disabled makes the rows plain, non-swipeable entries on this
        // screen.
        adapter = new FriendRecyclerAdapter(this);
        adapter.setMode(Attributes.Mode.Single);
        adapter.setSwipeEnabled(false);
        recyclerView.setAdapter(adapter);
        // The listener is given the same adapter instance, so taps are looked up in the list the
        // latest search put there.
        adapter.setItemListener(new PhoneFriendItemClickListener(this, adapter));
        recyclerView.addOnScrollListener(new PhoneFriendScrollListener(this));
        // 绑定软键盘事件
        searchInput.setOnEditorActionListener(new PhoneEditorActionListener(this));
    }

    @Override
    public void onClick(View v) {
        // Taps for which AppUtils.isFastClick() returns true are dropped, so a quick double tap
        // on back is handled once.
        if (AppUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.ivBack) {
            // 关闭本页
            finish();
        }
    }

    /**
     * Each call starts a new search for the current input text, including empty text.
     */
    public void search() {
        showLayout();

        // Unsubscribing the earlier request stops its Rx subscription. Without this, a slow older
        // search could arrive after a newer one and overwrite the list.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        subscription = new FriendApi(new PhoneSearchCallback(this, adapter, loadingLayout, emptyLayout), this)
                .searchByPhone(searchInput.getText().toString());
    }

    /**
     * 点击搜索结果：打开用户详情，可在其中添加好友
     */
    static class PhoneFriendItemClickListener implements FriendRecyclerAdapter.FriendItemListener {
        /**
         * Typed as BaseActivity so the real-name search screen can pass itself in.
         */
        private final BaseActivity activity;
        private final FriendRecyclerAdapter adapter;

        PhoneFriendItemClickListener(BaseActivity activity, FriendRecyclerAdapter adapter) {
            this.activity = activity;
            this.adapter = adapter;
        }

        @Override
        public void onItemSwipe(int position) {
            // 本页不能滑动
        }

        @Override
        public void onItemClick(View view, int position) {
            // Ignores positions outside the current list, such as RecyclerView.NO_POSITION (-1),
            // or a stale index after the list was replaced.
            if (position < 0 || position >= adapter.getItemCount()) {
                return;
            }
            Intent intent = new Intent(activity, UserDetailActivity.class);
            // Passes the tapped UserInfo object itself, so UserInfo must be Serializable or
            // Parcelable for this putExtra overload to apply.
            intent.putExtra("userinfo", adapter.getFriends().get(position));
            intent.putExtra("action", "notFriend");
            activity.startActivity(intent);
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    }

    /**
     * 拖动列表时收起软键盘
     */
    static class PhoneFriendScrollListener extends RecyclerView.OnScrollListener {
        private final BaseActivity activity;

        PhoneFriendScrollListener(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only the start of a user drag hides the keyboard. Settling or idle scroll states
            // leave it alone.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                AppUtils.hideKeyboard(activity);
            }
        }
    }

    /**
     * 软键盘的搜索键（或回车）：收起键盘并搜索
     */
    static class PhoneEditorActionListener implements TextView.OnEditorActionListener {
        /**
         * Typed as this activity because the listener must call its search() method.
         */
        private final AddFriendByPhoneActivity activity;

        PhoneEditorActionListener(AddFriendByPhoneActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The soft keyboard's search action arrives with an action id, and event may be null,
            // hence the null check. A hardware Enter produces both a key-down and a key-up event.
            // Accepting only ACTION_DOWN runs one search per press.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                AppUtils.hideKeyboard(activity);
                activity.search();
                // Returning true consumes the action, so the field does not also apply its default
                // Enter handling.
                return true;
            }
            return false;
        }
    }

    /**
     * 搜索结果：列出找到的用户，没有时显示空界面
     */
    static class PhoneSearchCallback implements HttpOnNextListener {
        /**
         * Typed as BaseActivity and View, not as this activity's fields, so the real-name screen
         * can pass in its own views.
         */
        private final BaseActivity activity;
        private final FriendRecyclerAdapter adapter;
        private final View loadingLayout;
        private final View emptyLayout;

        PhoneSearchCallback(BaseActivity activity, FriendRecyclerAdapter adapter, View loadingLayout, View emptyLayout) {
            this.activity = activity;
            this.adapter = adapter;
            this.loadingLayout = loadingLayout;
            this.emptyLayout = emptyLayout;
        }

        @Override
        public void onResponse(String result, String method) {
            // Hides the loading view whether the search succeeded or the server reported a
            // failure.
            activity.delayRun(0);
            loadingLayout.setVisibility(View.GONE);
            // Parses the response into a verify block and a list of UserInfo.
            JsonResult<ArrayList<UserInfo>> res = JsonUtils.parseList(result, UserInfo.class);
            // Only a verify sign equal to "success" counts as success. Any other sign goes to
            // AppUtils.handleFailure and leaves the list unchanged.
            if ("success".equals(res.verify.sign)) {
                // A null data list becomes an empty list, so the adapter never holds null and the
                // empty check below still works.
                adapter.setFriends(res.data == null ? new ArrayList<UserInfo>() : res.data);
                adapter.notifyDataSetChanged();
                // For example, 0 results show the empty view, and 3 results hide it.
                emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            } else {
                AppUtils.handleFailure(activity, res);
            }
        }

        @Override
        public void onError(ApiException e) {
            // On a network or API error, the previous results and empty view are left as they
            // were; only the loading view is hidden and the error message is shown.
            activity.delayRun(0);
            loadingLayout.setVisibility(View.GONE);
            ToastUtils.show(e.getDisplayMessage());
        }
    }
}
