package com.miriren.visitor.api;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.wzgiceman.rxretrofitlibrary.a.d.b_2;

import okhttp3.MultipartBody;
import rx.Subscription;

/**
 * 文件上传
 */
public class VisitorService extends BaseService {

    public VisitorService(b_2 listener, RxAppCompatActivity activity) {
        super(listener, activity);
    }

    /** type "3" is an ID photo; the answer's data holds the stored fileName. */
    public Subscription uploadFile(String type, MultipartBody.Part body) {
        return upload("file/upload", body, "type", type);
    }
}
