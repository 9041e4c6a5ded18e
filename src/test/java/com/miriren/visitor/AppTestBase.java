package com.miriren.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.facebook.soloader.SoLoader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.server.VisitorServer;
import com.miriren.visitor.ui.activity.LoginActivity;
import com.miriren.visitor.ui.activity.MainActivity;
import com.miriren.visitor.ui.fragment.FriendsFragment;
import com.miriren.visitor.ui.fragment.HomepageFragment;
import com.miriren.visitor.ui.fragment.ProfileCenterFragment;
import com.miriren.visitor.ui.fragment.VisitFragment;
import com.miriren.visitor.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of the screen tests: the real MyApplication under Robolectric, a fresh server stand-in per
 * test with the app pointed at it, and helpers to open screens, type, click and wait for answers.
 */
@RunWith(AppTestBase.Runner.class)
@Config(shadows = AppTestBase.NoServices.class)
public abstract class AppTestBase {

    /** Seed accounts of the server stand-in: a manager, a front desk and a staff member of company 1, and an unverified user. */
    protected static final String MANAGER = "13800000001";
    protected static final String FRONT = "13800000002";
    protected static final String STAFF = "13800000003";
    protected static final String UNVERIFIED = "13800000004";
    protected static final String PASSWORD = "123456";

    protected VisitorServer server;

    /** Runs and tests reach no address but the stand-in's: other connections (the push SDK's) go to a closed port. */
    private static final ProxySelector LOOPBACK_ONLY = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())) {
                return Collections.singletonList(Proxy.NO_PROXY);
            }
            return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    /** Real and main-looper time of the last click: AppUtils.isFastClick drops clicks closer than 500 ms. */
    private static long lastClick, lastClickUptime;

    /** Robolectric's runner with Fresco's SoLoader in test mode before each test's Application starts (no native libraries here). */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            sandbox.bootstrappedClass(SoLoader.class).getMethod("setInTestMode").invoke(null);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    /** The app's manifest declares no service (the push SDK's are not merged in), so, as on a phone, no bind succeeds. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class NoServices extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            return false;
        }
    }

    @Before
    public void startServer() throws Exception {
        ProxySelector.setDefault(LOOPBACK_ONLY);
        lastClick = lastClickUptime = 0;
        newTabs();
        server = VisitorServer.start(0);
        AppConfig.setServerUrl(server.getBaseUrl());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
        // the process ends: the screen watcher goes with it, as its statics would
        AppUtils.getInstance().stop();
        newTabs();
    }

    /** Each test is a new process: the tabs' shared fragments are not those of an earlier test's main screen. */
    private static void newTabs() {
        HomepageFragment.clearInstance();
        FriendsFragment.releaseInstance();
        VisitFragment.clearInstance();
        ProfileCenterFragment.clearInstance();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the app run (main looper and its clock) until the condition holds; answers arrive from the io thread. Fails after about 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            advance(20);
            if (condition.getAsBoolean()) return;
            sleep(20);
        }
        fail("condition not met within 10 s");
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on, running the delayed posts that come due (splash delays, countdowns). */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Opens the screen as the app does: created, started, resumed and visible. */
    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app(), type));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Opens the main screen as login does. It checks for updates as it opens and the server stand-in has a newer
     * version: that dialog is awaited and closed, so that the dialogs a test looks at are its own.
     */
    protected static MainActivity startMain() {
        MainActivity main = start(MainActivity.class);
        waitFor(() -> shown(R.id.dialog_content_text) != null);
        shown(R.id.dialog_content_text).dismiss();
        return main;
    }

    /** The shown dialog holding that view. */
    protected static Dialog shown(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing() && dialog.findViewById(id) != null) return dialog;
        return null;
    }

    /** Opens the main screen on its friends tab; its list, once it holds that many friends. */
    protected static RecyclerView friendsTab(int friends) {
        MainActivity main = startMain();
        click(main, R.id.fragment_main_friends);
        RecyclerView list = find(main, R.id.rv_friend_rv_view);
        waitFor(() -> list.getAdapter().getItemCount() == friends);
        return list;
    }

    /** The row shown at that position of the friends list (or a search result list). */
    protected static SwipeLayout row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row not shown", holder);
        return holder.itemView.findViewById(R.id.swipeLayout);
    }

    /** Opens the screen the app asked to open last (it must be of the given class). */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    protected static <V extends View> V find(Activity activity, int id) {
        V view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    protected static void type(Activity activity, int id, String text) {
        TextView view = find(activity, id);
        view.setText(text);
    }

    protected static void click(Activity activity, int id) {
        click(find(activity, id));
    }

    /** Clicks a shown view as a user would (not within 500 ms of the last click), then runs the main looper. */
    protected static void click(View view) {
        assertTrue("view not shown", view.isShown());
        if (lastClick > 0) {
            sleep(lastClick + 550 - System.currentTimeMillis());
            advance(Math.max(0, lastClickUptime + 550 - SystemClock.uptimeMillis()));
        }
        lastClick = System.currentTimeMillis();
        lastClickUptime = SystemClock.uptimeMillis();
        assertTrue("click not handled", view.performClick());
        idle();
    }

    private static void sleep(long millis) {
        if (millis <= 0) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs a seed user in through the login screen (password login) and returns the session's user. */
    protected static UserInfo login(String phone) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        type(login, R.id.accountInput, phone);
        type(login, R.id.passwordInput, PASSWORD);
        String before = AppConfig.getToken();
        click(login, R.id.loginButton);
        // the login answer's user, with a fresh token, becomes the session's current user (also when someone was logged in)
        waitFor(() -> AppConfig.getToken() != null && !AppConfig.getToken().equals(before));
        controller.pause().stop().destroy();
        // the login screen's update dialog closes with it
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the opened MainActivity is not wanted here
        }
        UserInfo user = UserSession.getInstance().getUserInfo();
        assertEquals(phone, user.getPhone());
        return user;
    }

    /** The SMS code the server stand-in last sent to the phone (what the user would read in the message). */
    protected String smsCode(String phone) {
        String code = server.sentCode(phone);
        assertNotNull("no code sent to " + phone, code);
        return code;
    }

    /** A fresh token of the seed user, from a password login sent straight to the server stand-in (as on another phone). */
    protected String token(String phone) throws IOException {
        return call(null, "user/login", "loginName", phone, "password", PASSWORD, "type", "1")
                .getAsJsonObject("data").getAsJsonObject("user").get("token").getAsString();
    }

    /** A request straight to the server stand-in, as another phone would send it (form pairs make it a POST); the successful answer. */
    protected JsonObject call(String token, String path, String... form) throws IOException {
        Request.Builder request = new Request.Builder().url(server.getBaseUrl() + path);
        if (token != null) request.header("token", token);
        if (form.length > 0) {
            FormBody.Builder body = new FormBody.Builder();
            for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
            request.post(body.build());
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            JsonObject answer = new JsonParser().parse(response.body().string()).getAsJsonObject();
            assertEquals(answer.toString(), "success", answer.getAsJsonObject("verify").get("sign").getAsString());
            return answer;
        }
    }
}
