// Small stand-in for the unpublished RxRetrofit library (com.wzgiceman.rxretrofitlibrary), written from the
// app's calls: the upload progress listener of ProgressRequestBody, called on the main thread.
package com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.upload;

public interface UploadProgressListener {
    void onProgress(long currentBytes, long contentLength);
}
