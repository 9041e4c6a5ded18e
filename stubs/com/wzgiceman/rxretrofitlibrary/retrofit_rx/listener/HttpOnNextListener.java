// Small stand-in for the unpublished RxRetrofit library (com.wzgiceman.rxretrofitlibrary), written from the
// app's calls: the listener HttpManager reports to, on the main thread.
package com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener;

import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;

public interface HttpOnNextListener {
    /** The answer text of a request and the path key it was sent under. */
    void onResponse(String result, String method);

    void onError(ApiException e);
}
