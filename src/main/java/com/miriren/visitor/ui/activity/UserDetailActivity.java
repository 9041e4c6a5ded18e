/*
 * Profile screen for another user, opened with a serialized UserInfo under userinfo and an action
 * extra. readIntent shows a toast and closes the screen if either is missing. Otherwise initView
 * shows the photo, name, company and a masked phone number, and labels the submit button by
 * action. For isFriend the button opens VisitRequestActivity with the same user. For notFriend it
 * sends a friend request, and on success FriendRequestListener broadcasts ACTION_REFRESH within
 * this package and closes the screen.
 */
package com.miriren.visitor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.api.FriendApi;
import com.miriren.visitor.core.AppInitializer;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import rx.Subscription;

/**
 * 用户个人信息
 */

public class UserDetailActivity extends BaseActivity {
    String action;
    UserInfo userInfo;

    Subscription requestSubscription;


    private void readIntent() {
        Bundle extras = getIntent().getExtras();
        // A missing action key defaults to notFriend. A missing extras bundle leaves both fields
        // null, and the check below rejects that.
        this.action = extras != null ? extras.getString("action", "notFriend") : null;
        this.userInfo = extras != null ? (UserInfo) extras.getSerializable("userinfo") : null;
        if (this.action == null || this.userInfo == null) {
            ToastUtils.show(R.string.tip_user_data_miss);
            finish();
            // return keeps initView from running with a null user while finish takes effect.
            return;
        }
        initView();
    }

    private void initView() {
        findViewById(R.id.back_button).setOnClickListener(this);
        SimpleDraweeView headImageView = findViewById(R.id.user_photo);
        TextView realNameTextView = findViewById(R.id.user_name);
        TextView companyNameTextView = findViewById(R.id.user_company);
        TextView phoneTextView = findViewById(R.id.user_phone);

        // The photo URL is the configured image base URL joined with the user's head image path.
        AppInitializer.loadImage(headImageView, AppConfig.getImageBaseUrl(this) + this.userInfo.getHeadImgUrl(), true);
        realNameTextView.setText(this.userInfo.getRealName() == null ? "" : this.userInfo.getRealName());
        companyNameTextView.setText(this.userInfo.getCompanyName() != null ? this.userInfo.getCompanyName() : "");
        String phoneNumber = this.userInfo.getPhone();
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Keeps indices 0–2 and 7–10 and masks the four characters between them, so
            // 12345678901 becomes 123****8901. The number must have at least 11 characters.
            phoneTextView.setText(phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7, 11));
        }

        Button submitButton = findViewById(R.id.reg_submit_btn);
        // An action other than the two known values keeps the layout's button text, and taps on
        // the button then do nothing.
        if (this.action.equals("isFriend")) {
            submitButton.setText(R.string.request_visit);
        } else if (this.action.equals("notFriend")) {
            submitButton.setText(R.string.add_friend);
        }
        submitButton.setOnClickListener(this);
    }

    public void sendFriendRequest(UserInfo userInfo) {
        showLayout();
        // A friend request that is still running is unsubscribed, so only the newest response
        // reaches FriendRequestListener.
        if (requestSubscription != null && !requestSubscription.isUnsubscribed()) {
            requestSubscription.unsubscribe();
        }
        requestSubscription = new FriendApi(new FriendRequestListener(this), this).addFriend(userInfo.getId());
    }

    @Override
    public void onNetworkError() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) return;
        if (v.getId() == R.id.back_button) {
            finish();
        } else if (v.getId() == R.id.reg_submit_btn) {
            if (this.action.equals("isFriend")) {
                Intent intent = new Intent(this, VisitRequestActivity.class);
                intent.putExtra("userinfo", this.userInfo);
                startActivity(intent);
            } else if (this.action.equals("notFriend")) {
                sendFriendRequest(this.userInfo);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_user_detail);
        readIntent();
    }

    @Override
    public void onResponse(String data, String action) {

    }

    @Override
    public void onError(ApiException ex) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    public void onDataLoaded() {

    }

    /**
     * 添加好友结果：成功时提示、通知各页面刷新（好友列表随之更新）并关闭本页
     */
    static class FriendRequestListener implements HttpOnNextListener {
        private final UserDetailActivity activity;

        FriendRequestListener(UserDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            // delayRun(0) runs before the result is parsed, so it happens on both the success and
            // failure paths.
            activity.delayRun(0);
            JsonResult<Object> res = JsonUtils.parseResult(result, Object.class);
            if ("success".equals(res.verify.sign)) {
                ToastUtils.show(res.verify.desc);
                // setPackage limits the refresh broadcast to receivers in this app. The screen
                // then closes, so the request can't be sent twice from here.
                activity.sendBroadcast(new Intent(AppUtils.ACTION_REFRESH).setPackage(activity.getPackageName()));
                activity.finish();
            } else {
                AppUtils.handleFailure(activity, res);
            }
        }

        @Override
        public void onError(ApiException e) {
            activity.delayRun(0);
            ToastUtils.show(e.getDisplayMessage());
        }
    }
}
