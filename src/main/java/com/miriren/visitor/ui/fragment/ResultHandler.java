package com.miriren.visitor.ui.fragment;

import com.google.gson.reflect.TypeToken;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Turns a successful answer's data into T, the type argument of the anonymous subclass, and
 * hands it to onSuccess. A refused answer or a failed request goes to onError, which shows its message.
 */
public abstract class ResultHandler<T> implements HttpOnNextListener {

    public abstract void onSuccess(T data);

    @Override
    public void onResponse(String result, String method) {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        JsonResult<T> res = JsonUtils.gson().fromJson(result, TypeToken.getParameterized(JsonResult.class, type).getType());
        if (res != null && res.verify != null && "success".equals(res.verify.sign)) {
            onSuccess(res.data);
        } else {
            // A refused answer ends like a failed request, so a subclass that shows a progress hides it.
            onError(new ApiException(null, 0, res == null || res.verify == null || res.verify.desc == null ? "请求失败" : res.verify.desc));
        }
    }

    @Override
    public void onError(ApiException e) {
        // As in the fragments: a request ended by a detached fragment says nothing.
        if (!e.getDisplayMessage().contains("not attached to Activity")) {
            ToastUtils.show(e.getDisplayMessage());
        }
    }
}
