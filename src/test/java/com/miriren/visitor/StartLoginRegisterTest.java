/*
 * Exercises the app's start, the three login modes, the update check, registration, password
 * recovery, push handling and one plain screen, each test driving real activities through the base
 * class's helpers against the server at server.getBaseUrl(). The tests read state the app keeps
 * outside any screen: the token in AppConfig, the user in UserSession, the latest toast and
 * dialog, and the application's queue of started activities. A LoginActivity opened this way shows
 * an update dialog first, so loginScreen closes it before a test touches the form. assertOpened
 * takes intents off the started-activity queue, so the order of checks on that queue matters.
 */
package com.miriren.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.activity.FindPwdActivity;
import com.miriren.visitor.ui.activity.LoginActivity;
import com.miriren.visitor.ui.activity.MainActivity;
import com.miriren.visitor.ui.activity.MiPushActivity;
import com.miriren.visitor.ui.activity.RegisterActivity;
import com.miriren.visitor.ui.activity.SimpleActivity;
import com.miriren.visitor.ui.activity.SplashActivity;
import com.miriren.visitor.views.gestureLockView.GestureLockLayout;
import com.umeng.message.MessageSharedPrefs;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


/** Start, log in, update check, register, find password, push, the bare screen. */
public class StartLoginRegisterTest extends AppTestBase {

    /**
     * A phone the registration test expects the server not to know yet, unlike MANAGER, which
     * registerRefusesATakenPhone uses as an already registered phone.
     */
    private static final String NEW_PHONE = "13912345678";

    // ---------------------------------------------------------------- start

    @Test
    public void startOpensLoginWithoutTokenAndMainWithRefreshedUser() {
        // With no token saved, the splash screen goes on to the login screen once its delay has
        // passed; advance(3000) moves the clock beyond that delay.
        start(SplashActivity.class);
        advance(3000);
        next(LoginActivity.class);

        // A logged-in user is saved with a stale real name, so the second splash start must fetch
        // the user from the server and overwrite the name before it moves on to MainActivity.
        UserInfo user = login(MANAGER);
        user.setRealName("旧名字");
        UserSession.getInstance().saveUserInfo(user);
        start(SplashActivity.class);
        waitFor(() -> "王建国".equals(UserSession.getInstance().getUserInfo().getRealName()));
        advance(3000);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startAsksForMissingPermissionsAndEntersAfterADenial() {
        // With the camera permission denied, the splash screen requests it, and the check below
        // reads that request from the shadow activity.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        SplashActivity splash = start(SplashActivity.class);
        advance(1000);
        assertEquals(Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered to the activity by hand with request code 54; the app answers
        // with the camera tip toast and still moves on to the login screen after the delay.
        splash.onRequestPermissionsResult(54, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.tip_deny_camera), ShadowToast.getTextOfLatestToast());
        advance(2000);
        next(LoginActivity.class);
    }

    // ---------------------------------------------------------------- log in

    @Test
    public void passwordLogin() {
        LoginActivity login = loginScreen();
        type(login, R.id.accountInput, MANAGER);
        click(login, R.id.loginButton);
        // An empty password is refused on the phone itself: the toast is checked right after the
        // click, with no wait for a reply.
        assertToast(R.string.tab_login_text_pwd);

        type(login, R.id.passwordInput, "654321");
        click(login, R.id.loginButton);
        // A wrong password goes to the server, so the test waits for the server's error text, and
        // no token is stored.
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppConfig.getToken());

        type(login, R.id.passwordInput, PASSWORD);
        click(login, R.id.loginButton);
        waitFor(() -> AppConfig.getToken() != null);
        assertOpened(MainActivity.class);
        assertEquals(MANAGER, UserSession.getInstance().getUserInfo().getPhone());
    }

    @Test
    public void smsCodeLoginWithCountdown() {
        LoginActivity login = loginScreen();
        click(login, R.id.withVerifyCodeBtn);
        // A ten-digit account is refused as an invalid phone before any code is requested.
        type(login, R.id.accountInput, "1380000000");
        click(login, R.id.btnGetCode);
        assertToast(R.string.tab_login_text_invalidphone);

        type(login, R.id.accountInput, STAFF);
        click(login, R.id.btnGetCode);
        assertCountsDown(find(login, R.id.btnGetCode), "秒后重新获取");

        click(login, R.id.loginButton);
        assertToast(R.string.tab_login_text_vercode);
        // smsCode gives the code the server issued for STAFF, so the login succeeds only with the
        // code from the request above.
        type(login, R.id.verifycodeInput, smsCode(STAFF));
        click(login, R.id.loginButton);
        waitFor(() -> AppConfig.getToken() != null);
        assertOpened(MainActivity.class);
        assertEquals(STAFF, UserSession.getInstance().getUserInfo().getPhone());
    }

