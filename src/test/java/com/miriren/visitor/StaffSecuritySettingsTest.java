/*
 * Drives the staff, security and settings screens of a logged-in user through Robolectric against
 * the test server, and checks both what the screens show and what the server then holds. Screens
 * are opened with start, or reached with next after a click. Server-side results are read back
 * through the session user, or by asking the app's own UserService through ask, which blocks until
 * its listener gets an answer. Touch input is simulated with synthetic MotionEvents: a left drag
 * opens a staff row's swipe layout, and a drag across the pad's dots draws a gesture password.
 */
package com.miriren.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.ui.activity.AddStaffActivity;
import com.miriren.visitor.ui.activity.DetailWebViewActivity;
import com.miriren.visitor.ui.activity.GesturePwdManageActivity;
import com.miriren.visitor.ui.activity.LoginActivity;
import com.miriren.visitor.ui.activity.ResetPwdActivity;
import com.miriren.visitor.ui.activity.SecurityManageActivity;
import com.miriren.visitor.ui.activity.SetGesturePwdActivity;
import com.miriren.visitor.ui.activity.SettingActivity;
import com.miriren.visitor.ui.activity.StaffManageActivity;
import com.miriren.visitor.ui.activity.UpdatePhoneActivity;
import com.miriren.visitor.utils.AppUtils;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import rx.Subscription;

/** Staff management, security and settings, and the rules they rest on. */
public class StaffSecuritySettingsTest extends AppTestBase {

    @Test
    public void staffListRemoveAndAdd() {
        login(MANAGER);
        StaffManageActivity staff = start(StaffManageActivity.class);
        // The list loads asynchronously; each row shows a name and a role label, in the server's
        // order.
        waitFor(() -> rowNames(staff).size() == 3);
        assertEquals("[王建国 管理员, 李晓梅 前台, 赵明 员工]", rowNames(staff).toString());

        // swipeAndDelete opens the row's swipe area and taps delete. Removing oneself is refused
        // with a toast, and the row stays.
        swipeAndDelete(staff, "王建国"); // the server refuses to remove the manager himself
        waitFor(() -> "不能移除自己".equals(ShadowToast.getTextOfLatestToast()));
        swipeAndDelete(staff, "赵明");
        // Removing another member shrinks the list to two once the server answers.
        waitFor(() -> rowNames(staff).size() == 2);
        assertEquals("[王建国 管理员, 李晓梅 前台]", rowNames(staff).toString());

        click(staff, R.id.add_button);
        AddStaffActivity add = next(AddStaffActivity.class);
        // An empty form fails the phone check first, before the name or role are looked at.
        click(add, R.id.btnSubmit);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(add, R.id.etPhone, STAFF);
        type(add, R.id.etName, "赵明");
        click(add, R.id.btnSubmit);
        // With a valid phone and a name, the missing role is the next local check, so no request
        // is made and the screen stays open.
        assertEquals("请选择角色", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // The role picker is a NumberPicker in a popup over the screen's window. Its only choices
        // are staff and front desk, so the manager role cannot be given here.
        click(add, R.id.btnSelectRole);
        View decor = add.getWindow().getDecorView();
        NumberPicker roles = first(decor, NumberPicker.class);
        assertEquals("[员工, 前台]", Arrays.toString(roles.getDisplayedValues()));
        roles.setValue(1);
        // The popup's button tagged submit applies the picked value (1, the second choice) and
        // closes the popup, so the tag is gone from the window afterwards.
        click(decor.findViewWithTag("submit"));
        assertNull(decor.findViewWithTag("submit"));
        assertEquals("前台", ((TextView) find(add, R.id.tvRole)).getText().toString());
        // This number passes the local format check but has no account, so the server's refusal is
        // what the toast shows.
        type(add, R.id.etPhone, "13900000009"); // no such user: the server's refusal is shown, the screen stays
        click(add, R.id.btnSubmit);
        waitFor(() -> "该手机号未注册，请先让对方注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        type(add, R.id.etPhone, STAFF);
        click(add, R.id.btnSubmit);
        // With the registered phone the request succeeds, the screen finishes and the toast
        // confirms the invitation.
        waitFor(add::isFinishing);
        assertEquals("已发出邀请，请等待对方确认", ShadowToast.getTextOfLatestToast());

        // Logged in as the invitee, the pending application names company 1 and role type "2", the
        // front-desk role picked above.
        login(STAFF); // the invitation waits for 赵明, as the front desk
        String applying = ask(l -> new UserService(l, null).getApplyingList());
        assertTrue(applying, applying.contains("\"companyId\":1") && applying.contains("\"roleType\":\"2\""));
    }

    @Test
    public void staffListLoadsTheNextPageAtTheBottom() throws Exception {
        // token and call talk to the server directly, so the extra staff exist before the screen
        // loads.
        String boss = token(MANAGER);
        // i from 10 to 18 gives phones 13900000010 to 13900000018. Each is registered, added by
        // the manager as role 1, and accepted by setting its own state to 1; with the three
        // existing members, company 1 has twelve.
        for (int i = 10; i < 19; i++) { // nine more staff members join company 1: twelve in all
            String phone = "139000000" + i, name = "员工" + i;
            String token = call(null, "user/register", "phone", phone, "password", PASSWORD, "realName", name)
                    .getAsJsonObject("data").get("token").getAsString();
            call(boss, "companyUser/addStaff", "companyId", "1", "role", "1", "realName", name, "phone", phone);
            call(token, "companyUser/updateStatus", "companyId", "1", "state", "1");
        }
        login(MANAGER);
        StaffManageActivity staff = start(StaffManageActivity.class);
        RecyclerView list = find(staff, R.id.recyclerView);
        // The first page shows ten members plus one further adapter item, hence 1 + 10.
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 10);
        // Scrolling far past the end reaches the last row, which loads the second page of two.
        list.scrollBy(0, 10000); // to the bottom: the next page comes
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 12);
        // A second trip to the bottom must ask for nothing more; the sleep and idle give any stray
        // request time to land before counting.
        list.scrollBy(0, -300); // up and down again: that was the last page, nothing more comes
        list.scrollBy(0, 10000);
        Thread.sleep(500);
        idle();
        assertEquals(1 + 12, list.getAdapter().getItemCount());
        // rowNames reads only laid-out rows, so after scrolling to the bottom its last entry is
        // the ninth member added, shown with the staff role label.
        assertEquals("员工18 员工", rowNames(staff).get(rowNames(staff).size() - 1));
    }

