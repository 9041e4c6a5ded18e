// Small stand-in for the unpublished lib_zxing library (com.uuzuche.lib_zxing), written from the app's calls:
// its display init. Nothing in the stand-in sizes QR codes from the display, so the init keeps nothing.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public final class ZXingLibrary {
    private ZXingLibrary() {
    }

    public static void initDisplayOpinion(Context context) {
    }
}
