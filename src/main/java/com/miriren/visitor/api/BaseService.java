package com.miriren.visitor.api;

import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.http.HttpManager;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import rx.Subscription;

/**
 * Sends the services' requests to AppConfig.getServerUrl() (read at each request) with the current
 * token as the "token" header. Reads are GET with query parameters, commands form-encoded POST.
 * The listener gets the answer text and the path key; a key with {pageNum}/{pageSize} is sent
 * with the numbers filled in.
 */
abstract class BaseService {

    private final HttpManager manager;

    BaseService(HttpOnNextListener listener, RxAppCompatActivity activity) {
        manager = new HttpManager(listener, activity);
    }

    /** params are name, value pairs; a null value is left out. */
    Subscription get(String key, String path, String... params) {
        return manager.get(AppConfig.getServerUrl(), key, path, headers(), map(params));
    }

    Subscription post(String key, String path, String... params) {
        return manager.post(AppConfig.getServerUrl(), key, path, headers(), map(params));
    }

    Subscription upload(String key, MultipartBody.Part part, String... params) {
        return manager.upload(AppConfig.getServerUrl(), key, key, headers(), map(params), part);
    }

    static String page(String key, int pageNum, int pageSize) {
        return key.replace("{pageNum}", String.valueOf(pageNum)).replace("{pageSize}", String.valueOf(pageSize));
    }

    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        String token = AppConfig.getToken();
        if (token != null) {
            headers.put("token", token);
        }
        return headers;
    }

    private static Map<String, String> map(String... params) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return map;
    }

    /**
     * For the services' own callback types: true when the answer's sign is "success", otherwise
     * the answer's message is shown and false returned.
     */
    static boolean isSuccess(JsonResult<?> result) {
        if (result != null && result.verify != null && "success".equals(result.verify.sign)) {
            return true;
        }
        ToastUtils.show(desc(result));
        return false;
    }

    static String desc(JsonResult<?> result) {
        String desc = result == null || result.verify == null ? null : result.verify.desc;
        return desc == null ? "请求失败" : desc;
    }

    static String sign(JsonResult<?> result) {
        return result == null || result.verify == null ? null : result.verify.sign;
    }

    /** The body of UserService.OnLoadData and CodeService.OnLoadData. */
    abstract static class LoadDataCallback implements HttpOnNextListener {

        public abstract void onLoadData();

        @Override
        public void onResponse(String result, String method) {
            isSuccess(JsonUtils.parseResult(result, Object.class));
            onLoadData();
        }

        @Override
        public void onError(ApiException e) {
            ToastUtils.show(e.getDisplayMessage());
            onLoadData();
        }
    }
}
