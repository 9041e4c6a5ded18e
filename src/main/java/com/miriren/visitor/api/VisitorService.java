package com.miriren.visitor.api;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import okhttp3.MultipartBody;
import rx.Subscription;

/**
 * 文件上传
 */
public class VisitorService extends BaseService {

    public VisitorService(HttpOnNextListener listener, RxAppCompatActivity activity) {
        super(listener, activity);
    }

    /** type "3" is an ID photo; the answer's data holds the stored fileName. */
    public Subscription uploadFile(String type, MultipartBody.Part body) {
        return upload("file/upload", body, "type", type);
    }
}
