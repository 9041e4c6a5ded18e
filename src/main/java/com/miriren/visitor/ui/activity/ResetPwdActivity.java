/*
 * Lets the logged-in user change their password. The prompt shows the user's phone with the middle
 * digits masked. `submitPassword` checks the old, new and confirm fields in order and sends
 * `UserService.updatePassword`, whose reply returns to `onResponse` under "user/update/sysPwd".
 * Success shows the server's message and closes the screen. "tokenFail" and "userFail" replies log
 * the user out.
 */
package com.miriren.visitor.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.miriren.visitor.R;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.views.emoji.EmojiTextView;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.LoadingHelper;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.api.CodeService;
import com.miriren.visitor.data.session.UserSession;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import rx.Subscription;

public class ResetPwdActivity extends BaseActivity implements View.OnClickListener {
    Subscription updateSubscription;

    @Override
    public void onClick(View v) {
        // Fast repeat taps are dropped. The submit button is the view with id `account_back`, so
        // that id routes to `submitPassword`.
        if (AppUtils.isFastClick()) {  //单击防抖动
            return;
        }
        if (v.getId() == R.id.img_back) {
            removeCallbacks(pendingTask);
            finish();
        } else if (v.getId() == R.id.account_back) {
            submitPassword();
        }
    }

    int retryCount, maxRetry, stateCode, waitSeconds;
    Runnable pendingTask;
    EditText oldPwdEdit, newPwdEdit, confirmPwdEdit;
    Button submitButton;
    ScrollView scrollView;
    View contentView;
    LoadingHelper loadingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setDebounceEnabled(true);
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_reset_pwd);
        // This activity is the listener, so the update reply arrives in `onResponse` and failures
        // in `onError`.
        userService = new UserService(this, this);
        codeService = new CodeService(this, this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeCallbacks(pendingTask);
        if (loadingHelper != null) {
            loadingHelper.release();
        }
    }

    private void initViews() {
        findViewById(R.id.img_back).setOnClickListener(this);
        EmojiTextView prompt = findViewById(R.id.prompt);
        String phone = UserSession.getInstance().getUserInfo().getPhone();
        // mask the middle digits of the phone number
        String showPhone = phone.substring(0, 3) + "****" + phone.substring(7, 11);
        // Every "%" in the prompt string is replaced by the masked number.
        prompt.setEmojiText(getString(R.string.reset_password_1).replace("%", showPhone));
        oldPwdEdit = findViewById(R.id.old_password);
        newPwdEdit = findViewById(R.id.new_password);
        confirmPwdEdit = findViewById(R.id.confirm_new_password);
        submitButton = findViewById(R.id.account_back);
        scrollView = findViewById(R.id.scroll_sign_up);
        contentView = findViewById(R.id.content_scroll_sign_up);
        submitButton.post(new Runnable() {
            @Override
            public void run() {
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
            }
        });
        submitButton.setOnClickListener(this);
        oldPwdEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showKeyboard(oldPwdEdit);
            }
        }, 200);
    }

    public UserService userService;
    public CodeService codeService;

    private void submitPassword() {
        // Checks run in order: old password present, new password present, new password at least 6
        // characters, new different from old, confirmation equal to new. Unlike sign-up, a failure
        // only shows a toast and leaves focus where it is.
        AppUtils.hideKeyboard(this);
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.scrollToView(ResetPwdActivity.this, contentView);
            }
        }, 200);
        if (!TextUtils.isEmpty(oldPwdEdit.getText().toString())) {
            if (!TextUtils.isEmpty(newPwdEdit.getText().toString())) {
                if (newPwdEdit.getText().toString().length() >= 6) {
                    // Reusing the old password as the new one is refused.
                    if (!newPwdEdit.getText().toString().equals(oldPwdEdit.getText().toString())) {
                        if (confirmPwdEdit.getText().toString().equals(newPwdEdit.getText().toString())) {
                            showLayout();
                            if (userService == null) {
                                userService = new UserService(this, this);
                            }
                            // Cancels an update still in flight, so repeated submits do not each
                            // deliver a reply.
                            if (updateSubscription != null && !updateSubscription.isUnsubscribed()) {
                                updateSubscription.unsubscribe();
                            }
                            // Both passwords are sent untrimmed, exactly as typed.
                            updateSubscription = userService.updatePassword(oldPwdEdit.getText().toString(), newPwdEdit.getText().toString());
                        } else {
                            ToastUtils.show(R.string.toast_password_error_2);
                        }
                    } else {
                        ToastUtils.show(R.string.toast_reset_password_error_2);
                    }
                } else {
                    ToastUtils.show(R.string.toast_password_error_1);
                }
            } else {
                ToastUtils.show(R.string.toast_reset_password_error);
            }
        } else {
            ToastUtils.show(R.string.toast_old_password_error);
        }
    }

    @Override
    public void onResponse(String result, String callFlag) {
        // The body is parsed with `Object` as the data type, since only the verify sign and
        // description are read.
        if ("user/update/sysPwd".equals(callFlag)) {
            JsonResult res = JsonUtils.parseResult(result, Object.class);
            if (res.verify.sign.equals("success")) {
                ToastUtils.show(res.verify.desc);
                finish();
            } else {
                delayRun(0);
                ToastUtils.show(res.verify.desc);
                if (res.verify.sign.equals("tokenFail") || res.verify.sign.equals("userFail")) {
                    AppUtils.logout(this);
                }
            }
        }
    }

    @Override
    public void onError(ApiException error) {
        delayRun(0);
        ToastUtils.show(error.getDisplayMessage());
    }

    @Override
    public void onLoadData() {
        finish();
    }

    @Override
    protected void handleMessage(Message msg) {
    }

    @Override
    public void onDataLoaded() {

    }
}
