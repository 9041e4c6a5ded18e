// Small stand-in for the unpublished lib_zxing library (com.uuzuche.lib_zxing), written from the app's calls:
// its display init, which keeps the screen size and density that QR code sizing works from.
package com.uuzuche.lib_zxing;

import android.content.Context;
import android.util.DisplayMetrics;

public final class b_2 {
    private static int screenWidthPx;
    private static int screenHeightPx;
    private static float density;

    private b_2() {
    }

    /** Keeps the display metrics of the given context. */
    public static void a(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidthPx = metrics.widthPixels;
        screenHeightPx = metrics.heightPixels;
        density = metrics.density;
    }
}
