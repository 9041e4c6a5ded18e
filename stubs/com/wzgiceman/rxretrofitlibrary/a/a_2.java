// Small stand-in for the unpublished RxRetrofit library (com.wzgiceman.rxretrofitlibrary), written from the
// app's calls: its init, which keeps the debug flag.
package com.wzgiceman.rxretrofitlibrary.a;

import android.app.Application;

public final class a_2 {
    private static boolean debug;

    private a_2() {
    }

    /** Init: with debug on, HttpManager logs failed requests. */
    public static void a(Application app, boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }
}
