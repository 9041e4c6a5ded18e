/*
 * Supplies the common shell for screens that extend it: a base layout with a status-bar strip, a
 * title and a content frame. Subclasses fill the frame through setContentLayout or setContent
 * after calling super.onCreate. It also owns a reusable loading dialog, hides the keyboard when a
 * tap lands outside the focused EditText, and forwards main-thread messages to each subclass's
 * handleMessage. Each instance registers a receiver in onCreate and removes it in onDestroy, so
 * app-wide broadcasts reach every open screen. onResume sends the user to LoginActivity when no
 * token is stored, except on the exempt screens.
 */
package com.miriren.visitor.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.db.entity.UpdateDataInfo;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.AppDialog;
import com.miriren.visitor.views.MaterialishProgressBar;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * activity 的顶层 基类
 *
 */

public abstract class BaseActivity extends RxAppCompatActivity implements com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener, View.OnClickListener {
    /**
     * The screen's root container; showLayout makes it visible and delayRun hides it.
     */
    RelativeLayout rootLayout;
    private MaterialishProgressBar progressBar;
    private TextView titleView;

    /**
     * When true, a tap outside the focused EditText closes the keyboard.
     */
    boolean hideKeyboardOnTouch = true;
    /**
     * Off by default; when on, the keyboard is hidden only for a press lifted within 300 ms.
     */
    boolean debounceEnabled = false;

    private AppDialog loadingDialog;
    /**
     * Clearing focus is opt-in; by default the EditText stays focused after the keyboard is
     * hidden.
     */
    boolean clearFocusAfterHide = false;
    boolean translucentStatus = false;
    /**
     * Read only in onCreate, so it has an effect only if set before super.onCreate runs.
     */
    boolean adjustStatusBar = true;
    boolean stateFlag = false;
    /**
     * Time of the last ACTION_DOWN, compared at the matching ACTION_UP.
     */
    long lastTouchTime;

    public void setAdjustStatusBar(boolean adjustStatusBar) {
        this.adjustStatusBar = adjustStatusBar;
    }

