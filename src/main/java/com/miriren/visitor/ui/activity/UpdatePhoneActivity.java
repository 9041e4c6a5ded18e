/*
 * Form for changing the account's phone number with an SMS verification code. sendCode checks the
 * number, disables the send button and requests a code through SendCodeListener. On success it
 * starts a countdown whose end time is saved in the config preferences, so a reopened screen
 * resumes it in initView. submit checks the number and code and calls updatePhone through a
 * UserService whose listener is this activity, so the result arrives in onResponse under the
 * action user/updatePhone. CountdownRunnable posts itself again each second and is removed on back
 * and in onDestroy.
 */
package com.miriren.visitor.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.JsonObject;
import com.miriren.visitor.R;
import com.miriren.visitor.api.CodeService;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.LoadingHelper;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import rx.Subscription;

public class UpdatePhoneActivity extends BaseActivity {
    EditText phoneEdit;
    EditText codeEdit;
    Button sendCodeButton;
    Button submitButton;
    ScrollView scrollView;
    View rootView;

    Runnable countdownRunnable;

    /**
     * Created in onCreate and recreated in submit only if null. updatePhone results come back
     * through this activity's onResponse.
     */
    public UserService phoneService;
    public CodeService codeService;
    /**
     * Holds the latest updatePhone call. If it is still running, a new submit unsubscribes it so
     * that only one result is handled.
     */
    Subscription updateSubscription;

    int maxRetry;
    int retryCount;
    int stateCode;