    @Test
    public void updatePhoneWithSmsCode() {
        login(STAFF);
        // The controller is kept so the security screen can be paused and resumed later, which
        // refreshes its phone.
        ActivityController<SecurityManageActivity> security = Robolectric.buildActivity(SecurityManageActivity.class).setup();
        assertEquals(STAFF, ((TextView) find(security.get(), R.id.tv_phone)).getText().toString());
        click(security.get(), R.id.update_phone);
        UpdatePhoneActivity update = next(UpdatePhoneActivity.class);

        // Ten digits fail the local format check: a toast appears, and the code button stays
        // enabled because no countdown starts.
        type(update, R.id.reg_phone_number, "1390000000");
        click(update, R.id.reg_get_code);
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        Button getCode = find(update, R.id.reg_get_code);
        assertTrue(getCode.isEnabled());

        type(update, R.id.reg_phone_number, "13900000009");
        // Submitting without a code is refused before any request is made.
        click(update, R.id.reg_submit_btn);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        click(update, R.id.reg_get_code);
        // After the code request the button disables and counts down from 60 seconds.
        waitFor(() -> "60秒后重新获取".equals(getCode.getText().toString()));
        assertFalse(getCode.isEnabled());
        // smsCode reads the code issued for that phone; the wrong code typed is whichever of
        // "000000" and "111111" differs from it.
        String code = smsCode("13900000009");
        type(update, R.id.reg_auth_code, code.equals("000000") ? "111111" : "000000"); // a wrong code: refused, the screen stays
        click(update, R.id.reg_submit_btn);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(update.isFinishing());
        type(update, R.id.reg_auth_code, code);
        click(update, R.id.reg_submit_btn);
        // Success shows first in the session user's phone; then the screen finishes with a toast.
        waitFor(() -> "13900000009".equals(UserSession.getInstance().getUserInfo().getPhone()));
        assertTrue(update.isFinishing());
        assertEquals("手机号修改成功", ShadowToast.getTextOfLatestToast());
        // Pausing and resuming the security screen makes it reread the session, which now holds
        // the new phone.
        security.pause().resume();
        assertEquals("13900000009", ((TextView) find(security.get(), R.id.tv_phone)).getText().toString());
    }

