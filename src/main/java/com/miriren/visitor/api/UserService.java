/*
 * Wraps the account and company-membership requests as BaseService calls, each using its path as
 * the listener's key, with reads sent as GET and changes as POST. Two callback types turn answers
 * into plain calls. LoginCallBack parses the answer as LoginInfo and passes on either its user or
 * the failure's sign and message. OnLoadData shows any failure and then signals that loading
 * ended. LoginCallBack does not store the user: later requests carry a token only once the user is
 * saved in UserSession, which AppConfig reads.
 */
package com.miriren.visitor.api;

import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.LoginInfo;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.utils.json.JsonUtils;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import rx.Subscription;

/**
 * 用户相关请求：登录、注册、密码、手机号、实名认证、公司申请与员工
 */
public class UserService extends BaseService {

    public UserService(HttpOnNextListener listener, RxAppCompatActivity activity) {
        super(listener, activity);
    }

    /**
     * type "1" password login, "2" gesture login (password holds the gesture digits); with a null
     * type and password, code is the SMS code.
     */
    public Subscription login(String account, String password, String type, String code) {
        // loginName carries account; the same form serves password, gesture and SMS logins, which
        // the server tells apart by type.
        return post("user/login", "user/login", "loginName", account, "password", password, "type", type, "code", code);
    }

    public Subscription register(String phone, String password, String name) {
        return post("user/register", "user/register", "phone", phone, "password", password, "realName", name);
    }

    public Subscription updatePassword(String oldPwd, String newPwd) {
        // updatePassword proves the user with the old password, while resetPassword below proves
        // the phone with an SMS code instead.
        return post("user/update/sysPwd", "user/update/sysPwd", "oldPwd", oldPwd, "newPwd", newPwd);
    }

    public Subscription resetPassword(String phone, String newPwd, String code) {
        return post("user/forget/sysPwd", "user/forget/sysPwd", "phone", phone, "newPwd", newPwd, "code", code);
    }

    public Subscription updatePhone(String phone, String code) {
        return post("user/updatePhone", "user/updatePhone", "phone", phone, "code", code);
    }

    public Subscription verify(String realName, String idNumber, String imageFileName, String idType, String address) {
        // The ID number goes as idNO, and the photo is named by the fileName that an earlier
        // VisitorService.uploadFile answer returned.
        return post("user/verify", "user/verify", "realName", realName, "idNO", idNumber,
                "imageFileName", imageFileName, "idType", idType, "address", address);
    }

    public Subscription getUserInfo() {
        return get("user/info", "user/info");
    }

    public Subscription setGesturePassword(String digits) {
        return post("user/gesturePwd", "user/gesturePwd", "gesturePwd", digits);
    }

    /** The current user's pending company invitations. */
    public Subscription getApplyingList() {
        return get("companyUser/findApplying", "companyUser/findApplying");
    }

    /** Accepts ("1") or refuses ("2") the current user's application to the company. */
    public Subscription updateApplyStatus(long companyId, String status) {
        return post("companyUser/updateStatus", "companyUser/updateStatus", "companyId", String.valueOf(companyId), "state", status);
    }

    public Subscription getApplyList() {
        return get("companyUser/findMyApply", "companyUser/findMyApply");
    }

    /** Joins the company of an application awaiting the user; the answer is that application. */
    public Subscription acceptApply(long companyId, String roleType) {
        return post("companyUser/acceptApply", "companyUser/acceptApply", "companyId", String.valueOf(companyId), "roleType", roleType);
    }

    public Subscription getUserList(int pageNum, int pageSize) {
        String key = "companyUser/staffList/{pageNum}/{pageSize}";
        // Like the other paged lists, the key keeps {pageNum}/{pageSize} and only the path carries
        // the numbers.
        return get(key, page(key, pageNum, pageSize));
    }

    public Subscription removeStaff(long userId) {
        return post("companyUser/removeStaff", "companyUser/removeStaff", "userId", String.valueOf(userId));
    }

    public Subscription addStaff(long companyId, String roleCode, String name, String phone) {
        return post("companyUser/addStaff", "companyUser/addStaff", "companyId", String.valueOf(companyId),
                "role", roleCode, "realName", name, "phone", phone);
    }

    public Subscription getVisitors(long companyId, String name) {
        return get("companyUser/findByName", "companyUser/findByName", "companyId", String.valueOf(companyId), "realName", name);
    }

    /**
     * Login answer as a user: loginSuccess with the logged-in user, or loginFailed with the sign
     * (or the error code) and the message.
     */
    public abstract static class LoginCallBack implements HttpOnNextListener {

        public abstract void loginSuccess(UserInfo userInfo);

        public abstract void loginFailed(String code, String message);

        @Override
        public void onResponse(String result, String method) {
            JsonResult<LoginInfo> res = JsonUtils.parseResult(result, LoginInfo.class);
            // The sign must be "success" and the data must carry a user; an answer signed
            // "success" but without a user still reaches loginFailed, with the code "success".
            if ("success".equals(sign(res)) && res.data != null && res.data.getUser() != null) {
                loginSuccess(res.data.getUser());
            } else {
                // If the parsed answer or its verify part is null, loginFailed gets a null code
                // and the message "请求失败".
                loginFailed(sign(res), desc(res));
            }
        }

        @Override
        public void onError(ApiException e) {
            // A failed request reports its numeric error code as text, so code holds either a
            // server sign or a number.
            loginFailed(String.valueOf(e.getCode()), e.getDisplayMessage());
        }
    }

    /**
     * onLoadData runs when the request ends, after a failure's message is shown.
     */
    public abstract static class OnLoadData extends LoadDataCallback {
    }
}
