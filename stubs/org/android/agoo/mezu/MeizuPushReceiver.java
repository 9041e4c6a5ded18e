// Small stand-in for the unpublished Meizu push channel of Umeng/Agoo (org.android.agoo.mezu), written from
// the app's calls: the channel's broadcast receiver. No Meizu messages can arrive, so it only logs.
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MeizuPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MeizuPushReceiver", "Meizu push channel not available; ignored " + intent.getAction());
    }
}