    @Test
    public void updatePhoneCountdownEndsAndResumesOnReopen() {
        login(STAFF);
        UpdatePhoneActivity update = start(UpdatePhoneActivity.class);
        type(update, R.id.reg_phone_number, "13900000009");
        click(update, R.id.reg_get_code);
        Button getCode = find(update, R.id.reg_get_code);
        waitFor(() -> "60秒后重新获取".equals(getCode.getText().toString()));
        // A second screen opened during the countdown starts disabled with the remaining seconds,
        // so the countdown state outlives a single screen instance.
        UpdatePhoneActivity reopened = start(UpdatePhoneActivity.class);
        Button again = find(reopened, R.id.reg_get_code);
        assertFalse(again.isEnabled());
        assertTrue(again.getText().toString(), again.getText().toString().matches("\\d+秒后重新获取"));
        // 60 ticks of at most 1016 ms come to 60960 ms, so 62500 ms is enough for both buttons to
        // re-enable and show the original label.
        advance(62500); // 60 ticks, each up to a frame (16 ms) late
        assertTrue(getCode.isEnabled() && again.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());
    }

    @Test
    public void resetPassword() {
        login(STAFF);
        SecurityManageActivity security = start(SecurityManageActivity.class);
        click(security, R.id.update_pwd);
        ResetPwdActivity reset = next(ResetPwdActivity.class);
        // The prompt masks the middle four digits of the account's phone.
        assertEquals("您正在为账号138****0003修改登录密码", ((TextView) find(reset, R.id.prompt)).getText().toString());

        type(reset, R.id.old_password, PASSWORD);
        type(reset, R.id.new_password, "654321");
        // The new and confirm fields differ in one digit, so the local match check fails before
        // any request.
        type(reset, R.id.confirm_new_password, "654320");
        click(reset, R.id.account_back);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // A wrong old password passes the local checks and is refused by the server, so the test
        // waits for it, and the screen stays open.
        type(reset, R.id.old_password, "123457");
        type(reset, R.id.confirm_new_password, "654321");
        click(reset, R.id.account_back);
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
        type(reset, R.id.old_password, PASSWORD);
        click(reset, R.id.account_back);
        waitFor(reset::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // A password login (type "1") with the new password must now succeed, showing the server
        // really changed it.
        assertTrue(ask(l -> new UserService(l, null).login(STAFF, "654321", "1", null)).contains("\"sign\":\"success\""));
    }

    @Test
    public void gesturePasswordOnChangeAndOff() {
        login(STAFF);
        SecurityManageActivity security = start(SecurityManageActivity.class);
        assertEquals("未开启", ((TextView) find(security, R.id.gesture_password)).getText().toString());
        click(security, R.id.update_pwd_type);
        GesturePwdManageActivity manage = next(GesturePwdManageActivity.class);
        // While gestures are off, the modify row is hidden and only the switch is offered.
        assertEquals(View.GONE, find(manage, R.id.rl_modify_password).getVisibility());
        // Turning the switch on opens the setting screen.
        flip(manage);
        SetGesturePwdActivity set = next(SetGesturePwdActivity.class);
        // Dots are indices of the pad's children. Three dots are under the minimum of four, so the
        // drawing is rejected locally.
        draw(set, 0, 1, 2); // too short: told, nothing sent
        assertEquals("至少连接4个点，请重新绘制", ShadowToast.getTextOfLatestToast());
        draw(set, 0, 1, 2, 5);
        // A second drawing that differs resets the setting, so two matching drawings follow.
        draw(set, 0, 1, 2, 4); // the second drawing differs: start again
        assertEquals("两次绘制的手势不一致，请重新设置", ShadowToast.getTextOfLatestToast());
        draw(set, 0, 1, 2, 5);
        draw(set, 0, 1, 2, 5);
        waitFor(set::isFinishing);
        assertEquals("T", UserSession.getInstance().getUserInfo().getIsGestureOpened());
        // The dots 0, 1, 2, 5 are sent as the string "0125", which login type "2" accepts.
        assertTrue(gestureLogin("0125"));
        security = start(SecurityManageActivity.class);
        assertEquals("已开启", ((TextView) find(security, R.id.gesture_password)).getText().toString());

        manage = start(GesturePwdManageActivity.class);
        click(manage, R.id.rl_modify_password);
        set = next(SetGesturePwdActivity.class);
        // Modifying replaces the pattern: the new one logs in and the old one no longer does.
        draw(set, 3, 4, 5, 8);
        draw(set, 3, 4, 5, 8);
        waitFor(set::isFinishing);
        assertTrue(gestureLogin("3458"));
        assertFalse(gestureLogin("0125"));

        manage = start(GesturePwdManageActivity.class);
        flip(manage);
        // Turning the switch off starts the setting screen with isEnable false; the extra is read
        // with a default of true, so a missing extra would fail.
        Intent off = shadowOf(app()).getNextStartedActivity();
        assertFalse(off.getBooleanExtra("isEnable", true));
        // Started with that intent, the screen turns gestures off and finishes at once, with no
        // drawing.
        assertTrue(start(SetGesturePwdActivity.class, off).isFinishing());
        assertEquals("F", UserSession.getInstance().getUserInfo().getIsGestureOpened());
        // it stays off after a logout and a new password login
        UserSession.getInstance().logout();
        // After a logout and a password login, the flag is still off, the security screen says so,
        // and the login screen hides the pad.
        login(STAFF);
        assertEquals("F", UserSession.getInstance().getUserInfo().getIsGestureOpened());
        assertEquals("未开启", ((TextView) find(start(SecurityManageActivity.class), R.id.gesture_password)).getText().toString());
        assertEquals(View.GONE, find(start(LoginActivity.class), R.id.glLayout).getVisibility());
    }

    @Test
    public void settingsCacheHelpAndLogout() throws Exception {
        login(MANAGER);
        // 4096 bytes in the cache directory make the shown size a KB value.
        File junk = new File(app().getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[4096]);
        }
        SettingActivity settings = start(SettingActivity.class);
        assertEquals("当前版本 " + AppUtils.getVersionName(app()), ((TextView) find(settings, R.id.version_text)).getText().toString());
        TextView cache = find(settings, R.id.cache_text);
        assertTrue(cache.getText().toString(), cache.getText().toString().endsWith("KB"));
        click(settings, R.id.clear_cache_button);
        // Clearing deletes the file and shows zero with two decimals. The token stays set, so
        // clearing the cache does not log the user out.
        assertEquals("0.00B", cache.getText().toString());
        assertFalse(junk.exists());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertNotNull("clearing the cache logged the user out", AppConfig.getToken());

        // The help entry opens the web view screen; started with that intent, it shows its title
        // and loads the help page into the WebView.
        click(settings, R.id.list_help);
        Intent help = shadowOf(app()).getNextStartedActivity();
        assertEquals(DetailWebViewActivity.class.getName(), help.getComponent().getClassName());
        DetailWebViewActivity page = start(DetailWebViewActivity.class, help);
        assertEquals("帮助中心", ((TextView) find(page, R.id.tv_web_title)).getText().toString());
        assertEquals("https://api.examplecorp.example/help.html", shadowOf((WebView) find(page, R.id.view_web)).getLastLoadedUrl());

        // Exit clears the token, finishes settings and starts the login screen.
        click(settings, R.id.list_exit);
        assertNull(AppConfig.getToken());
        assertTrue(settings.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- helpers

    private static boolean gestureLogin(String pattern) {
        // Logs in with the pattern as the password and login type "2"; only a success sign counts.
        return ask(l -> new UserService(l, null).login(STAFF, pattern, "2", null)).contains("\"sign\":\"success\"");
    }

    /** Taps the gesture switch (it toggles; it has no click listener of its own). */
    private static void flip(GesturePwdManageActivity activity) {
        // isShown fails when the switch is hidden, so flipping a switch the screen does not offer
        // is caught.
        View gestureSwitch = find(activity, R.id.gesture_switch);
        assertTrue(gestureSwitch.isShown());
        gestureSwitch.performClick();
        // idle runs what the toggle triggered, such as starting the next screen.
        idle();
    }

    /** The rows the staff list shows, in order: name and role. */
    private static List<String> rowNames(StaffManageActivity activity) {
        RecyclerView list = find(activity, R.id.recyclerView);
        List<String> names = new ArrayList<>();
        // Only children the RecyclerView has laid out are read, so the result is what is on
        // screen, not the whole adapter. Children without a name view, such as the extra item, are
        // skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.text_friend_name);
            TextView role = list.getChildAt(i).findViewById(R.id.text_staff_role);
            if (name != null) names.add(name.getText() + " " + role.getText());
        }
        return names;
    }

    /** Swipes the row open and taps its delete area. */
    private static void swipeAndDelete(StaffManageActivity activity, String name) {
        RecyclerView list = find(activity, R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.text_friend_name);
            if (text != null && name.equals(text.getText().toString())) {
                SwipeLayout swipe = row.findViewById(R.id.swipeLayout);
                // Every event lands at the row's vertical middle.
                float y = row.getTop() + row.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                // Seven events 16 ms apart: down at 90% of the row width, each move 12% further
                // left, and up at 18%.
                for (int step = 0; step <= 6; step++) { // a finger drags the row to the left
                    int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                    MotionEvent event = MotionEvent.obtain(down, down + step * 16, action, row.getWidth() * (0.9f - step * 0.12f), y, 0);
                    list.dispatchTouchEvent(event);
                    event.recycle();
                }
                // advance lets the swipe layout finish opening before its status is read.
                advance(500);
                assertEquals(SwipeLayout.Status.Open, swipe.getOpenStatus());
                // bottom_wrapper is the area the swipe reveals; clicking it triggers the delete.
                click(row.findViewById(R.id.bottom_wrapper));
                return;
            }
        }
        // A name not on screen fails the test instead of silently doing nothing.
        throw new AssertionError("no row " + name);
    }