    LoadingHelper timer;

    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) return;
        if (v.getId() == R.id.back_button) {
            // The countdown is removed before finishing so it stops posting itself again.
            removeCallbacks(countdownRunnable);
            finish();
        } else if (v.getId() == R.id.reg_get_code) {
            //获取验证码
            sendCode();
        } else if (v.getId() == R.id.reg_submit_btn) {
            //提交数据
            submit();
        }
    }

    private void submit() {
        AppUtils.hideKeyboard(this);
        // The scroll to the top is posted 200 ms ahead, after the keyboard is hidden, and it runs
        // even when a check below returns early.
        rootView.postDelayed(new SubmitScrollRunnable(this), 200);
        if (!AppUtils.isPhoneNumber(phoneEdit.getText().toString())) {
            ToastUtils.show(R.string.error_message_phone_format);
            return;
        }
        //检测验证码是否为空
        if (TextUtils.isEmpty(codeEdit.getText().toString())) {
            ToastUtils.show(R.string.auth_code_empty);
            return;
        }
        //显示加载
        showLayout();
        //开始请求接口
        if (phoneService == null)
            phoneService = new UserService(this, this);
        if (updateSubscription != null && !updateSubscription.isUnsubscribed())
            updateSubscription.unsubscribe();
        updateSubscription = phoneService.updatePhone(phoneEdit.getText().toString(), codeEdit.getText().toString());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_update_phone);
        phoneService = new UserService(this, this);
        codeService = new CodeService(this, this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the stored runnable breaks the countdown chain, so it does not keep touching
        // the button after destruction.
        removeCallbacks(countdownRunnable);
        if (timer != null)
            timer.release();
    }

    private void initView() {
        findViewById(R.id.back_button).setOnClickListener(this);
        phoneEdit = findViewById(R.id.reg_phone_number);
        codeEdit = findViewById(R.id.reg_auth_code);

        sendCodeButton = findViewById(R.id.reg_get_code);
        submitButton = findViewById(R.id.reg_submit_btn);
        scrollView = findViewById(R.id.scrollView);
        rootView = findViewById(R.id.root_view);

        // Posted so that the ScrollView's layout params change after the first layout pass.
        submitButton.post(new SubmitButtonLayoutRunnable(this));
        // A saved deadline later than now resumes the countdown with the whole seconds left. A
        // deadline 45 500 ms ahead gives 45 through integer division. The default of 0 never
        // passes this test.
        long deadlineMillis = getSharedPreferences("config", Context.MODE_PRIVATE).getLong("updatephonecode", 0L);
        if (deadlineMillis > AppUtils.getCurrentTime()) {
            startCountdown((int) ((deadlineMillis - AppUtils.getCurrentTime()) / 1000));
        }

        submitButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);

        phoneEdit.postDelayed(new PhoneInputFocusRunnable(this), 200);
    }

    private void sendCode() {
        AppUtils.hideKeyboard(this);
        rootView.postDelayed(new SendCodeScrollRunnable(this), 200);
        if (!AppUtils.isPhoneNumber(phoneEdit.getText().toString())) {
            ToastUtils.show(R.string.error_message_phone_format);
            return;
        }
        // The button is disabled before the request so a second tap can't send another code.
        // SendCodeListener enables it again on failure.
        sendCodeButton.setEnabled(false);
        sendCodeButton.setText(R.string.auth_code_resend);
        //显示加载
        showLayout();
        //开始请求验证码
        new CodeService(new SendCodeListener(this), this).sendCode(phoneEdit.getText().toString(), "1");
    }

    public void startCountdown(int seconds) {
        // Persists the end time as now + seconds × 1000 ms (60 gives 60 000 ms) so a reopened
        // screen can resume the countdown. commit writes synchronously.
        getSharedPreferences("config", Context.MODE_PRIVATE).edit().putLong("updatephonecode", AppUtils.getCurrentTime() + seconds * 1000).commit();
        // Any running countdown is removed first, so a restart never leaves two runnables driving
        // the same button.
        removeCallbacks(countdownRunnable);
        countdownRunnable = new CountdownRunnable(this, seconds);
        // Posted with no delay, so the first tick shows the full count straight away.
        post(countdownRunnable);
    }

    //接口返回数据
    @Override
    public void onResponse(String data, String action) {
        // Only the user/updatePhone action is handled here; other actions that reach this activity
        // are ignored.
        if ("user/updatePhone".equals(action)) {
            JsonResult<Object> result = JsonUtils.parseResult(data, Object.class);
            // On success the screen finishes after the toast and the user-info notification. On
            // failure delayRun(0) is called and the screen stays open with the server's message.
            if (result.verify.sign.equals("success")) {
                ToastUtils.show(result.verify.desc);
                AppUtils.notifyUserInfoChanged(this);
                finish();
            } else {
                delayRun(0);
                ToastUtils.show(result.verify.desc);
            }
        }
    }

    @Override
    public void onError(ApiException ex) {
        //请求接口失败
        delayRun(0);
        ToastUtils.show(ex.getDisplayMessage());
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    public void onDataLoaded() {

    }

    /**
     * 键盘收起后滚回页面顶部
     */
    static class SubmitScrollRunnable implements Runnable {
        private final UpdatePhoneActivity activity;

        SubmitScrollRunnable(UpdatePhoneActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            AppUtils.scrollToView(activity, activity.rootView);
        }
    }

    /**
     * 布局完成后让 ScrollView 占满剩余高度
     */
    static class SubmitButtonLayoutRunnable implements Runnable {
        private final UpdatePhoneActivity activity;

        SubmitButtonLayoutRunnable(UpdatePhoneActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 进入页面 200ms 后聚焦手机号输入框并弹出键盘
     */
    static class PhoneInputFocusRunnable implements Runnable {
        private final UpdatePhoneActivity activity;

        PhoneInputFocusRunnable(UpdatePhoneActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            AppUtils.showKeyboard(activity.phoneEdit);
        }
    }

    static class SendCodeScrollRunnable extends SubmitScrollRunnable {
        SendCodeScrollRunnable(UpdatePhoneActivity activity) {
            super(activity);
        }
    }

    /**
     * 发送验证码的结果：成功后按 expireTime（秒）开始倒计时，失败时恢复按钮
     */
    static class SendCodeListener implements HttpOnNextListener {
        private final UpdatePhoneActivity activity;

        SendCodeListener(UpdatePhoneActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            activity.delayRun(0);
            JsonResult<JsonObject> res = JsonUtils.parseResult(result, JsonObject.class);
            if ("success".equals(res.verify.sign)) {
                ToastUtils.show(R.string.sms_send_success_pls_wating_and_dont_repeatly_send);
                int seconds = 60;
                // The count defaults to 60 seconds. A non-null expireTime in the response data
                // replaces it, read as whole seconds.
                if (res.data != null && res.data.has("expireTime") && !res.data.get("expireTime").isJsonNull()) {
                    seconds = res.data.get("expireTime").getAsInt();
                }
                activity.startCountdown(seconds);
            } else {
                // On a failed sign the button is restored to its get-code state so the user can
                // try again.
                activity.sendCodeButton.setEnabled(true);
                activity.sendCodeButton.setText(R.string.get_code);
                AppUtils.handleFailure(activity, res);
            }
        }

        @Override
        public void onError(ApiException e) {
            activity.delayRun(0);
            activity.sendCodeButton.setEnabled(true);
            activity.sendCodeButton.setText(R.string.get_code);
            ToastUtils.show(e.getDisplayMessage());
        }
    }

    /**
     * 验证码倒计时：每秒重新投递自身，到 0 时恢复按钮
     */
    static class CountdownRunnable implements Runnable {
        private final UpdatePhoneActivity activity;
        private int countdown;

        CountdownRunnable(UpdatePhoneActivity activity, int seconds) {
            this.activity = activity;
            this.countdown = seconds;
        }

        @Override
        public void run() {
            // Starting at 3, the button shows 3, 2 and 1 one second apart, and the fourth run
            // enables it again. A start of 0 or less enables it on the first run.
            if (countdown <= 0) {
                activity.sendCodeButton.setEnabled(true);
                activity.sendCodeButton.setText(R.string.get_code);
                return;
            }
            activity.sendCodeButton.setEnabled(false);
            activity.sendCodeButton.setText(activity.getString(R.string.time_down_format, countdown));
            countdown--;
            // The runnable posts itself again, so only removeCallbacks on the same stored instance
            // stops the chain.
            activity.postDelayed(this, 1000);
        }
    }
}
