// Small stand-in for the unpublished Xiaomi push channel of Umeng/Agoo (org.android.agoo.xiaomi), written from
// the app's calls. The vendor channel cannot be had, so registering only logs and returns.
package org.android.agoo.xiaomi;

import android.content.Context;
import android.util.Log;

public final class MiPushRegistar {
    private MiPushRegistar() {
    }

    public static void register(Context context, String appId, String appKey) {
        Log.i("MiPushRegistar", "Xiaomi push channel not available; skipped");
    }
}