    /** The first view of the type in the tree. */
    private static <T extends View> T first(View view, Class<T> type) {
        // Searches depth first, parent before children, and returns the first match in child
        // order, or null when the tree holds none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Drags a finger over the pad's dots (numbered row by row) and lifts it. */
    private static void draw(SetGesturePwdActivity activity, int... dots) {
        ViewGroup pad = find(activity, R.id.gesture_layout);
        // Coordinates come from the dots' laid-out bounds, so an unlaid pad would put every event
        // at zero.
        assertTrue("pad not laid out", pad.getWidth() > 0);
        long down = SystemClock.uptimeMillis();
        // There are dots.length + 1 events: down on the first dot, a move onto each next dot, and
        // up on the last dot again, which Math.min clamps the index to.
        for (int i = 0; i <= dots.length; i++) {
            View dot = pad.getChildAt(dots[Math.min(i, dots.length - 1)]);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each event is aimed at the centre of its dot, in the pad's coordinates.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    (dot.getLeft() + dot.getRight()) / 2f, (dot.getTop() + dot.getBottom()) / 2f, 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
        }
        // idle delivers what lifting the finger triggered: a toast, a request or finishing.
        idle();
    }

    /** The answer text of a request made with the app's own service for the current session user. */
    private static String ask(Function<HttpOnNextListener, Subscription> request) {
        // A one-slot array lets the anonymous listener store the answer.
        String[] answer = new String[1];
        request.apply(new HttpOnNextListener() {
            @Override
            public void onResponse(String result, String method) {
                answer[0] = result;
            }

            @Override
            public void onError(ApiException e) {
                // Errors come back as text starting with "error ", so callers that look for a
                // success sign see a failure, and waitFor still ends.
                answer[0] = "error " + e.getDisplayMessage();
            }
        });
        // Blocks until either callback has filled the slot; the Subscription the request returns
        // is not kept.
        waitFor(() -> answer[0] != null);
        return answer[0];
    }
}
