/*
 * An Application subclass that runs once per process to set up shared services before any screen
 * opens. It installs multidex, stores static references to itself and its context, then starts the
 * app's core, storage, cache, QR and network libraries. It then configures push: UMConfigure
 * first, then PushAgent registration and a custom click handler, and last the vendor channel
 * registrations.
 */
package com.miriren.visitor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.miriren.visitor.core.AppInitializer;
import com.miriren.visitor.core.StorageManager;
import com.miriren.visitor.data.cache.CacheManager;
import com.miriren.visitor.ui.activity.MainActivity;
import com.miriren.visitor.utils.AppUtils;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class MyApplication extends Application {

    private static MyApplication application;
    /**
     * This is null until onCreate assigns it, so getAppContext returns null for anything that runs
     * before the application is created.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The secondary dex files are installed before any of their classes can be used.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The statics are set before any initializer below runs, so code reached from those init
        // calls can already read getAppContext.
        application = this;
        appContext = getApplicationContext();
        AppInitializer.init();
        StorageManager.init();

        //Cookie保持
        CookieHandler.setDefault(new CookieManager());

        //二维码库初始化
        com.uuzuche.lib_zxing.activity.ZXingLibrary.initDisplayOpinion(appContext);
        AppUtils.getInstance().init(appContext);
        //初始化网络请求框架
        com.wzgiceman.rxretrofitlibrary.retrofit_rx.RxRetrofitApp.init(this, false);
        CacheManager.getInstance().init();

        // UMConfigure.init must run before PushAgent is obtained and registered, or the agent has
        // no configuration to use.
        UMConfigure.init(appContext, "YOUR_UMENG_APP_KEY",
                "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET");
        PushAgent pushAgent = PushAgent.getInstance(appContext);
        // Registration finishes asynchronously and its result only reaches PushRegisterCallback,
        // so onCreate never waits for a device token.
        pushAgent.register(new PushRegisterCallback(this));
        // 使用完全自定义处理
        pushAgent.setNotificationClickHandler(
                new NotificationClickHandler(this));

        // The vendor channels are registered after the main push agent is set up; the next two
        // calls each take their own id and key pair.
        HuaWeiRegister.register(application);
        MiPushRegistar.register(getApplicationContext(), "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        MeizuRegister.register(getApplicationContext(), "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");

    }

    /**
     * 友盟推送注册结果（在后台线程回调），只记录日志
     */
    static class PushRegisterCallback implements IUmengRegisterCallback {
        private final MyApplication application;

        PushRegisterCallback(MyApplication application) {
            this.application = application;
        }

        @Override
        public void onSuccess(String deviceToken) {
            Log.i("PushRegisterCallback", "device token: " + deviceToken);
        }

        @Override
        public void onFailure(String errCode, String errDesc) {
            Log.w("PushRegisterCallback", "register failed: " + errCode + " " + errDesc);
        }
    }

    /**
     * 自定义通知点击：打开主页并定位到访客页（未登录时由页面转到登录页）
     */
    static class NotificationClickHandler extends UmengNotificationClickHandler {
        private final MyApplication application;

        NotificationClickHandler(MyApplication application) {
            this.application = application;
        }

        @Override
        public void dealWithCustomAction(Context context, UMessage msg) {
            // The Application is used in place of the passed context, and FLAG_ACTIVITY_NEW_TASK
            // is required when an activity is started from a non-activity context, otherwise
            // startActivity throws. The message itself is not read, so every custom-action click
            // opens the same screen.
            Intent intent = new Intent(application, MainActivity.class);
            // The flag is the string "true", not a boolean, so MainActivity has to read it with
            // getStringExtra.
            intent.putExtra("push", "true");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }

}
