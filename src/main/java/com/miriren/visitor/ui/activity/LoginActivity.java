/*
 * Runs the login screen, which offers three ways in: password, SMS verification code, or a drawn
 * gesture pattern. initViews restores the stored user with the latest login time and shows the
 * gesture pad instead of the form when that user's gesture flag is "T". Password and code logins
 * go through userService, which is built with the activity itself, and results come back to
 * onResponse/onError. Gesture logins use a separate UserService with GestureLoginCallback, which
 * forwards to the same handlers. The shared loginSubscription field keeps a single login request
 * in flight. The countdownTask field drives one SMS resend countdown at a time.
 */
package com.miriren.visitor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miriren.visitor.R;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.LoginInfo;
import com.miriren.visitor.db.entity.UpdateDataInfo;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.views.gestureLockView.GestureLockLayout;
import com.miriren.visitor.views.gestureLockView.MirirenLockView;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.api.CodeService;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.LoadingHelper;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.AppDialog;
import com.miriren.visitor.views.gestureLockView.GestureUtils;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;
import rx.Subscription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every click in the layout is routed through this activity's onClick, and it also receives login
 * results through the onResponse/onError overrides.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the stored user with the greatest lastLoginTime. If stored users exist but none beats
     * the freshly created UserInfo, that empty placeholder stays here.
     */
    public UserInfo currentUser;
    private TextView accountTextView;
    Button getCodeButton,loginButton;
    LoadingHelper loadingHelper;
    GestureLockLayout gestureLockLayout;
    int retryCount;
    TextView titleTextView;
    private EditText verifyCodeInput;
    private EditText passwordInput;
    EditText accountInput;
    ScrollView scrollView;
    /**
     * Holds the countdown currently posted. saveLoginCode replaces it and onDestroy removes it, so
     * at most one countdown updates getCodeButton.
     */
    Runnable countdownTask;
    View contentView;
    /**
     * Holds the last login request so a new one (password, code or gesture) can unsubscribe the
     * previous one before starting.
     */
    Subscription loginSubscription;
    public UserService userService;

    /**
     * Binds views, restores the last account, configures the gesture pad, picks the initial login
     * mode and starts the update check. onCreate calls it after setContentLayout, which the
     * findViewById calls depend on.
     */
    private void initViews() {

        setStatusBarBackground(R.color.VisitorTitleBg);

        accountTextView = findViewById(R.id.gestureTitle);
        titleTextView = findViewById(R.id.textView19);

        accountInput = findViewById(R.id.accountInput);
        passwordInput = findViewById(R.id.passwordInput);
        verifyCodeInput = findViewById(R.id.verifycodeInput);
        scrollView = findViewById(R.id.scrollView);
        contentView = findViewById(R.id.layoutTitle);
        loginButton = findViewById(R.id.loginButton);
        getCodeButton = findViewById(R.id.btnGetCode);
        // Posted so it runs after the first layout pass. It then stretches the scroll view to fill
        // its parent.
        loginButton.post(new LoginButtonPostRunnable(this));

        loginButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);

        findViewById(R.id.btnRegister).setOnClickListener(this);
        findViewById(R.id.textView).setOnClickListener(this);
        findViewById(R.id.withPwdBtn).setOnClickListener(this);
        findViewById(R.id.withVerifyCodeBtn).setOnClickListener(this);
        findViewById(R.id.leftBtn).setOnClickListener(this);
        findViewById(R.id.rightBtn).setOnClickListener(this);
        findViewById(R.id.textView2).setOnClickListener(this);

        // 恢复登录账号
        List<UserInfo> users = UserSession.getInstance().getAllUsers();

        // Keeps the user with the largest lastLoginTime. For example, stored times 100, 300 and
        // 200 leave the user with 300.
        if(users != null && users.size()>0){
            for(int i=0;i<users.size();i++){
                if(currentUser == null){
                    currentUser = new UserInfo();
                }

                if(users.get(i).getLastLoginTime()>currentUser.getLastLoginTime()){
                    currentUser = users.get(i) ;
                }
            }

            // The name goes both into the editable field and into the gesture title.
            // loginByGesture later reads the account from that title text.
            if(currentUser !=null && !TextUtils.isEmpty(currentUser.getLoginName())){
                accountInput.setText(currentUser.getLoginName());
                accountInput.setSelection(currentUser.getLoginName().length());
                accountTextView.setText(currentUser.getLoginName());
            }
        }

        // Runs 200 ms later, after the gesture-or-form choice below has set scrollView's
        // visibility, so the keyboard opens only when the form is showing.
        accountInput.postDelayed(new AccountInputDelayedRunnable(this),200);

        // 手势界面
        gestureLockLayout = findViewById(R.id.glv);
        gestureLockLayout.setSaveEnabled(false); // 销毁的时候不保存手势
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)gestureLockLayout.getLayoutParams();
        // Makes the pad a square of 8/9 of the screen width, using integer math. For example, 1080
        // becomes 1080*8/9 = 960 px.
        layoutParams.width = (AppUtils.getScreenWidth(this)*8/9);
        layoutParams.height = (AppUtils.getScreenWidth(this)*8/9);
        gestureLockLayout.setLayoutParams(layoutParams);
        gestureLockLayout.setDotCount(3);
        gestureLockLayout.setMode(2);
        gestureLockLayout.setLockView(new MirirenLockView(this));

        gestureLockLayout.setPathWidth(GestureUtils.dpToPx(this, 1.0F));
        // Sets a minimum count of 4 on the pad.
        gestureLockLayout.setMinCount(4);

        gestureLockLayout.setTouchedPathColor(getResources().getColor(R.color.SelectColor));
        gestureLockLayout.setMatchedPathColor(getResources().getColor(R.color.SelectColor));
        gestureLockLayout.setUnmatchedPathColor(getResources().getColor(R.color.accentColor));

        // Only onFinish acts. It turns the drawn dot indices into a list and starts a gesture
        // login. onVerify always returns false, and the other callbacks do nothing.
        gestureLockLayout.setOnLockVerifyListener(new GestureLockLayout.OnLockVerifyListener() {
            @Override
            public boolean onVerify(int[] pwd) {
                return false;
            }

            @Override
            public void onRestMatch(int[] pwd) {
            }

            @Override
            public void onFinish(int[] pwd) {
                loginByGesture(GestureUtils.intArrToList(pwd));
            }

            @Override
            public void onMatch(int matchIndex, int[] pwd) {
            }
        });

        // 如果有手势，使用手势登录
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getIsGestureOpened()) && "T".equals(currentUser.getIsGestureOpened()) ) {
            // With gestures enabled, the form is hidden and the gesture pad is shown as the first
            // screen.
            scrollView.setVisibility(View.GONE);
            findViewById(R.id.glLayout).setVisibility(View.VISIBLE);
        }

        // 检查是否有更新
        checkAppUpdate();
    }

    // 密码登录，验证码登录互切
    @Override
    public void onClick(View v) {

        // Drops taps that AppUtils treats as too quick, so one burst of taps sends at most one
        // request.
        if (AppUtils.isFastClick()) {
            return;
        }

        if(v.getId() == R.id.btnRegister){

            // Request code 16 (register) and 17 (find password) are matched in onActivityResult.
            startActivityForResult(new Intent(this, RegisterActivity.class), 16);

        } else if(v.getId() == R.id.loginButton) {

            doLogin();

        } else if(v.getId() == R.id.btnGetCode) {

            sendVerifyCode();

        } else if(v.getId() == R.id.textView) {
            startActivityForResult(new Intent(this, FindPwdActivity.class), 17);
        } else if(v.getId() == R.id.leftBtn) {
            // Switching to gesture login is allowed only when the restored user has the gesture
            // flag "T". Otherwise a toast is shown and the form stays.
            AppUtils.hideKeyboard(this);

            if (currentUser != null && !TextUtils.isEmpty(currentUser.getIsGestureOpened()) && "T".equals(currentUser.getIsGestureOpened()) ) {
                scrollView.setVisibility(View.GONE);
                findViewById(R.id.glLayout).setVisibility(View.VISIBLE);
            }else{
                ToastUtils.show(getString(R.string.app_msg_account_lock));
            }

        } else if(v.getId() == R.id.rightBtn) {

            // Leaves the gesture pad for the form in password mode. reset clears any half-drawn
            // path so it doesn't remain on the pad.
            gestureLockLayout.reset();
            scrollView.setVisibility(View.VISIBLE);
            findViewById(R.id.glLayout).setVisibility(View.GONE);
            passwordInput.setVisibility(View.VISIBLE);
            verifyCodeInput.setVisibility(View.GONE);
            getCodeButton.setVisibility(View.GONE);
            findViewById(R.id.withPwdBtn).setVisibility(View.GONE);
            findViewById(R.id.withVerifyCodeBtn).setVisibility(View.VISIBLE);

        } else if(v.getId() == R.id.textView2) {

            // Same as rightBtn, but opens the form in verification-code mode with the get-code
            // button visible.
            gestureLockLayout.reset();
            scrollView.setVisibility(View.VISIBLE);
            findViewById(R.id.glLayout).setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            verifyCodeInput.setVisibility(View.VISIBLE);
            getCodeButton.setVisibility(View.VISIBLE);
            findViewById(R.id.withPwdBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.withVerifyCodeBtn).setVisibility(View.GONE);

        } else if(v.getId() == R.id.withPwdBtn) {

            // These two buttons toggle between password and code inputs. doLogin decides which
            // login to send only from passwordInput's visibility, so these visibility changes are
            // what select the mode.
            passwordInput.setVisibility(View.VISIBLE);
            verifyCodeInput.setVisibility(View.GONE);
            getCodeButton.setVisibility(View.GONE);
            findViewById(R.id.withPwdBtn).setVisibility(View.GONE);
            findViewById(R.id.withVerifyCodeBtn).setVisibility(View.VISIBLE);

        } else if(v.getId() == R.id.withVerifyCodeBtn) {

            passwordInput.setVisibility(View.GONE);
            verifyCodeInput.setVisibility(View.VISIBLE);
            getCodeButton.setVisibility(View.VISIBLE);
            findViewById(R.id.withPwdBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.withVerifyCodeBtn).setVisibility(View.GONE);

        }
    }

    // 发送登录验证码
    private void sendVerifyCode(){
        // The scroll back to contentView is scheduled before validation, so it runs even when the
        // phone number is rejected.
        AppUtils.hideKeyboard(this);
        contentView.postDelayed(new SendCodeDelayedRunnable(this), 200);
        if ( !AppUtils.isPhoneNumber(accountInput.getText().toString().trim())) {
            ToastUtils.show(R.string.tab_login_text_invalidphone);
            return;
        }

        // The button stays disabled while the request runs. SendCodeCallback either starts the
        // countdown or restores the button.
        getCodeButton.setEnabled(false);
        getCodeButton.setText(R.string.tab_login_btn_sendingcode);

        showLayout();

        new CodeService(new SendCodeCallback(this),this).sendCode(accountInput.getText().toString().trim(),"1");
    }

    // 登录
    public void doLogin() {
        AppUtils.hideKeyboard(this);
        contentView.postDelayed(new LoginDelayedRunnable(this), 200);

        if ( !AppUtils.isPhoneNumber(accountInput.getText().toString().trim())) {
            ToastUtils.show(R.string.tab_login_text_invalidphone);
            return;
        }

        // The mode comes from which input is visible. If neither input is visible, nothing is
        // sent.
        if (passwordInput.getVisibility() == View.VISIBLE) {

            if (TextUtils.isEmpty(passwordInput.getText().toString())) {

                ToastUtils.show(R.string.tab_login_text_pwd);

                return;

            }

            showLayout();

            // Recreates the service if it was cleared, so a login is never attempted with a null
            // userService.
            if (userService == null) {
                userService = new UserService(this, this);
            }

            // Cancels any earlier login still in flight, so only the newest request's result is
            // handled.
            if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
                loginSubscription.unsubscribe();
            }

            // A password login passes the password with "1" and no code. A code login below passes
            // only the account and the code.
            loginSubscription = userService.login(accountInput.getText().toString().trim(), passwordInput.getText().toString(), "1", null);

        } else if (verifyCodeInput.getVisibility() == View.VISIBLE) {

            if (TextUtils.isEmpty(verifyCodeInput.getText().toString())) {
                ToastUtils.show(R.string.tab_login_text_vercode);
                return;
            }

            showLayout();


            if(userService == null){
                userService = new UserService(this,this);
            }

            if(loginSubscription != null && !loginSubscription.isUnsubscribed()){
                loginSubscription.unsubscribe();
            }

            loginSubscription = userService.login(accountInput.getText().toString().trim(), null, null, verifyCodeInput.getText().toString());
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {

        super.onActivityResult(reqCode, resCode, data);


        // Both request codes are handled the same way. The returned "account" fills the account
        // field, the password is cleared, and focus and the keyboard move to the password input. A
        // missing result or missing extras leaves the form untouched.
        if (reqCode == 16) {

            if (resCode == Activity.RESULT_OK && data != null) {

                Bundle result = data.getExtras();
                if (result != null) {

                    String account = result.getString("account", "");

                    accountInput.setText(account);
                    passwordInput.setText("");

                    passwordInput.requestFocus();

                    AppUtils.showKeyboard(passwordInput);

                }
            }

        } else if (reqCode == 17) {

            if (resCode == Activity.RESULT_OK && data != null) {

                Bundle result = data.getExtras();
                if (result != null) {

                    String account = result.getString("account", "");

                    accountInput.setText(account);
                    passwordInput.setText("");

                    passwordInput.requestFocus();

                    AppUtils.showKeyboard(passwordInput);

                    // 这里是子Activity传回来的Bundle

                }
            }
        }
    }

    // 处理返回按钮
    @Override
    public void onBackPressed() {
        // Back on the login screen exits the app instead of returning to a previous screen.
        AppUtils.exitApp(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the base class already has the debounce setting while it
        // creates the activity.
        setDebounceEnabled(true); // 设置不可重复单击

        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_login);

        // 初始化数据
        userService = new UserService(this, this);

        initViews();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the countdown so it no longer posts updates to views of a destroyed activity.
        removeCallbacks(countdownTask);

        if(loadingHelper!=null){
            loadingHelper.release();
        }
    }

    /**
     * Saves the code expiry as an absolute time in the "config" preferences under "logincode",
     * then restarts the visible countdown. For example, seconds = 60 stores now + 60000 ms.
     */
    public void saveLoginCode(int seconds) {

        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        sp.edit().putLong("logincode", AppUtils.getCurrentTime() + seconds * 1000).commit();

        // Removing the old task before posting the new one keeps two countdowns from racing on the
        // same button.
        removeCallbacks(countdownTask);
        countdownTask = new LoginCodeCountdownRunnable(this,seconds);
        post(countdownTask);
    }

    // 检查应用有没有更新
    public void checkAppUpdate(){
        // Sends the "miriren" key and this build's version code. UpdateCheckCallback shows a
        // dialog only if the server returns update data.
        new CodeService(new UpdateCheckCallback(this),this).postCheckUpdate("miriren", AppUtils.getVersionCode(this));
    }

    // 重写的CallBack事件
    @Override
    public void onLoadData() {
        finish();
    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onResponse(String data, String apiPath) {

        // Only the "user/login" path is handled. GestureLoginCallback relies on this, passing its
        // method string through unchanged.
        if ("user/login".equals(apiPath)) {

            // Called on both the response and the error path, as in onError.
            delayRun(0);

            JsonResult result = JsonUtils.parseResult(data, LoginInfo.class);

            // The outcome is decided by verify.sign being exactly "success". Any other value shows
            // verify.desc.
            if (result.verify.sign.equals("success")) {

                // Looks up the locally stored record with the same user id to carry over its
                // gesture setting.
                UserInfo existsUser = UserSession.getInstance().getUserInfo(((LoginInfo) result.data).getUser().getId());

                // Copies the local gesture flag onto the new user object, because saveUserInfo below
                // stores this object.
                if(existsUser !=null && "T".equals(existsUser.getIsGestureOpened()) ){
                    ((LoginInfo) result.data).getUser().setIsGestureOpened("T");
                }

                // 计算登陆者有无审批权限
                if(((LoginInfo) result.data).getUser().getRole()!= null){
                    // The user may approve when the role level is at least the apply type's level.
                    // For example, role 3 against apply type 2 gives true, role 1 against 2 gives
                    // false, and a null role gives false.
                    if(((LoginInfo) result.data).getUser().getRole().getLevel() >= ((LoginInfo) result.data).getUser().getApplyType().getLevel()) {
                        ((LoginInfo) result.data).getUser().setHasApplyPermission(true); // 有审批权限
                    }else{
                        ((LoginInfo) result.data).getUser().setHasApplyPermission(false); // 无审批权限
                    }
                }else{
                    ((LoginInfo) result.data).getUser().setHasApplyPermission(false); // 无审批权限
                }

                ((LoginInfo) result.data).getUser().setLastLoginTime(AppUtils.getCurrentTime()); // 重新设置最后登录时间
                // The saved user carries the new lastLoginTime, so the next initViews restores
                // this account first.
                UserSession.getInstance().saveUserInfo(((LoginInfo) result.data).getUser());

                // 刷新缓存
                AppConfig.refreshLoginState();

                AppUtils.onUserLogin(this);

                // MainActivity receives the whole LoginInfo as a Serializable extra under
                // "logininfo". This activity is not finished here.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("logininfo", (Serializable) result.data);
                startActivity(intent);
                AppUtils.overridePageTransition(this);

            } else {
                ToastUtils.show(result.verify.desc);
            }

        }

    }

    @Override
    public void onError(ApiException exception) {

        // Clears the loading state before the error toast, as onResponse does.
        delayRun(0);

        ToastUtils.show(exception.getDisplayMessage());

    }

    /**
     * 手势登录
     * @param pwds 手势
     */
    public void loginByGesture(ArrayList<Integer> pwds) {
        // Builds the pattern string by joining the indices without separators. For example, [0, 4,
        // 8, 5] becomes "0485".
        String pattern = "";

        for (int i = 0; i < pwds.size(); i++) {
            pattern += String.valueOf(pwds.get(i));
        }

        showLayout();

        if(loginSubscription != null && !loginSubscription.isUnsubscribed()){
            loginSubscription.unsubscribe();
        }

        // Gesture login uses its own UserService with a gesture callback, not userService. The
        // account comes from the title text filled in when the last user was restored.
        loginSubscription = new UserService(new GestureLoginCallback(this),this).login(accountTextView.getText().toString().trim(), pattern, "2",null);
    }

    // 提示更新
    private void showUpdateDialog(UpdateDataInfo data) {

        AppDialog dialog = new AppDialog(this, R.style.dialog);
        View layoutView = getLayoutInflater().inflate(R.layout.dialog_msg_box, null);

        dialog.setContentView(layoutView);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setWindowAnimations(R.style.dialogWindowAnim);

        Display d = getWindowManager().getDefaultDisplay();
        // The dialog is 80% of the display width. For example, 1080 px gives 864 px.
        wl.width = (int) (d.getWidth() * 0.8);
        dialog.getWindow().setAttributes(wl);

        // Touches outside don't close the dialog, so the buttons and the cancel listener decide
        // what happens.
        dialog.setCanceledOnTouchOutside(false); // 点击屏幕外不会有反应

        TextView textView = layoutView.findViewById(R.id.info);

        TextView updateContent = layoutView.findViewById(R.id.updateContent);
        Button btnOk = layoutView.findViewById(R.id.update_btn_ok);
        Button btnCancel = layoutView.findViewById(R.id.update_btn_cancel);

        String versionName = data.getVersionName();
        String memo = data.getMemo();

        // Null fields become empty strings so the message never shows the text "null".
        if (versionName == null) {
            versionName = "";
        }

        if (memo == null) {
            memo = "";
        }

        // "F" marks an optional update. Any other value adds the forced-update notice between the
        // version lines and the update notes.
        if (data.getIsImmediatelyUpdate().equals("F")) {
            updateContent.setText(getString(R.string.app_msg_newversion_alert) + versionName + "\n" + getString(R.string.app_msg_curversion_alert) + AppUtils.getVersionName(this) + "\n\n" + getString(R.string.app_msg_updatecontent_alert) + "\n" + memo);
        } else {
            updateContent.setText(getString(R.string.app_msg_newversion_alert) + versionName + "\n" + getString(R.string.app_msg_curversion_alert) + AppUtils.getVersionName(this) + "\n\n" + getString(R.string.app_msg_force_alert) + "\n\n" + getString(R.string.app_msg_updatecontent_alert) + "\n" + memo);
        }

        btnCancel.setOnClickListener(new UpdateCancelClickListener(this, dialog));

        btnOk.setOnClickListener(new UpdateConfirmClickListener(this, data, dialog));

        // dialog.cancel() from the cancel button also reaches this listener, so the button and any
        // other cancel share one handler.
        dialog.setOnCancelListener(new UpdateDialogCancelListener(this, data));

        dialog.show();
    }

    @Override
    public void closeActivity() {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    /**
     * 表单滚动区域铺满页面
     */
    static class LoginButtonPostRunnable implements Runnable {
        private final LoginActivity activity;

        LoginButtonPostRunnable(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Replaces the scroll view's layout params with MATCH_PARENT in both directions. It
            // runs from the post in initViews, after the first layout.
            activity.scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 显示账号输入的键盘（手势登录界面时不显示）
     */
    static class AccountInputDelayedRunnable implements Runnable {
        private final LoginActivity activity;

        AccountInputDelayedRunnable(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (activity.scrollView.getVisibility() == View.VISIBLE) {
                AppUtils.showKeyboard(activity.accountInput);
            }
        }
    }

    /**
     * 键盘收起后滚回顶部
     */
    static class SendCodeDelayedRunnable implements Runnable {
        private final LoginActivity activity;

        SendCodeDelayedRunnable(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs 200 ms after the keyboard is hidden so the scroll applies to the resized
            // layout.
            AppUtils.scrollToView(activity, activity.contentView);
        }
    }

    /**
     * Behaves exactly like SendCodeDelayedRunnable and is used from doLogin.
     */
    static class LoginDelayedRunnable extends SendCodeDelayedRunnable {
        LoginDelayedRunnable(LoginActivity activity) {
            super(activity);
        }
    }

    /**
     * 发送登录验证码的结果：成功后开始倒计时，失败时恢复按钮
     */
    static class SendCodeCallback implements HttpOnNextListener {
        private final LoginActivity activity;

        SendCodeCallback(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            activity.delayRun(0);
            JsonResult<SmsCode> res = JsonUtils.parseResult(result, SmsCode.class);
            // Success needs both a "success" sign and a non-null data body. Otherwise the server
            // message is shown and the button is restored.
            if ("success".equals(res.verify.sign) && res.data != null) {
                ToastUtils.show(R.string.sms_send_success_pls_wating_and_dont_repeatly_send);
                // expireTime is parsed as whole seconds. A null or non-numeric value makes
                // Integer.parseInt throw.
                activity.saveLoginCode(Integer.parseInt(res.data.expireTime));
            } else {
                ToastUtils.show(res.verify.desc);
                resetButton();
            }
        }

        @Override
        public void onError(ApiException e) {
            activity.delayRun(0);
            ToastUtils.show(e.getDisplayMessage());
            resetButton();
        }

        /**
         * Returns the button to its clickable "get code" state after any failure.
         */
        private void resetButton() {
            activity.getCodeButton.setEnabled(true);
            activity.getCodeButton.setText(R.string.get_code);
        }
    }

    /**
     * 发送验证码接口返回的数据，expireTime 为有效秒数
     */
    static class SmsCode {
        String expireTime;
    }

    /**
     * 验证码倒计时：每秒更新按钮，结束后恢复按钮
     */
    static class LoginCodeCountdownRunnable implements Runnable {
        private final LoginActivity activity;
        private int seconds;

        LoginCodeCountdownRunnable(LoginActivity activity, int seconds) {
            this.activity = activity;
            this.seconds = seconds;
        }

        @Override
        public void run() {
            // Counts down once per second, then restores the button. For example, seconds = 3
            // shows 3, 2, 1 over three runs, and the fourth run re-enables the button.
            if (seconds <= 0) {
                activity.getCodeButton.setEnabled(true);
                activity.getCodeButton.setText(R.string.get_code);
                return;
            }
            activity.getCodeButton.setEnabled(false);
            activity.getCodeButton.setText(activity.getString(R.string.time_down_format, seconds));
            seconds--;
            // Reposts this same instance, which lets removeCallbacks(countdownTask) stop the chain
            // at any step.
            activity.postDelayed(this, 1000);
        }
    }

    /**
     * 版本检查结果：有新版本（data 不为 null）时显示更新对话框
     */
    static class UpdateCheckCallback implements HttpOnNextListener {
        private final LoginActivity activity;

        UpdateCheckCallback(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            JsonResult<UpdateDataInfo> res = JsonUtils.parseResult(result, UpdateDataInfo.class);
            if ("success".equals(res.verify.sign)) {
                // Skips the dialog when there's no update data or the activity is finishing, since
                // the dialog needs a live window.
                if (res.data != null && !activity.isFinishing()) {
                    activity.showUpdateDialog(res.data);
                }
            } else {
                ToastUtils.show(res.verify.desc);
            }
        }

        @Override
        public void onError(ApiException e) {
            ToastUtils.show(e.getDisplayMessage());
        }
    }

    /**
     * 手势登录结果：与密码登录相同处理，之后清除手势以便重新绘制
     */
    static class GestureLoginCallback implements HttpOnNextListener {
        private final LoginActivity activity;

        GestureLoginCallback(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            // Reuses the activity's login handling, then clears the drawn pattern whether login
            // succeeded or not, so the pad is ready for another try.
            activity.onResponse(result, method);
            activity.gestureLockLayout.reset();
        }

        @Override
        public void onError(ApiException e) {
            activity.onError(e);
            activity.gestureLockLayout.reset();
        }
    }

    /**
     * 以后再说：取消对话框，强制更新时由取消监听退出应用
     */
    static class UpdateCancelClickListener implements View.OnClickListener {
        private final LoginActivity activity;
        private final AppDialog dialog;

        UpdateCancelClickListener(LoginActivity activity, AppDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // cancel rather than dismiss, so the OnCancelListener set in showUpdateDialog runs.
            dialog.cancel();
        }
    }

    static class UpdateConfirmClickListener extends UpdateConfirm {
        /**
         * Forwards the activity, update data and dialog to UpdateConfirm, which holds the confirm
         * behavior.
         */
        UpdateConfirmClickListener(LoginActivity activity, UpdateDataInfo data, AppDialog dialog) {
            super(activity, data, dialog);
        }
    }

    static class UpdateDialogCancelListener extends UpdateCancel {
        /**
         * Forwards the activity and update data to UpdateCancel, which holds the behavior run when
         * the dialog is cancelled.
         */
        UpdateDialogCancelListener(LoginActivity activity, UpdateDataInfo data) {
            super(activity, data);
        }
    }

}
