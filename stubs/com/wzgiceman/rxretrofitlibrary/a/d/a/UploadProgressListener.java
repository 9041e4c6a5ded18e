// Small stand-in for the unpublished RxRetrofit library (com.wzgiceman.rxretrofitlibrary), written from the
// app's calls: the upload progress listener of c_2, called on the main thread.
package com.wzgiceman.rxretrofitlibrary.a.d.a;

public interface UploadProgressListener {
    void onProgress(long currentBytes, long contentLength);
}
