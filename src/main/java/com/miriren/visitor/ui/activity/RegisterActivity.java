/*
 * Runs the sign-up screen: `onClick` sends taps on back, send-code, register and the agreement
 * link to their handlers. A successful code request starts a per-second countdown on the send
 * button. Its absolute deadline is written to the "config" preferences under "registercode", so
 * `initViews` can resume the countdown in a new instance. Submitting checks the form and calls
 * `UserService.register`, whose reply comes back to `onResponse` under "user/register". On success
 * the returned user is cached and `registerAndLogin` logs in with the same phone and password
 * before opening `MainActivity`.
 */
package com.miriren.visitor.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.miriren.visitor.R;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.views.MaterialishProgressBar;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.LoadingHelper;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.api.CodeService;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.views.AppDialog;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import rx.Subscription;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Each holds the latest request of its kind, so a new submit or login can unsubscribe an
     * earlier one that is still running before starting another.
     */
    Subscription loginSubscription, registerSubscription;

    @Override
    public void onClick(View v) {
        // Taps that `AppUtils.isFastClick` rejects are dropped before any branch runs. Back also
        // removes the queued countdown tick, so it does not keep reposting itself after `finish`.
        if (AppUtils.isFastClick()) {  //单击防抖动
            return;
        }
        if (v.getId() == R.id.img_back) {
            removeCallbacks(countdownTask);
            finish();
        } else if (v.getId() == R.id.send_msg_code) {//发送短信验证码
            requestSmsCode();
        } else if (v.getId() == R.id.register) {//提交注册
            submitRegister();
        } else if (v.getId() == R.id.agreement_1) {//服务协议
            showAgreement();
        }
    }

    ScrollView scrollView;
    View contentView;
    LoadingHelper loadingHelper;
    EditText phoneEdit, nameEdit, passwordEdit, confirmEdit;
    Button sendCodeButton, registerButton;
    CheckBox agreementCheckBox, noticeCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The debounce flag is set before `super.onCreate` runs.
        setDebounceEnabled(true);
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_register);
        // Both services get this activity as context and as listener, so `register` replies from
        // `userService` reach `onResponse` and `onError` below.
        userService = new UserService(this, this);
        codeService = new CodeService(this, this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the queued tick is dropped here; the deadline stays in preferences, so the next
        // instance resumes the countdown from what is left.
        removeCallbacks(countdownTask);
        if (loadingHelper != null) {
            loadingHelper.release();
        }
    }

    /**
     * The countdown runnable that is currently posted. `startCountdown` removes it before
     * replacing it, so only one chain of ticks runs at a time.
     */
    Runnable countdownTask;

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(this);
        phoneEdit = findViewById(R.id.phone_number);
        nameEdit = findViewById(R.id.name);
        passwordEdit = findViewById(R.id.password);
        confirmEdit = findViewById(R.id.confirm_password);
        sendCodeButton = findViewById(R.id.send_msg_code);
        registerButton = findViewById(R.id.register);
        agreementCheckBox = findViewById(R.id.agreement);
        // The checkbox label is built as HTML: the register agreement text followed by the
        // agreement name in colour #ec6016.
        agreementCheckBox.setText(Html.fromHtml(getString(R.string.register_agreement_1) + "<font color=\"#ec6016\">"
                + getString(R.string.login_agreement1) + "</font>"));
        noticeCheckBox = findViewById(R.id.sign_up_check);
        scrollView = findViewById(R.id.scroll_sign_up);
        contentView = findViewById(R.id.content_scroll_sign_up);
        // Posting defers the resize until the button's queue runs after layout; then the scroll
        // view is stretched to fill its parent both ways.
        registerButton.post(new Runnable() {
            @Override
            public void run() {
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
        });
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        long deadlineMillis = config.getLong("registercode", 0);
        // resume a still-running code countdown
        if (deadlineMillis > AppUtils.getCurrentTime()) {
            // Remaining time is truncated to whole seconds: a deadline 45,900 ms away resumes at
            // 45. A missing key reads as 0, which is never later than now, so no countdown starts.
            startCountdown((int) ((deadlineMillis - AppUtils.getCurrentTime()) / 1000));
        }
        registerButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        findViewById(R.id.agreement_1).setOnClickListener(this);
        // The keyboard is raised for the phone field 200 ms after setup, rather than during
        // `onCreate`.
        phoneEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showKeyboard(phoneEdit);
            }
        }, 200);
    }

    public UserService userService;
    public CodeService codeService;

    /**
     * 提交注册
     */
    private void submitRegister() {
        // Checks run in a fixed order: phone format, non-empty name, non-empty password, password
        // length, matching confirmation, then the agreement box. The first failure shows its
        // toast, and for field errors also focuses a field with the cursor at its end. The request
        // is sent only when all checks pass.
        AppUtils.hideKeyboard(this);
        // The scroll waits 200 ms so it runs after the keyboard has been hidden.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.scrollToView(RegisterActivity.this, contentView);
            }
        }, 200);
        if (AppUtils.isPhoneNumber(phoneEdit.getText().toString().trim())) {
            if (!TextUtils.isEmpty(nameEdit.getText().toString())) {
                if (!TextUtils.isEmpty(passwordEdit.getText().toString())) {
                    // Passwords shorter than 6 characters are refused; "abc12" (5) fails and
                    // "abc123" (6) passes.
                    if (passwordEdit.getText().toString().length() >= 6) {
                        if (confirmEdit.getText().toString().equals(passwordEdit.getText().toString())) {
                            // 未同意服务协议不能注册
                            if (!agreementCheckBox.isChecked()) {
                                ToastUtils.show(R.string.toast_agreement_error);
                                return;
                            }
                            showLayout();
                            if (userService == null) {
                                userService = new UserService(this, this);
                            }
                            // Cancels a register call still in flight, so two quick submits do not
                            // both deliver replies to `onResponse`.
                            if (registerSubscription != null && !registerSubscription.isUnsubscribed()) {
                                registerSubscription.unsubscribe();
                            }
                            // Only the phone is trimmed; password and name are sent exactly as
                            // typed.
                            registerSubscription = userService.register(phoneEdit.getText().toString().trim(), passwordEdit.getText().toString(),
                                    nameEdit.getText().toString());
                        } else {
                            passwordEdit.requestFocus();
                            passwordEdit.setSelection(passwordEdit.getText().toString().length());
                            ToastUtils.show(R.string.toast_password_error_2);
                        }
                    } else {
                        passwordEdit.requestFocus();
                        passwordEdit.setSelection(passwordEdit.getText().toString().length());
                        ToastUtils.show(R.string.toast_password_error_1);
                    }
                } else {
                    passwordEdit.requestFocus();
                    passwordEdit.setSelection(passwordEdit.getText().toString().length());
                    ToastUtils.show(R.string.toast_password_error);
                }
            } else {
                nameEdit.requestFocus();
                nameEdit.setSelection(nameEdit.getText().toString().length());
                ToastUtils.show(R.string.toast_name_error);
            }
        } else {
            phoneEdit.requestFocus();
            phoneEdit.setSelection(phoneEdit.getText().toString().length());
            ToastUtils.show(R.string.toast_phone_error);
        }
    }

    /**
     * 发送短信验证码
     */
    private void requestSmsCode() {
        // After the phone check passes, the button is disabled and relabelled before the request
        // goes out. The request uses a fresh `CodeService` with its own listener, so its result
        // arrives in that listener and not in `onResponse`. Success starts the countdown, while an
        // error re-enables the button with its original text.
        AppUtils.hideKeyboard(this);
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.scrollToView(RegisterActivity.this, contentView);
            }
        }, 200);
        if (AppUtils.isPhoneNumber(phoneEdit.getText().toString().trim())) {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(R.string.get_msg_code_1);
            showLayout();
            new CodeService(new CodeService.CodeResultListener() {
                @Override
                public void onSuccess(String mobile, String smsCode, String expireTime) {
                    ToastUtils.show(R.string.sms_send_success_pls_wating_and_dont_repeatly_send);
                    delayRun(0);
                    // The expiry is read as whole seconds; "60" gives 60 ticks, and the deadline
                    // now + 60,000 ms is persisted by `startCountdown`.
                    startCountdown(Integer.parseInt(expireTime));
                }

                @Override
                public void onError(ApiException e) {
                    delayRun(0);
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText(R.string.get_msg_code);
                }
            }, this).sendCode(phoneEdit.getText().toString().trim(), "1");
        } else {
            phoneEdit.requestFocus();
            phoneEdit.setSelection(phoneEdit.getText().toString().length());
            ToastUtils.show(R.string.toast_phone_error);
        }
    }

    public void showAgreement() {
        // Shows the agreement page in a dialog that closes on back but not on an outside touch.
        final AppDialog dialog = new AppDialog(this, R.style.CustomDialog);
        dialog.setCancelOnBack(true);
        View view = getLayoutInflater().inflate(R.layout.agreement_layout, null);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialogstyle1);
        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // With a 1080 px wide screen where 44 dp comes to 132 px, the candidates are 948 and 972,
        // and the smaller, 948, is used.
        p.width = Math.min(d.getWidth() - AppUtils.dpToPx(this, 44.0F), (int) (d.getWidth() * 0.9)); // 宽度最多为屏幕宽度的0.9
        dialog.getWindow().setAttributes(p);     //设置生效
        dialog.setCanceledOnTouchOutside(false);
        WebView webView = view.findViewById(R.id.webview);
        // The field must be set before `setupWebView` attaches `webChromeClient`, because that
        // client updates this bar on every progress callback.
        progressBar = view.findViewById(R.id.progressBar3);
        setupWebView(webView);
        webView.loadUrl(AppConfig.getServerUrl() + "xieyi.html");
        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Confirming the dialog also ticks the agreement box that `submitRegister`
                // requires.
                agreementCheckBox.setChecked(true);
            }
        });
        view.findViewById(R.id.account_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    MaterialishProgressBar progressBar;

    @Override
    public void onResponse(String result, String callFlag) {
        // Only the register reply is handled here; other call flags are ignored.
        if ("user/register".equals(callFlag)) {
            JsonResult<UserInfo> res = JsonUtils.parseResult(result, UserInfo.class);
            if (res.verify.sign.equals("success")) {
                //更新用户缓存,是否开启手势密码默认保存开启关闭状态
                UserInfo userInfo = UserSession.getInstance().getUserInfo(res.data.getId());
                if (userInfo != null && "T".equals(userInfo.getIsGestureOpened())) {
                    res.data.setIsGestureOpened("T");
                }
                res.data.setLastLoginTime(AppUtils.getCurrentTime());
                UserSession.getInstance().saveUserInfo(res.data);
                AppConfig.refreshLoginState();
                AppUtils.onUserLogin(this);
                // After the user is cached, a separate login call is made with the same trimmed
                // phone and untrimmed password read back from the fields.
                registerAndLogin(phoneEdit.getText().toString().trim(), passwordEdit.getText().toString());
            } else {
                // A failed sign-up shows the server's description; "tokenFail" and "userFail"
                // additionally log the user out.
                delayRun(0);
                ToastUtils.show(res.verify.desc);
                if (res.verify.sign.equals("tokenFail") || res.verify.sign.equals("userFail")) {
                    AppUtils.logout(this);
                }
            }
        }
    }

    public void registerAndLogin(final String phone, String password) {
        // Any login still running is cancelled first. On success the user is saved with the
        // current time as last login, `MainActivity` opens, and this screen finishes. On failure a
        // toast says registration worked but login did not, and asks the user to go back and sign
        // in.
        if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
            loginSubscription.unsubscribe();
        }
        loginSubscription = new UserService(new UserService.LoginCallBack() {
            @Override
            public void loginSuccess(UserInfo userInfo) {
                userInfo.setLastLoginTime(AppUtils.getCurrentTime());
                UserSession.getInstance().saveUserInfo(userInfo);
                AppConfig.refreshLoginState();
                AppUtils.onUserLogin(RegisterActivity.this);
                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void loginFailed(String code, String message) {
                delayRun(0);
                ToastUtils.show("注册成功，登录失败，请返回重新登录");
            }
        }, this).login(phone, password, "1", null);
    }

    public void startCountdown(final int secondTime) {
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        // Stores an absolute deadline: for 60 seconds that is now + 60,000 ms. `commit` writes it
        // synchronously before the ticks start.
        config.edit().putLong("registercode", AppUtils.getCurrentTime() + secondTime * 1000).commit();
        removeCallbacks(countdownTask);
        sendCodeButton.setEnabled(false);
        countdownTask = new Runnable() {
            int time = secondTime;

            @Override
            public void run() {
                // Each run shows the current count, then decrements it and reposts itself 1000 ms
                // later. For 3 the label reads 3, 2, 1, and the fourth run restores the text and
                // re-enables the button. A start of 0 re-enables it on the first run.
                if (time > 0) {
                    sendCodeButton.setText((time--) + "秒再试");
                    postDelayed(this, 1000);
                } else {
                    sendCodeButton.setText(R.string.register_code_button_2);
                    sendCodeButton.setEnabled(true);
                }
            }
        };
        post(countdownTask);
    }

    @Override
    public void onError(ApiException error) {
        // Any request failure routed to this listener calls `delayRun(0)` and shows the
        // exception's display message.
        delayRun(0);
        ToastUtils.show(error.getDisplayMessage());
    }

    @Override
    public void onLoadData() {
        finish();
    }

    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    };
    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The bar is hidden at 100; below that it is made visible again if hidden and set to
            // the current value.
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        }
    };

    @Override
    protected void handleMessage(Message msg) {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void setupWebView(WebView webview) {
        // Default zoom follows `densityDpi`: high, xhigh and tv use FAR, low uses CLOSE, and
        // medium and any other density use MEDIUM. The rest turns zoom controls off, bypasses the
        // cache and clears cache and form data, so each opening loads the page fresh.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int density = dm.densityDpi;
        if (density == DisplayMetrics.DENSITY_HIGH) {
            webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (density == DisplayMetrics.DENSITY_MEDIUM) {
            webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else if (density == DisplayMetrics.DENSITY_LOW) {
            webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        } else if (density == DisplayMetrics.DENSITY_XHIGH) {
            webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (density == DisplayMetrics.DENSITY_TV) {
            webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else {
            webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }
        webview.setWebViewClient(webViewClient);
        webview.setWebChromeClient(webChromeClient);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webview.getSettings().setUseWideViewPort(false);
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setLightTouchEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);//设置webview支持javascript脚本
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用webview缓存
        webview.clearCache(true);
        webview.clearFormData();
        webview.requestFocusFromTouch();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed content runs in compatibility mode and third-party
            // cookies are accepted for this `WebView`.
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview,true);
        }
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    @Override
    public void onDataLoaded() {

    }
}
