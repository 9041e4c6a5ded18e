// Small stand-in for the unpublished RxRetrofit library (com.wzgiceman.rxretrofitlibrary), written from the
// app's calls: its init, which keeps the debug flag.
package com.wzgiceman.rxretrofitlibrary.retrofit_rx;

import android.app.Application;

public final class RxRetrofitApp {
    private static boolean debug;

    private RxRetrofitApp() {
    }

    /** Init: with debug on, HttpManager logs failed requests. */
    public static void init(Application app, boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }
}
