/*
 * Security settings hub that opens the phone, password and gesture-password screens from three
 * rows. `onResume` rereads the cached user each time the screen returns to the front, so changes
 * made in those screens show at once.
 */
package com.miriren.visitor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.miriren.visitor.R;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.data.session.UserSession;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;

public class SecurityManageActivity extends BaseActivity {
    private void initViews() {
        // Each row uses this activity as its click listener, and `onClick` picks the target screen
        // by view id.
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.update_phone).setOnClickListener(this);
        findViewById(R.id.update_pwd).setOnClickListener(this);
        findViewById(R.id.update_pwd_type).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Fast repeat taps are dropped before any screen is opened.
        if (AppUtils.isFastClick()) {  //单击防抖动
            return;
        }
        if (v.getId() == R.id.img_back) {
            finish();
        } else if (v.getId() == R.id.update_phone) {
            startActivity(new Intent(this, UpdatePhoneActivity.class));
        } else if (v.getId() == R.id.update_pwd) {
            startActivity(new Intent(this, ResetPwdActivity.class));
        } else if (v.getId() == R.id.update_pwd_type) {
            startActivity(new Intent(this, GesturePwdManageActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_security_manage);
        initViews();
    }

    @Override
    protected void onResume() {
        // Labels are refreshed here rather than in `onCreate`, because the screens opened from
        // here can change the phone and the gesture flag.
        super.onResume();
        UserInfo userInfo = UserSession.getInstance().getUserInfo();
        TextView phoneNumber = findViewById(R.id.tv_phone);
        TextView gestureState = findViewById(R.id.gesture_password);
        phoneNumber.setText(userInfo.getPhone());
        // Only the exact flag "T" shows the on text; null, empty, "F" or any other value shows the
        // off text.
        if (!TextUtils.isEmpty(userInfo.getIsGestureOpened())
                && "T".equals(userInfo.getIsGestureOpened())) {
            gestureState.setText(R.string.security_manage_2);
        } else {
            gestureState.setText(R.string.gesture_password_close);
        }
    }

    @Override
    public void onResponse(String result, String callFlag) {

    }

    @Override
    public void onError(ApiException error) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    public void onDataLoaded() {

    }
}