    @Test
    public void gestureLoginOfTheRememberedUser() throws Exception {
        LoginActivity form = loginScreen();
        // No user with a gesture is remembered yet, so the left button only shows the lock message
        // and the password form stays visible.
        click(form, R.id.leftBtn);
        assertToast(R.string.app_msg_account_lock);
        assertEquals(View.VISIBLE, find(form, R.id.scrollView).getVisibility());

        UserInfo user = login(FRONT);
        // Stores the gesture "0125" for FRONT on the server and the matching flag on the phone,
        // then logs out; the next login screen opens in gesture mode for that remembered phone.
        call(user.getToken(), "user/gesturePwd", "gesturePwd", "0125");
        user.setIsGestureOpened("T"); // the phone's flag, as SetGesturePwdActivity keeps it
        UserSession.getInstance().saveUserInfo(user);
        UserSession.getInstance().logout();

        LoginActivity login = loginScreen();
        assertEquals(View.VISIBLE, find(login, R.id.glLayout).getVisibility());
        assertEquals(FRONT, ((TextView) find(login, R.id.gestureTitle)).getText().toString());
        GestureLockLayout pad = find(login, R.id.glv);
        // Dots are child indexes of the pad: 0,1,2,4 differs from the stored "0125" in its last
        // dot, while the next pattern, 0,1,2,5, matches it.
        draw(pad, 0, 1, 2, 4);
        waitFor(() -> "手势密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppConfig.getToken());
        draw(pad, 0, 1, 2, 5);
        waitFor(() -> AppConfig.getToken() != null);
        assertOpened(MainActivity.class);
        assertEquals("T", UserSession.getInstance().getUserInfo().getIsGestureOpened());
    }

    @Test
    public void aFailedCodeRequestFreesTheCodeButton() {
        // With the server stopped, every code request fails; each code button must become enabled
        // again and show its original label instead of staying in a countdown.
        server.stop();
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.withVerifyCodeBtn);
        type(login, R.id.accountInput, STAFF);
        click(login, R.id.btnGetCode);
        Button loginCode = find(login, R.id.btnGetCode);
        waitFor(loginCode::isEnabled);
        assertEquals(app().getString(R.string.get_code), loginCode.getText().toString());

        FindPwdActivity find = start(FindPwdActivity.class);
        type(find, R.id.account, STAFF);
        click(find, R.id.btn_send_pwd);
        Button findCode = find(find, R.id.btn_send_pwd);
        waitFor(findCode::isEnabled);
        assertEquals(app().getString(R.string.get_code), findCode.getText().toString());
    }

    // ---------------------------------------------------------------- update check

