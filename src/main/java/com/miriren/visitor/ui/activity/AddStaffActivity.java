/*
 * Form for adding a user with a phone number, a name and a role. The role comes from a picker that
 * offers two roles, STAFF and FRONT. RolePickListener stores the chosen role in selectedRole and
 * shows its name. submit() checks the phone, then the name, then the role, and stops at the first
 * failure with a toast. After that it shows loading and calls UserService.addStaff with the
 * logged-in user's company id. AddStaffCallback hides loading; on success it shows the server's
 * message, sends the refresh broadcast and closes the page.
 */
package com.miriren.visitor.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConstants.UserRole;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

// 添加用户
public class AddStaffActivity extends BaseActivity {

    /**
     * Its text is checked with AppUtils.isPhoneNumber and sent, both after trimming.
     */
    EditText phoneInput;
    EditText nameInput;
    /**
     * Shows the name of the role chosen in the picker.
     */
    TextView roleText;
    // 角色选项
    List<UserRole> roleOptions=new ArrayList<>();
    // 已选择的角色
    UserRole selectedRole;
    // 拾取器
    OptionsPickerView rolePicker;

    // 事件订阅
    Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置内容页面
        setContentLayout(R.layout.activity_add_staff);
        // 初始化视图
        initViews();
    }

    private void initViews() {
        // Back, submit and role selection all go through onClick below.
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.btnSubmit).setOnClickListener(this);
        findViewById(R.id.btnSelectRole).setOnClickListener(this);

        phoneInput=findViewById(R.id.etPhone);
        nameInput=findViewById(R.id.etName);
        roleText=findViewById(R.id.tvRole);
    }

    // 显示角色选择器
    private void showRolePicker() {
        // The picker is built once, on first use. Later calls reuse it, so the role options and
        // the index mapping in RolePickListener stay the same.
        if (rolePicker == null) {
            // 数据准备
            roleOptions.clear();
            roleOptions.add(UserRole.STAFF);
            roleOptions.add(UserRole.FRONT);
            // 实例化拾取器
            final OptionsPickerBuilder builder = new OptionsPickerBuilder(this, new RolePickListener(this));
            builder.setTitleText(getString(R.string.txt_choose_role));
            builder.setSubmitColor(Color.BLACK);
            builder.setCancelColor(Color.BLACK);
            // Attaches the picker to the activity's content view.
            builder.setDecorView(getWindow().getDecorView().findViewById(android.R.id.content));
            builder.setContentTextSize(20);
            rolePicker = builder.build();
            // A single column whose item index matches roleOptions, so options1 can index into
            // that list directly.
            rolePicker.setPicker(roleOptions, null, null);
        }
        // 显示拾取器
        rolePicker.show();
    }

    @Override
    public void onClick(View v) {
        // Taps flagged by AppUtils.isFastClick() are ignored, so a double tap on submit does not
        // go on to send twice.
        if (AppUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.ivBack) {
            // 关闭本页
            finish();
        } else if (v.getId() == R.id.btnSubmit) {
            // 提交
            submit();
        } else if(v.getId()==R.id.btnSelectRole) {
            // 显示角色选择
            showRolePicker();
        }
    }

    /**
     * The phone number is trimmed both when checked and when sent. The name is checked with
     * TextUtils.isEmpty, which rejects only zero-length text, and it is sent untrimmed.
     */
    public void submit() {
        if(!AppUtils.isPhoneNumber(phoneInput.getText().toString().trim())) {
            // 手机号码校验
            ToastUtils.show(R.string.tip_invalid_phone_number2);
            return;
        }
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            // 名称校验
            ToastUtils.show(R.string.tip_invalid_desc);
            return;
        }
        // selectedRole stays null until a role is chosen through the picker.
        if(selectedRole==null) {
            // 未选择
            ToastUtils.show(R.string.tip_choose_role);
            return;
        }
        // 显示加载对话框
        showLoading();
        // Cancels a submission still in progress before starting another, so only the latest
        // request reports back.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // The company id is taken from the session's current user. Arguments are company id, role
        // code, name and trimmed phone number, in that order.
        subscription = new UserService(new AddStaffCallback(this), this)
                .addStaff(UserSession.getInstance().getUserInfo().getCompanyId(),
                        selectedRole.getCode(),
                        nameInput.getText().toString(),
                        phoneInput.getText().toString().trim());
    }

    @Override
    public void onError(ApiException e) {

    }

    @Override
    protected void handleMessage(Message message) {

    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onResponse(String result, String method) {

    }

    /**
     * 角色选择：记下所选角色并显示其名称
     */
    static class RolePickListener implements OnOptionsSelectListener {
        private final AddStaffActivity activity;

        RolePickListener(AddStaffActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onOptionsSelect(int options1, int options2, int options3, View v) {
            // Ignores an index outside roleOptions, so selectedRole only ever holds one of the
            // listed roles.
            if (options1 < 0 || options1 >= activity.roleOptions.size()) {
                return;
            }
            activity.selectedRole = activity.roleOptions.get(options1);
            // The label shows the role's string value, while submit() sends the role's code.
            activity.roleText.setText(activity.selectedRole.getStringValue());
        }
    }

    /**
     * 添加员工结果：成功时提示并关闭本页，员工列表收到刷新广播后重新加载
     */
    static class AddStaffCallback implements HttpOnNextListener {
        private final AddStaffActivity activity;

        AddStaffCallback(AddStaffActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            activity.hideLoading();
            // The payload type is Object because only the verify block, sign and desc, is used.
            JsonResult<Object> res = JsonUtils.parseResult(result, Object.class);
            if ("success".equals(res.verify.sign)) {
                // On success, the server's desc text is shown as the toast.
                ToastUtils.show(res.verify.desc);
                // setPackage limits delivery of ACTION_REFRESH to receivers in this app's own
                // package.
                activity.sendBroadcast(new Intent(AppUtils.ACTION_REFRESH).setPackage(activity.getPackageName()));
                activity.finish();
            } else {
                // Any sign other than "success" is passed to AppUtils.handleFailure, and the page
                // stays open with the form filled in.
                AppUtils.handleFailure(activity, res);
            }
        }

        @Override
        public void onError(ApiException e) {
            // On an error the page stays open with its inputs intact, so the user can submit
            // again.
            activity.hideLoading();
            ToastUtils.show(e.getDisplayMessage());
        }
    }
}
