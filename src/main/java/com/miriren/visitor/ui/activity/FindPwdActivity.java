/*
 * Lets a user reset a forgotten password by phone number in two steps: the send button checks the
 * number and asks CodeService for an SMS code, and the submit button checks every field and calls
 * UserService.resetPassword. The SMS cooldown is stored in the "config" preferences under
 * "findpwdcode" as an absolute end time in milliseconds, so reopening the screen resumes the
 * countdown on the send button. The reset reply comes back through onResponse, keyed by its method
 * path, and on success the account goes back to the caller with RESULT_OK. countdownTask is shared
 * by startCountdown, the back button and onDestroy, and the last two remove it before leaving.
 */
package com.miriren.visitor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.miriren.visitor.R;
import com.miriren.visitor.api.CodeService;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.LoadingHelper;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;

import rx.Subscription;

/**
 * 找回密码
 */
public class FindPwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate, and created again in submitResetPassword if it is null.
     */
    public UserService userService;
    public CodeService codeService;
    LoadingHelper loadingHelper;


    EditText accountInput;
    EditText codeInput;
    EditText newPwdInput;
    EditText confirmPwdInput;
    Button sendCodeButton;
    Button submitButton;

    int reserved1;
    int reserved2;
    int reserved3;
    int reserved4;
    int reserved5;
    ScrollView scrollView;

    View contentView;

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are ignored, so a double tap cannot send
        // two code or reset requests.
        if(AppUtils.isFastClick()){
            return;
        }
        if (v.getId() == R.id.back) {
            // The countdown is removed before finishing, so its one-second reposting stops.
            removeCallbacks(countdownTask);
            finish();
        } else if (v.getId() == R.id.btn_send_pwd) {
            requestVerifyCode();// 请求验证码
        } else if (v.getId() == R.id.btnSubmit) { // 提交修改密码
            submitResetPassword();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setDebounceEnabled(true);
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_find_pwd);
        userService = new UserService(this, this);
        codeService = new CodeService(this, this);
        initViews();
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeCallbacks(countdownTask);
        if (loadingHelper != null)
            loadingHelper.release();
    }

    @Override
    public void onResponse(String result, String method) {
        // Only the password-reset reply is handled here; replies for any other method name are
        // ignored.
        if ("user/forget/sysPwd".equals(method)) {
            JsonResult jsonResult = JsonUtils.parseResult(result, Object.class);
            // Any sign other than "success" counts as a failure, and the server's desc text is
            // shown in both branches.
            if (jsonResult.verify.sign.equals("success")) {

                ToastUtils.show(jsonResult.verify.desc);
                Intent i = new Intent();
                // Returns the phone number as entered, under the "account" extra.
                i.putExtra("account", accountInput.getText().toString());
                setResult(Activity.RESULT_OK, i);
                finish();
            } else {
                delayRun(0);
                ToastUtils.show(jsonResult.verify.desc);
            }
        }
    }

    @Override
    public void onError(ApiException e) {
        // Failures of requests that use this activity as listener land here; the SMS code request
        // uses its own listener instead.
        delayRun(0);
        ToastUtils.show(e.getDisplayMessage());
    }

    @Override
    public void onLoadData() {
        finish();
    }


    @Override
    public void onDataLoaded() {

    }

    Runnable countdownTask;

    /**
     * Kept so that a second submit can cancel a reset request that is still in flight before it
     * starts a new one.
     */
    Subscription resetSubscription;

    private void submitResetPassword() {
        AppUtils.hideKeyboard(this);
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 200);
        // The checks run in this order: a valid phone number, a non-empty code, a non-empty new
        // password, a length of at least 6, and a matching confirmation. The first one that fails
        // shows its own toast and nothing is sent; for example "12345" fails the length check,
        // while "abcdef" passes it.
        if (AppUtils.isPhoneNumber(accountInput.getText().toString())) {
            if (!TextUtils.isEmpty(codeInput.getText().toString())) {
                if (!TextUtils.isEmpty(newPwdInput.getText().toString())) {
                    if (newPwdInput.getText().toString().length() >= 6) {
                        if (confirmPwdInput.getText().toString().equals(newPwdInput.getText().toString())) {

                            showLayout();
                            if (userService == null)
                                userService = new UserService(this, this);
                            // Drops the earlier reset request if it has not finished, so only the
                            // newest reply is delivered.
                            if (resetSubscription != null && !resetSubscription.isUnsubscribed())
                                resetSubscription.unsubscribe();
                            resetSubscription = userService.resetPassword(accountInput.getText().toString(), newPwdInput.getText().toString(), codeInput.getText().toString());
                        } else {
                            ToastUtils.show(R.string.enter_two_password_dismatch);
                        }
                    } else {
                        ToastUtils.show(R.string.pwd_longer_than_6_tips);
                    }
                } else {
                    ToastUtils.show(R.string.enter_new_pwd);
                }
            } else {
                ToastUtils.show(R.string.enter_code);
            }
        } else {
            ToastUtils.show(R.string.enter_illegal_phone);
        }
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        accountInput = findViewById(R.id.account);
        codeInput = findViewById(R.id.code);
        newPwdInput = findViewById(R.id.new_pwd);
        confirmPwdInput = findViewById(R.id.confirm_pwd);

        scrollView = findViewById(R.id.sl_parent);
        contentView = findViewById(R.id.layout);

        sendCodeButton = findViewById(R.id.btn_send_pwd);
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        // The stored value is the cooldown end time, and the default 0 means no countdown.
        // Remaining seconds use integer division, so 59 500 ms left resumes at 59.
        long time = getSharedPreferences("config", MODE_PRIVATE).getLong("findpwdcode", 0);
        if (time > AppUtils.getCurrentTime()) {
            startCountdown((int) ((time - AppUtils.getCurrentTime()) / 1000));
        }

        submitButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);

        accountInput.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 200);
    }

    private void requestVerifyCode() {
        AppUtils.hideKeyboard(this);
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 200);

        if (AppUtils.isPhoneNumber(accountInput.getText().toString())) {
            // The button stays disabled while the request is pending; onError re-enables it and
            // onSuccess hands it to the countdown.
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(R.string.wating);
            showLayout();
            CodeService request = new CodeService(new CodeService.CodeResultListener() {
                @Override
                public void onSuccess(String mobile, String smsCode, String expireTime) {
                    ToastUtils.show(R.string.sms_send_success_pls_wating_and_dont_repeatly_send);
                    delayRun(0);
                    // expireTime is read as a whole number of seconds; Integer.parseInt throws on
                    // any text that is not a decimal integer.
                    startCountdown(Integer.parseInt(expireTime));
                }

                @Override
                public void onError(ApiException t) {
                    delayRun(0);
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText(R.string.get_code);
                }
            }, this);

            request.sendCode(accountInput.getText().toString(), "1");
        } else {
            ToastUtils.show(R.string.enter_illegal_phone);
        }
    }

    public void startCountdown(int seconds) {
        // The end time is stored first so that initViews can resume it later. For example, 60
        // seconds stores the current time plus 60000 ms, and commit writes it synchronously.
        getSharedPreferences("config", MODE_PRIVATE).edit().putLong("findpwdcode", AppUtils.getCurrentTime() + (seconds * 1000)).commit();
        // Removing the earlier task keeps two countdowns from ticking the same button at once.
        removeCallbacks(countdownTask);
        countdownTask = new Runnable() {
            int countdown = seconds;

            @Override
            public void run() {
                if (sendCodeButton == null || sendCodeButton.getContext() == null) return;
                // With seconds = 3 the button shows 3, 2 and 1 one second apart, and at 0 it is
                // enabled again with the get-code text.
                if (countdown <= 0) {
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText(R.string.get_code);
                    return;
                }

                sendCodeButton.setEnabled(false);
                sendCodeButton.setText(getString(R.string.time_down_format, countdown));

                countdown--;
                postDelayed(this, 1000);
            }
        };

        // The first tick runs right away, so the button shows the full count at once.
        post(countdownTask);
    }
}