    @Test
    public void updateDialogWhenTheServerHasANewerVersion() {
        // The server reports version 2.0.0. Confirming opens an ACTION_VIEW intent for the apk
        // under upload/ on the server, and because the update is optional the dialog closes.
        start(LoginActivity.class);
        Dialog dialog = waitForDialog();
        TextView content = dialog.findViewById(R.id.updateContent);
        assertTrue(content.getText().toString().contains("2.0.0"));
        dialog.findViewById(R.id.update_btn_ok).performClick();
        Intent download = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.getBaseUrl() + "upload/visitor-2.0.0.apk", download.getDataString());
        assertFalse("an optional update closes its dialog", dialog.isShowing());
    }

    // ---------------------------------------------------------------- register

    @Test
    public void registerWithCodeAndAgreementLogsStraightIn() {
        LoginActivity login = loginScreen();
        click(login, R.id.btnRegister);
        RegisterActivity register = next(RegisterActivity.class);
        // A seven-digit phone fails the check on the phone before any code is sent.
        type(register, R.id.phone_number, "1390000");
        click(register, R.id.send_msg_code);
        assertToast(R.string.toast_phone_error);
        type(register, R.id.phone_number, NEW_PHONE);
        click(register, R.id.send_msg_code);
        assertCountsDown(find(register, R.id.send_msg_code), "秒再试");
        assertToast(R.string.sms_send_success_pls_wating_and_dont_repeatly_send);
        assertNotNull("the server texted a code", smsCode(NEW_PHONE));
        // the register screen opened again goes on counting down
        Button resumed = find(start(RegisterActivity.class), R.id.send_msg_code);
        // The pattern accepts any number of seconds, because how far the countdown has got depends
        // on time already passed.
        assertTrue(resumed.getText().toString().matches("\\d+秒再试"));

        type(register, R.id.name, "新用户");
        type(register, R.id.password, "abc123");
        // The two passwords differ only in their last character, which is enough for the mismatch
        // toast before any request.
        type(register, R.id.confirm_password, "abc124");
        click(register, R.id.register);
        assertToast(R.string.toast_password_error_2);
        type(register, R.id.confirm_password, "abc123");
        // not without the agreement accepted
        click(register, R.id.register);
        assertToast(R.string.toast_agreement_error);

        // The agreement link opens a dialog whose WebView loads xieyi.html from the server; its
        // save button ticks the agreement checkbox.
        click(register, R.id.agreement_1);
        Dialog agreement = ShadowDialog.getLatestDialog();
        WebView page = agreement.findViewById(R.id.webview);
        assertEquals(server.getBaseUrl() + "xieyi.html", shadowOf(page).getLastLoadedUrl());
        agreement.findViewById(R.id.save).performClick();
        assertTrue(((CheckBox) find(register, R.id.agreement)).isChecked());
        click(register, R.id.register);
        // A successful registration finishes the register screen and logs the new user straight
        // in, with phone, name and token stored.
        waitFor(register::isFinishing);
        assertOpened(MainActivity.class);
        UserInfo user = UserSession.getInstance().getUserInfo();
        assertEquals(NEW_PHONE, user.getPhone());
        assertEquals("新用户", user.getRealName());
        assertNotNull(AppConfig.getToken());
    }

    @Test
    public void registerRefusesATakenPhone() {
        // MANAGER is already registered. The checkbox is ticked directly, skipping the agreement
        // dialog, so the server's refusal is the only thing that stops the registration.
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.phone_number, MANAGER);
        type(register, R.id.name, "重复");
        type(register, R.id.password, PASSWORD);
        type(register, R.id.confirm_password, PASSWORD);
        ((CheckBox) find(register, R.id.agreement)).setChecked(true);
        click(register, R.id.register);
        waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppConfig.getToken());
        assertFalse(register.isFinishing());
    }

    // ---------------------------------------------------------------- find password

    @Test
    public void findPasswordReturnsThePhoneToTheLoginScreen() {
        LoginActivity login = loginScreen();
        click(login, R.id.textView);
        // Peeking leaves the intent in the queue for next() and keeps a copy to hand the result
        // back to the login screen later.
        Intent opened = shadowOf(app()).peekNextStartedActivity();
        FindPwdActivity find = next(FindPwdActivity.class);
        type(find, R.id.account, STAFF);
        click(find, R.id.btn_send_pwd);
        Button code = find(find, R.id.btn_send_pwd);
        waitFor(() -> code.getText().toString().endsWith("秒后重新获取"));
        assertFalse(code.isEnabled());

        type(find, R.id.new_pwd, "newpass1");
        type(find, R.id.confirm_pwd, "newpass1");
        click(find, R.id.btnSubmit);
        // Without a code the submit is refused before any request, although both password fields
        // match.
        assertToast(R.string.enter_code);

        type(find, R.id.code, smsCode(STAFF));
        click(find, R.id.btnSubmit);
        waitFor(find::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
        // Delivers the recovery screen's result to the login screen as a reply to the intent that
        // opened it; the login screen fills in the phone and empties the password field.
        shadowOf(login).receiveResult(opened, Activity.RESULT_OK, shadowOf(find).getResultIntent());
        assertEquals(STAFF, ((TextView) find(login, R.id.accountInput)).getText().toString());
        assertEquals("", ((TextView) find(login, R.id.passwordInput)).getText().toString());

        // The new password set through recovery is accepted by the server.
        type(login, R.id.passwordInput, "newpass1");
        click(login, R.id.loginButton);
        waitFor(() -> AppConfig.getToken() != null);
    }

    // ---------------------------------------------------------------- push

    @Test
    public void pushRegistersAtStartAndANotificationClickOpensTheVisitTab() throws Exception {
        // The application registers its own callback with the push agent while it starts.
        assertTrue(PushAgent.getInstance(app()).getRegisterCallback() instanceof MyApplication.PushRegisterCallback);
        // A notification whose custom after-open action is "visit"; the click handler opens
        // MainActivity with the push extra set to "true".
        UMessage message = new UMessage(new JSONObject().put("msg_id", "m1").put("display_type", "notification")
                .put("body", new JSONObject().put("after_open", "go_custom").put("custom", "visit")));
        message.clickOrDismiss = true; // clicked, not swiped away
        PushAgent.getInstance(app()).getNotificationClickHandler().handleMessage(app(), message);
        // Lets the main looper run the posted work, so the started activity is in the queue before
        // it is read.
        idle();
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("true", main.getStringExtra("push"));

        // with a device token from the push service, a login sets the phone as the push alias
        MessageSharedPrefs.getInstance(app()).setDeviceToken("device-token-1");
        // The push agent picks up the device token saved in its prefs; the test waits until it
        // does before logging in.
        waitFor(() -> "device-token-1".equals(PushAgent.getInstance(app()).getRegistrationId()));
        login(STAFF);
        start(MainActivity.class);
        // the app's PushAliasCallback logs the SDK's answer, which names the alias (no push server here: refused)
        waitFor(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.startsWith("setAlias") && log.msg.contains(STAFF)));
    }

    @Test
    public void vendorPushClickOpensMainWithTheMessageExtras() throws Exception {
        // The extras carry visitId "7" as a string. onMessage parses the body, opens MainActivity
        // with it and the notices extra, then finishes itself.
        String body = new JSONObject().put("msg_id", "m2").put("display_type", "notification").put("body", new JSONObject())
                .put("extra", new JSONObject().put("visitId", "7")).toString();
        Intent intent = new Intent(app(), MiPushActivity.class).putExtra("body", body);
        MiPushActivity push = start(MiPushActivity.class, intent);
        push.onMessage(intent); // what the vendor channel calls with the clicked message (no vendor channel here)
        idle();
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("umnotices", main.getStringExtra("notices"));
        assertEquals("7", main.getStringExtra("visitId"));
        assertTrue(push.isFinishing());
    }

    @Test
    public void meizuPushMessagesReachTheAppsReceiver() {
        // The package manager must resolve this action and category to MeiZuReceiver; calling
        // onReceive passes if it throws nothing.
        Intent message = new Intent("com.meizu.flyme.push.intent.MESSAGE").addCategory(app().getPackageName())
                .setPackage(app().getPackageName());
        assertEquals(MeiZuReceiver.class.getName(),
                app().getPackageManager().queryBroadcastReceivers(message, 0).get(0).activityInfo.name);
        new MeiZuReceiver().onReceive(app(), message);
    }

    // ---------------------------------------------------------------- the bare screen

    @Test
    public void simpleScreenOpens() {
        // Logs in first, then checks that the screen inflates its content layout and does not
        // close itself.
        login(STAFF);
        SimpleActivity simple = start(SimpleActivity.class);
        assertNotNull(find(simple, R.id.layout_content));
        assertFalse(simple.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** The login screen as the app opens it, with its update dialog (the server has a newer version) closed. */
    private LoginActivity loginScreen() {
        LoginActivity login = start(LoginActivity.class);
        // The update dialog appears because the server offers a newer version; cancelling it
        // dismisses it without opening a download.
        waitForDialog().findViewById(R.id.update_btn_cancel).performClick();
        return login;
    }

    private static Dialog waitForDialog() {
        // Requiring the updateContent view makes sure that only the update dialog satisfies the
        // wait, not some other dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.updateContent) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The code button, once a code is sent, counts down disabled: a second later it shows one less. */
    private static void assertCountsDown(Button code, String unit) {
        // The countdown label appears only once the send has gone through, so the test waits for
        // it before reading the number.
        waitFor(() -> code.getText().toString().endsWith(unit));
        assertFalse(code.isEnabled());
        // Keeps only the digits, for example a label of 59 followed by the unit gives 59, so one
        // tick later the label must read 58 followed by the unit.
        int left = Integer.parseInt(code.getText().toString().replaceAll("\\D", ""));
        advance(1100); // one tick: it may come up to a frame (16 ms) late
        assertEquals((left - 1) + unit, code.getText().toString());
    }

    private static void assertToast(int resId) {
        assertEquals(app().getString(resId), ShadowToast.getTextOfLatestToast());
    }

    private static void assertOpened(Class<? extends Activity> type) {
        // Takes started intents off the queue until one names the expected class; others started
        // on the way are dropped, and an empty queue fails with the class name.
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " was not opened", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
    }

    /** Draws a pattern through the dots' centres with the finger. */
    private static void draw(GestureLockLayout pad, int... dots) {
        // One down time shared by every event of the gesture; each event's own time is 50 ms after
        // the previous one.
        long t = SystemClock.uptimeMillis();
        // Runs one step more than there are dots: DOWN on the first dot, MOVE over each later dot,
        // and UP repeated on the last dot through the clamped index. For 0,1,2,5 that gives DOWN
        // 0, MOVE 1, MOVE 2, MOVE 5, UP 5.
        for (int i = 0; i <= dots.length; i++) {
            View dot = pad.getChildAt(dots[Math.min(i, dots.length - 1)]);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each touch lands at a dot's centre computed from its layout bounds, which are
            // relative to the pad, the view that receives the event.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action,
                    (dot.getLeft() + dot.getRight()) / 2f, (dot.getTop() + dot.getBottom()) / 2f, 0));
        }
        // Runs what the finished pattern posted, such as starting the gesture login request.
        idle();
    }
}