    public void setStatusBarBackground(int resBackground) {

        findViewById(R.id.layout_status_bar).setBackgroundResource(resBackground);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Keyboard handling runs when the finger lifts, not on the press. The event is always
        // passed on, so views still receive the tap.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchTime = AppUtils.getCurrentTime();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            View focusableView = getCurrentFocus();
            // getCurrentFocus() may be null or may not be an EditText; isTouchOutsideEditText
            // returns false for both. That also keeps the clearFocus call below away from a null
            // view.
            if (hideKeyboardOnTouch && isTouchOutsideEditText(focusableView, ev)) {
                if (shouldAllowClick(lastTouchTime)) {
                    AppUtils.hideKeyboard(this);
                    if (clearFocusAfterHide) {
                        focusableView.clearFocus();
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * 未开启防抖时总是允许；开启时，按下到抬起不超过300ms才视为点击
     */
    public boolean shouldAllowClick(long touchTime) {
        if (!debounceEnabled) return true;
        // Example: with debounce on, a press held 250 ms hides the keyboard and one held 400 ms
        // does not.
        return AppUtils.getCurrentTime() - touchTime <= 300;
    }


    public void onLoadData() {

    }

    public void onRetry() {

    }

    public void onDataLoaded() {
    }

    public void onNetworkError() {

    }

    public void hideLoading() {
        // Does nothing before the first showLoading.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }


    /**
     * 显示根布局
     */
    public void showLayout() {
        rootLayout.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        // The dialog object is created once and reused, but its content view is inflated again on
        // every call.
        if (loadingDialog == null) {
            loadingDialog = new AppDialog(this, R.style.app_dialog);
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_loading, null);
        loadingDialog.setContentView(view);
        Window dialogWindow = loadingDialog.getWindow();

        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        WindowManager.LayoutParams params = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // The dialog spans 80% of the screen width, for example 864 px on a 1080-pixel screen.
        params.width = (int) (d.getWidth() * 0.8);

        loadingDialog.getWindow().setAttributes(params);
        loadingDialog.setCanceledOnTouchOutside(false); // 手机点击屏幕不消失
        // With outside taps and the back key both blocked, only hideLoading closes it.
        loadingDialog.setOnKeyListener(new LoadingKeyListener(this));
        loadingDialog.show();
    }


    @Override
    public Resources getResources() {//重写getResources()方法
        // The configuration is reset to defaults on every call. Among other things the font scale
        // is 1, so text ignores the system font-size setting.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    protected abstract void handleMessage(Message msg);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this screen with AppUtils, the same helper whose finishActivities onResume
        // calls.
        AppUtils.addActivity(this);


        // API 20 and up use activity_base2 and older versions activity_base; both must contain the
        // ids looked up below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            setContentView(R.layout.activity_base2);
        } else {
            setContentView(R.layout.activity_base);
        }

        // From API 19 the status bar is translucent and content would start under it. The
        // status-bar strip is therefore sized to the bar's height to push the content down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            translucentStatus = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (adjustStatusBar) {
                View statusBarView = findViewById(R.id.layout_status_bar);
                ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
                layoutParams.height = AppUtils.getStatusBarHeight(this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    statusBarView.setLayoutParams(layoutParams);
                }
            }
        }

        rootLayout = findViewById(R.id.layout_root);
        progressBar = findViewById(R.id.progress_toolbar);
        titleView = findViewById(R.id.tv_title);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppUtils.ACTION_LOGOUT);
        intentFilter.addAction(AppUtils.ACTION_KICK_OFFLINE);
        intentFilter.addAction(AppUtils.ACTION_TOKEN_EXPIRED);
        intentFilter.addAction(AppUtils.ACTION_EXIT_APP);
        intentFilter.addAction(AppUtils.ACTION_FORCE_UPDATE);
        intentFilter.addAction(AppUtils.ACTION_REFRESH);
        // Each registration here is matched by unregisterReceiver in onDestroy; without that, the
        // receiver would outlive the screen.
        registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * Built when the object is constructed, so it exists before onCreate registers it.
     */
    BroadcastReceiver actionReceiver = new ActionReceiver(this);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(actionReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent() calls see the new extras.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Screens used before or without a login are exempt. Any other screen resumed with no
        // stored token starts LoginActivity in a new task and asks AppUtils to finish the open
        // activities.
        if (!(this instanceof LoginActivity)
                && !(this instanceof RegisterActivity)
                && !(this instanceof SplashActivity)
                && !(this instanceof FindPwdActivity)
                && !(this instanceof DetailWebViewActivity)
                && TextUtils.isEmpty(AppConfig.getToken())) {

            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            AppUtils.finishActivities(this);
        }
    }

    /**
     * 设置主内容
     *
     * @param contentView
     */
    public void setContent(View contentView) {
        // Replaces whatever the content frame held; setContentLayout does the same from a layout
        // id.
        FrameLayout frameLayout = findViewById(R.id.layout_content);
        frameLayout.removeAllViews();
        frameLayout.addView(contentView);
        frameLayout.invalidate();
    }

    /**
     * 延迟
     *
     * @param delayMillis
     */
    public void delayRun(int delayMillis) {
        // After the delay, DelayRunnable hides the root layout.
        rootLayout.postDelayed(new DelayRunnable(this), delayMillis);
    }

    public void setContentLayout(int layoutId) {
        FrameLayout frameLayout = findViewById(R.id.layout_content);
        // Inflating with no parent drops the root's own layout_ attributes, so the frame's default
        // params apply.
        View contentView = getLayoutInflater().inflate(layoutId, null);
        frameLayout.removeAllViews();
        frameLayout.addView(contentView);
        frameLayout.invalidate();
    }


    /**
     * 消息Handle
     */
    private Handler mHandler = new MessageHandler(this);

    /**
     * post, postDelayed and removeCallbacks all go through the main-looper handler, so the
     * runnables run on the UI thread.
     */
    public void post(Runnable r) {
        mHandler.post(r);
    }

    /**
     * 关闭
     */
    public void closeActivity() {
        finish();
    }


    public void postDelayed(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void setClearFocusAfterHide(boolean clearFocusAfterHide) {
        this.clearFocusAfterHide = clearFocusAfterHide;
    }

    public void setDebounceEnabled(boolean debounceEnabled) {
        this.debounceEnabled = debounceEnabled;
    }

    /**
     * 判断 用户是否点击了输入框以外的区域
     * 通过这种方式来隐藏键盘
     *
     * @param view 输入框
     * @param ev   触摸事件
     * @return 是否{@code true}点击了  ; {@code false}没有
     */
    private boolean isTouchOutsideEditText(View view, MotionEvent ev) {
        // Bounds come from the view's window position and size. The checks are strict, so a tap
        // exactly on an edge counts as outside: a field at x 100 that is 200 wide spans 100 to
        // 300, and a tap at x 300 is outside.
        if (view != null && (view instanceof EditText)) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + view.getHeight(), right = left
                    + view.getWidth();

            return !(ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom);
        }

        return false;
    }


    public void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    /**
     * 立即更新：打开下载地址（相对地址在服务器地址下）；可选更新（"F"）时关闭对话框，强制更新时对话框保留
     */
    void onUpdateConfirm(UpdateDataInfo info, AppDialog dialog) {
        String url = info.getDownloadUrl();
        if (!TextUtils.isEmpty(url)) {
            // A path not starting with "http" is appended to getServerUrl() as it stands, with no
            // separator added.
            if (!url.startsWith("http")) {
                url = AppConfig.getServerUrl() + url;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // If no installed app can open the link, a toast says so, and the dialog then
                // stays or closes by the rule below.
                ToastUtils.show(R.string.error_no_app_for_link);
            }
        }
        if ("F".equals(info.getIsImmediatelyUpdate())) {
            dialog.dismiss();
        }
    }

    /**
     * 更新对话框的"立即更新"：见 onUpdateConfirm
     */
    static class UpdateConfirm implements View.OnClickListener {
        private final BaseActivity activity;
        private final UpdateDataInfo info;
        private final AppDialog dialog;

        UpdateConfirm(BaseActivity activity, UpdateDataInfo info, AppDialog dialog) {
            this.activity = activity;
            this.info = info;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            activity.onUpdateConfirm(info, dialog);
        }
    }

    /**
     * 更新对话框被取消（返回键）：强制更新时退出应用
     */
    static class UpdateCancel implements DialogInterface.OnCancelListener {
        private final BaseActivity activity;
        private final UpdateDataInfo info;

        UpdateCancel(BaseActivity activity, UpdateDataInfo info) {
            this.activity = activity;
            this.info = info;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (!"F".equals(info.getIsImmediatelyUpdate())) {
                AppUtils.exitApp(activity);
            }
        }
    }

    /**
     * 加载对话框的返回键：请求进行中不关闭，由请求结束时的 hideLoading 关闭
     */
    static class LoadingKeyListener implements DialogInterface.OnKeyListener {
        private final BaseActivity activity;

        LoadingKeyListener(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true marks the back key as handled on both press and release, so the
            // dialog never closes from it; other keys get the default handling.
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    }

    /**
     * 全局广播：刷新时重新加载数据；登出、被踢下线、登录失效时关闭页面（登录页保留）；退出应用、强制更新时结束页面
     */
    static class ActionReceiver extends BroadcastReceiver {
        private final BaseActivity activity;

        ActionReceiver(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AppUtils.ACTION_REFRESH.equals(action)) {
                // ACTION_REFRESH reaches every registered screen, and each responds through its
                // own onDataLoaded.
                activity.onDataLoaded();
            } else if (AppUtils.ACTION_LOGOUT.equals(action)
                    || AppUtils.ACTION_KICK_OFFLINE.equals(action)
                    || AppUtils.ACTION_TOKEN_EXPIRED.equals(action)) {
                // Logout, being kicked offline and token expiry go through closeActivity, the hook
                // a subclass can override.
                activity.closeActivity();
            } else if (AppUtils.ACTION_EXIT_APP.equals(action)
                    || AppUtils.ACTION_FORCE_UPDATE.equals(action)) {
                activity.finish();
            }
        }
    }

    /**
     * 隐藏加载层
     */
    static class DelayRunnable implements Runnable {
        private final BaseActivity activity;

        DelayRunnable(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Hides the whole root layout, not just a loading view.
            activity.rootLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 主线程 Handler：消息交给页面的 handleMessage；只弱引用页面，不延长其生命
     */
    static class MessageHandler extends Handler {
        private final WeakReference<BaseActivity> activity;

        MessageHandler(BaseActivity activity) {
            super(Looper.getMainLooper());
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity baseActivity = activity.get();
            if (baseActivity != null) {
                baseActivity.handleMessage(msg);
            }
        }
    }


}
