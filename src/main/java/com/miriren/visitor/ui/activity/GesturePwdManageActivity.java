/*
 * Shows whether the gesture password is on and sends every change through SetGesturePwdActivity.
 * In onResume the switch and the modify row are set from UserSession's UserInfo, so coming back
 * from that screen shows its new state. Toggling the switch changes nothing here; it opens
 * SetGesturePwdActivity with "isEnable" set to the requested state, and the modify row opens it
 * without that extra.
 */
package com.miriren.visitor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.miriren.visitor.R;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.views.Switch;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;

/**
 * * 手势密码管理
 */
public class GesturePwdManageActivity extends BaseActivity {


    Switch gestureSwitch;


    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.rl_modify_password).setOnClickListener(this);

        gestureSwitch = findViewById(R.id.gesture_switch);

        gestureSwitch.setOnChangeListener(new Switch.OnChangeListener() {
            @Override
            public void onChange(boolean isChecked) {
                // The switch's new position is passed as a request only; onResume puts it back
                // from the session if the change was not made.
                Intent intent = new Intent(GesturePwdManageActivity.this, SetGesturePwdActivity.class);
                intent.putExtra("isEnable", isChecked);
                startActivity(intent);
            }
        });


    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are ignored, so only one SetGesturePwdActivity is started.
        if(AppUtils.isFastClick()){
            return;
        }
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.rl_modify_password) {
            // 修改手势密码
            startActivity(new Intent(this, SetGesturePwdActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_gesture_pwd_manage);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 是否开启手势密码
        UserInfo userInfo = UserSession.getInstance().getUserInfo();
        // Only the exact value "T" counts as on; null, empty or any other value turns the switch
        // off and hides the modify row.
        if (!TextUtils.isEmpty(userInfo.getIsGestureOpened()) && "T".equals(userInfo.getIsGestureOpened())) {
            gestureSwitch.setFlag(true);
            findViewById(R.id.rl_modify_password).setVisibility(View.VISIBLE);
        }
        else {
            gestureSwitch.setFlag(false);
            findViewById(R.id.rl_modify_password).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResponse(String result, String method) {

    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onError(ApiException e) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }
}
