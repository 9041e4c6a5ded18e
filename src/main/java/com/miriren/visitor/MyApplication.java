package com.miriren.visitor;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.miriren.visitor.core.AppInitializer;
import com.miriren.visitor.core.StorageManager;
import com.miriren.visitor.data.cache.CacheManager;
import com.miriren.visitor.utils.AppUtils;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

/**
 * Process-wide entry point; Android runs onCreate once per process, before any other app component
 * starts.
 */
public class MyApplication extends Application {

    private static MyApplication application;
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are set first, so any step below that calls getAppContext gets a non-null
        // value.
        application = this;
        appContext = getApplicationContext();
        MultiDex.install(this);
        AppInitializer.init();
        StorageManager.init();

        //Cookie保持
        CookieHandler.setDefault(new CookieManager());

        //二维码库初始化
        com.uuzuche.lib_zxing.b_2.a(appContext);
        AppUtils.getInstance().init(appContext);
        //初始化网络请求框架
        com.wzgiceman.rxretrofitlibrary.a.a_2.a(MyApplication.this, false);
        CacheManager.getInstance().init();

        // Umeng is configured before PushAgent is fetched and registered below.
        UMConfigure.init(appContext, "YOUR_UMENG_APP_KEY",
                "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET");
        PushAgent instance = PushAgent.getInstance(appContext);
        // The registration result arrives later through PushRegisterCallback, not from this call.
        instance.register(new PushRegisterCallback(this));
        // 使用完全自定义处理
        instance.setNotificationClickHandler(
                new NotificationClickHandler(this));

        // Device-vendor push channels are registered again on every process start.
        HuaWeiRegister.register(application);
        MiPushRegistar.register(getApplicationContext(), "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        MeizuRegister.register(getApplicationContext(), "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");

    }

}
