// Small stand-in for the unpublished RxRetrofit library (com.wzgiceman.rxretrofitlibrary), written from the
// app's calls: the request runner. It sends real requests with Retrofit/OkHttp on RxJava's io scheduler,
// delivers on Android's main thread, bound to the activity's lifecycle, and hands the answer text and the
// path key to HttpOnNextListener.onResponse, any failure as an ApiException to HttpOnNextListener.onError.
package com.wzgiceman.rxretrofitlibrary.retrofit_rx.http;

import android.util.Log;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.RxRetrofitApp;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class HttpManager {
    private static final String TAG = "HttpManager";
    private static final int CODE_NETWORK = -1;
    private static final int CODE_TIMEOUT = -2;
    private static final int CODE_UNKNOWN = -3;

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    private static final Map<String, Api> APIS = new HashMap<>();

    /** The one generic interface every request goes through; the path is resolved against the base URL. */
    interface Api {
        @GET
        Observable<String> get(@Url String path, @HeaderMap Map<String, String> headers,
                               @QueryMap Map<String, String> query);

        @FormUrlEncoded
        @POST
        Observable<String> post(@Url String path, @HeaderMap Map<String, String> headers,
                                @FieldMap Map<String, String> form);

        @Multipart
        @POST
        Observable<String> upload(@Url String path, @HeaderMap Map<String, String> headers,
                                  @PartMap Map<String, String> form, @Part MultipartBody.Part part);
    }

    private final HttpOnNextListener listener;
    private final RxAppCompatActivity activity;

    /** activity may be null: the request is then not bound to a lifecycle. */
    public HttpManager(HttpOnNextListener listener, RxAppCompatActivity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    public Subscription get(final String baseUrl, String pathKey, final String path,
                            final Map<String, String> headers, final Map<String, String> query) {
        return run(pathKey, () -> api(baseUrl).get(path, clean(headers), clean(query)));
    }

    public Subscription post(final String baseUrl, String pathKey, final String path,
                             final Map<String, String> headers, final Map<String, String> form) {
        return run(pathKey, () -> api(baseUrl).post(path, clean(headers), clean(form)));
    }

    public Subscription upload(final String baseUrl, String pathKey, final String path,
                               final Map<String, String> headers, final Map<String, String> form,
                               final MultipartBody.Part part) {
        return run(pathKey, () -> api(baseUrl).upload(path, clean(headers), clean(form), part));
    }

    private Subscription run(final String pathKey, Func0<Observable<String>> request) {
        Observable<String> observable = Observable.defer(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        if (activity != null) {
            observable = observable.compose(activity.<String>bindToLifecycle());
        }
        return observable.subscribe(new Subscriber<String>() {
            @Override
            public void onNext(String result) {
                listener.onResponse(result, pathKey);
            }

            @Override
            public void onError(Throwable e) {
                ApiException error = toApiException(e);
                if (RxRetrofitApp.isDebug()) {
                    Log.d(TAG, pathKey + ": " + error.getDisplayMessage(), e);
                }
                listener.onError(error);
            }

            @Override
            public void onCompleted() {
            }
        });
    }

    private static Api api(String baseUrl) {
        synchronized (APIS) {
            Api api = APIS.get(baseUrl);
            if (api == null) {
                api = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(CLIENT)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                        .build()
                        .create(Api.class);
                APIS.put(baseUrl, api);
            }
            return api;
        }
    }

    /** A copy without null keys or values (Retrofit refuses both); an empty map for null. */
    private static Map<String, String> clean(Map<String, String> map) {
        Map<String, String> result = new LinkedHashMap<>();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    private static ApiException toApiException(Throwable e) {
        if (e instanceof ApiException) {
            return (ApiException) e;
        }
        if (e instanceof HttpException) {
            int code = ((HttpException) e).code();
            return new ApiException(e, code, "服务器错误 " + code);
        }
        if (e instanceof InterruptedIOException) {
            return new ApiException(e, CODE_TIMEOUT, "网络连接超时");
        }
        if (e instanceof IOException) {
            return new ApiException(e, CODE_NETWORK, "网络连接失败");
        }
        return new ApiException(e, CODE_UNKNOWN, "请求失败");
    }
}
