/*
 * Launch screen that shows the app icon full screen, refreshes user info when a token is stored,
 * and then opens the main or login screen. onResume decides what happens next. Below Android M, or
 * when camera and storage are already granted, it posts the enter runnable after 3 s. Otherwise it
 * posts the permission runnable after 1 s, which calls askPermissions with code 54.
 * onRequestPermissionsResult shows a toast for a denial, marks the request as done and posts the
 * enter runnable after 2 s. onStop cancels both runnables and clears the flag, so coming back to
 * the screen starts the sequence over.
 */
package com.miriren.visitor.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.core.AppInitializer;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.toast.ToastUtils;

import java.util.ArrayList;

/**
 * 启动页
 */

public class SplashActivity extends BaseActivity {
    /**
     * Rebuilt on each askPermissions call to hold only the permissions not yet granted.
     */
    public ArrayList<String> permissions = new ArrayList<>();
    /**
     * Set when the permission result arrives, so that onResume, which fires again when the system
     * permission dialog closes, does not schedule another request or entry.
     */
    boolean hasRequestedPermissions = false;

    Runnable enterMainRunnable;
    Runnable requestPermissionRunnable;
    SimpleDraweeView splashImage;

    /**
     * 请求权限
     */
    public void askPermissions(int requestCode) {
        // Cleared first so that permissions from an earlier call are not requested again.
        permissions.clear();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The rationale check runs right after the request is issued. If either permission has
        // been denied before, a toast explaining why it is needed is posted on the root layout.
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), requestCode);

        //检测是否需要更多解释
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //需要解释为何要权限
            findViewById(R.id.root_layout).post(new PermissionRationaleRunnable(this));
        }
    }

    public boolean hasPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setAdjustStatusBar(false);
        super.onCreate(savedInstanceState);
        AppUtils.setFullScreen(this);
        AppUtils.initStatusBar(this);
        setContentLayout(R.layout.activity_splash);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AppUtils.hideNavigationBar(this);
        }
        enterMainRunnable = new SplashEnterRunnable(this);
        requestPermissionRunnable = new SplashPermissionRunnable(this);

        // User info is refreshed only when AppConfig holds a non-empty token. SplashEnterRunnable
        // uses the same test to choose between the main and login screens.
        if (!TextUtils.isEmpty(AppConfig.getToken())) {
            AppUtils.refreshUserInfo(this);
        }
        splashImage = findViewById(R.id.splash_layout);
        // Posted so the image loads after the view has been attached and laid out.
        splashImage.post(new SplashImageRunnable(this));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed on key-up, so the splash cannot be left before it forwards to the next
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //返回键的处理
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 54 is the code SplashPermissionRunnable passes to askPermissions. The loop stops at the
        // first denied entry and shows the camera or storage toast for it, so at most one toast
        // appears. Entry then goes ahead after 2 s whether or not anything was granted.
        if (requestCode == 54) {
            //检测权限是否被授予成功
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    continue;
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    //提示拒绝权限相机照片
                    ToastUtils.show(R.string.tip_deny_camera);
                    break;
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //拒绝读写文件
                    ToastUtils.show(R.string.tip_deny_resource);
                }
                break;
            }
            hasRequestedPermissions = true;
            postDelayed(enterMainRunnable, 2000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!hasRequestedPermissions) {
            //未请求过权限
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below API 23, permissions are granted at install time, so the screen only waits
                // 3 s before entering.
                postDelayed(enterMainRunnable, 3000);
            } else {
                if (hasPermissions()) {
                    postDelayed(enterMainRunnable, 3000);
                } else {
                    postDelayed(requestPermissionRunnable, 1000);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both pending runnables are removed and the flag is reset, so the next onResume decides
        // again from the current permission state.
        removeCallbacks(enterMainRunnable);
        removeCallbacks(requestPermissionRunnable);
        hasRequestedPermissions = false;
    }

    @Override
    public void onDataLoaded() {

    }


    @Override
    protected void handleMessage(Message msg) {

    }

    //接口返回数据
    @Override
    public void onResponse(String result, String method) {

    }

    @Override
    public void onError(com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException e) {

    }

    /**
     * 说明为何需要相机和存储权限
     */
    static class PermissionRationaleRunnable implements Runnable {
        private final SplashActivity activity;

        PermissionRationaleRunnable(SplashActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            ToastUtils.show(R.string.error_permissions_request);
        }
    }

    /**
     * 进入应用：已登录进主页，未登录进登录页
     */
    static class SplashEnterRunnable implements Runnable {
        private final SplashActivity activity;

        SplashEnterRunnable(SplashActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The same non-empty token test as in onCreate picks the main screen or the login
            // screen. The transition override comes after startActivity and before finish.
            if (!TextUtils.isEmpty(AppConfig.getToken())) {
                activity.startActivity(new Intent(activity, MainActivity.class));
            } else {
                activity.startActivity(new Intent(activity, LoginActivity.class));
            }
            AppUtils.overridePageTransition(activity);
            activity.finish();
        }
    }

    /**
     * 请求缺少的权限，请求码与 onRequestPermissionsResult 中的 54 一致
     */
    static class SplashPermissionRunnable implements Runnable {
        private final SplashActivity activity;

        SplashPermissionRunnable(SplashActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.askPermissions(54);
        }
    }

    /**
     * 布局完成后显示启动图（应用图标）
     */
    static class SplashImageRunnable implements Runnable {
        private final SplashActivity activity;

        SplashImageRunnable(SplashActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            int icon = activity.getApplicationInfo().icon;
            if (icon != 0) {
                AppInitializer.loadImage(activity.splashImage, "res:///" + icon, false);
            }
        }
    }


}
