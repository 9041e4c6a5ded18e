package com.miriren.visitor.api;

import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.utils.json.JsonUtils;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import rx.Subscription;

/**
 * 短信验证码、版本更新、轮播图、公告和新闻
 */
public class CodeService extends BaseService {

    public CodeService(HttpOnNextListener listener, RxAppCompatActivity activity) {
        super(listener, activity);
    }

    /** The answer's data: mobile, smsCode and expireTime (seconds). */
    public Subscription sendCode(String phone, String type) {
        return post("sms/sendCode", "sms/sendCode", "phone", phone, "type", type);
    }

    /** The answer's data is the newer version, or null when versionCode is the newest. */
    public Subscription postCheckUpdate(String channel, int versionCode) {
        return post("app/checkUpdate", "app/checkUpdate", "channel", channel, "versionCode", String.valueOf(versionCode));
    }

    public Subscription getNoticeList(int pageNum, int pageSize) {
        String key = "notice/list/{pageNum}/{pageSize}";
        return get(key, page(key, pageNum, pageSize));
    }

    public Subscription getBannerList() {
        return get("banner/list", "banner/list");
    }

    public Subscription getNewsList(int pageNum, int pageSize) {
        String key = "news/list/{pageNum}/{pageSize}";
        return get(key, page(key, pageNum, pageSize));
    }

    /**
     * onLoadData runs when the request ends, after a failure's message is shown.
     */
    public abstract static class OnLoadData extends LoadDataCallback {
    }

    /**
     * A sent code as onSuccess(mobile, smsCode, expireTime in seconds as text); a refused one shows
     * its message and goes to onError like a failed request.
     */
    public abstract static class CodeResultListener implements HttpOnNextListener {

        public abstract void onSuccess(String mobile, String smsCode, String expireTime);

        @Override
        public void onResponse(String result, String method) {
            JsonResult<SmsCode> res = JsonUtils.parseResult(result, SmsCode.class);
            if (isSuccess(res) && res.data != null) {
                onSuccess(res.data.mobile, res.data.smsCode, res.data.expireTime);
            } else {
                onError(new ApiException(null, 0, desc(res)));
            }
        }
    }

    static class SmsCode {
        String mobile;
        String smsCode;
        String expireTime;
    }
}
