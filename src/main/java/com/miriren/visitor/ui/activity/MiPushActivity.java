/*
 * Receives a push notification tap through the push library's click activity, parses the message
 * body from JSON, and passes it to a handler on the main thread. The handler opens MainActivity
 * with the message's extras plus notices=umnotices, which MainActivity turns into the visit tab,
 * then closes this screen.
 */
package com.miriren.visitor.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miriren.visitor.R;
import com.google.gson.Gson;
import com.umeng.message.UmengNotifyClickActivity;
import com.umeng.message.entity.UMessage;

import java.util.Map;

public class MiPushActivity extends UmengNotifyClickActivity {

    private static String TAG = MiPushActivity.class.getName();

    @SuppressLint("HandlerLeak")
    private Handler handler = new PushMessageHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_just_layout);
    }

    @Override
    public void onMessage(Intent intent) {

        super.onMessage(intent);

        String body = intent.getStringExtra("body");
        Log.i(TAG, body);

        // For a null body, Gson returns null, which the handler checks before reading extras.
        UMessage uMessage = new Gson().fromJson(body, UMessage.class);

        Message message=Message.obtain();

        message.obj= uMessage;

        handler.sendMessage(message);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 回到主线程：打开主页的访客页（消息的附加参数一并带上），并关闭本页
     */
    static class PushMessageHandler extends Handler {
        private final MiPushActivity activity;

        PushMessageHandler(MiPushActivity activity) {
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            UMessage uMessage = (UMessage) msg.obj;
            Intent intent = new Intent(activity, MainActivity.class);
            if (uMessage != null && uMessage.extra != null) {
                // Extras are copied first, so the fixed notices value written after them wins over
                // any extra with the same key.
                for (Map.Entry<String, String> entry : uMessage.extra.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
            intent.putExtra("notices", "umnotices");
            // CLEAR_TOP removes activities above an existing MainActivity in its task, and
            // NEW_TASK allows the start from this separate screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }

}
