// Small stand-in for the unpublished Meizu push channel of Umeng/Agoo (org.android.agoo.mezu), written from
// the app's calls. The vendor channel cannot be had, so registering only logs and returns.
package org.android.agoo.mezu;

import android.content.Context;
import android.util.Log;

public final class MeizuRegister {
    private MeizuRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
        Log.i("MeizuRegister", "Meizu push channel not available; skipped");
    }
}
