// Small stand-in for the unpublished Huawei push channel of Umeng/Agoo (org.android.agoo.huawei), written from
// the app's calls. The vendor channel cannot be had, so registering only logs and returns.
package org.android.agoo.huawei;

import android.app.Application;
import android.util.Log;

public final class HuaWeiRegister {
    private HuaWeiRegister() {
    }

    public static void register(Application application) {
        Log.i("HuaWeiRegister", "Huawei push channel not available; skipped");
    }
}
