/*
 * Sets up or turns off gesture login for the current user. With the "isEnable" extra false, the
 * cached flag becomes "F" and the screen closes before any view setup. Otherwise a 3×3 grid
 * needing at least 4 dots is shown, and a finished pattern is sent as a digit string through
 * `UserService.setGesturePassword`. A "success" reply sets the flag to "T" in the cached user, and
 * `onLoadData` then closes the screen.
 */
package com.miriren.visitor.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.TextView;

import com.miriren.visitor.R;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.views.gestureLockView.GestureLockLayout;
import com.miriren.visitor.views.gestureLockView.MirirenLockView;
import com.miriren.visitor.views.gestureLockView.GestureUtils;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.utils.json.JsonUtils;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import rx.Subscription;

import java.util.List;

public class SetGesturePwdActivity extends BaseActivity {

    /**
     * 手势相关三个组件
     */
    TextView titleText, tipText;
    GestureLockLayout gestureLayout;

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(this);
        titleText = findViewById(R.id.title);
        tipText = findViewById(R.id.tip);
        titleText.setText(R.string.set_gesture_password);
        gestureLayout = findViewById(R.id.gesture_layout);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) gestureLayout.getLayoutParams();
        // The grid is a square 8/9 of the screen width; 1080 px gives 1080 × 8 / 9 = 960 px.
        params.width = AppUtils.getScreenWidth(this) * 8 / 9;
        params.height = AppUtils.getScreenWidth(this) * 8 / 9;
        gestureLayout.setLayoutParams(params);
        gestureLayout.setDotCount(3);//宫格为3*3
        gestureLayout.setMode(0);
        gestureLayout.setLockView(new MirirenLockView(this));
        gestureLayout.setPathWidth(GestureUtils.dpToPx(this, 1.0F));
        // Patterns touching fewer than 4 dots are not accepted.
        gestureLayout.setMinCount(4);
        gestureLayout.setTouchedPathColor(getResources().getColor(R.color.gesture_view_selected));
        gestureLayout.setMatchedPathColor(getResources().getColor(R.color.gesture_view_selected));
        gestureLayout.setUnmatchedPathColor(getResources().getColor(R.color.gesture_view_error));
        gestureLayout.setOnLockResetListener(new GestureLockLayout.OnLockResetListener() {
            @Override
            public void onComplete(List<Integer> selectedKeys) {
                // Each completed pattern goes straight to the save request; `onReset` does
                // nothing.
                onPatternComplete(selectedKeys);
            }

            @Override
            public void onReset() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) {  //单击防抖动
            return;
        }
        if (v.getId() == R.id.img_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_manage_gesture_pwd);
        // Switching gesture login off needs no pattern: the flag is cleared and the screen closes.
        if (!getIntent().getBooleanExtra("isEnable", true)) {
            saveGestureOpened("F");
            finish();
            return;
        }
        initViews();
    }

    Subscription saveSubscription;

    public void onPatternComplete(List<Integer> selectedKeys) {
        // Keys are joined with no separator; the list [0, 4, 8, 5] becomes "0485".
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < selectedKeys.size(); i++) {
            keys.append(selectedKeys.get(i));
        }
        showLayout();
        if (saveSubscription != null && !saveSubscription.isUnsubscribed()) {
            saveSubscription.unsubscribe();
        }
        // A new pattern cancels any save still in flight. The flag is written before
        // `super.onResponse` runs, so the cache already holds "T" for whatever that handling does
        // next.
        saveSubscription = new UserService(new UserService.OnLoadData() {
            @Override
            public void onResponse(String result, String method) {
                // A saved pattern turns gesture login on for the current user.
                if ("success".equals(JsonUtils.parseResult(result, Object.class).verify.sign)) {
                    saveGestureOpened("T");
                }
                super.onResponse(result, method);
            }

            @Override
            public void onLoadData() {
                delayRun(0);
                finish();
            }
        }, this).setGesturePassword(keys.toString());
    }

    /**
     * 保存当前用户的手势登录开关（"T" 开启，"F" 关闭），登录页据此显示手势解锁
     */
    void saveGestureOpened(String flag) {
        // Does nothing when no user is cached; otherwise the flag is set on the cached record and
        // saved back.
        UserInfo userInfo = UserSession.getInstance().getUserInfo();
        if (userInfo != null) {
            userInfo.setIsGestureOpened(flag);
            UserSession.getInstance().saveUserInfo(userInfo);
        }
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    public void onResponse(String result, String callFlag) {

    }

    @Override
    public void onError(ApiException error) {

    }

    @Override
    public void onDataLoaded() {

    }
}
