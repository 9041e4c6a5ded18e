// Small stand-in for the unpublished RxRetrofit library (com.wzgiceman.rxretrofitlibrary), written from the
// app's calls: its init, which keeps the Application and the debug flag.
package com.wzgiceman.rxretrofitlibrary.a;

import android.app.Application;

public final class a_2 {
    private static Application application;
    private static boolean debug;

    private a_2() {
    }

    /** Init: keeps the Application; with debug on, HttpManager logs failed requests. */
    public static void a(Application app, boolean isDebug) {
        application = app;
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }
}
