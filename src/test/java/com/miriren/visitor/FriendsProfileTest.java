/*
 * Robolectric tests drive the friends and profile tabs of MainActivity against the in-process
 * VisitorServer held in the server field, checking both what the screens show and what the server
 * stores through call(). Each test logs in a seeded account, starts the main screen, clicks
 * through tabs, popups and dialogs, and waits on visible state such as adapter counts, hidden
 * progress views, finishing activities and toast texts. Started intents stand for navigation, so
 * queued intents are cleared before a check where older ones could get in the way. The helpers at
 * the end fake gestures (the search key, a left swipe) and read views. expire and confirmDialog
 * work as a pair: the first puts a past validity date on the session user, and the second checks
 * that the app then showed its confirm dialog and marked the user unverified.
 */
package com.miriren.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.qrcode.model.QrCodeHandlerModel;
import com.miriren.visitor.ui.activity.AddFriendByPhoneActivity;
import com.miriren.visitor.ui.activity.AddFriendByRealNameActivity;
import com.miriren.visitor.server.VisitorServer;
import com.miriren.visitor.ui.activity.LoginActivity;
import com.miriren.visitor.ui.activity.MainActivity;
import com.miriren.visitor.ui.activity.QrcodeActivity;
import com.miriren.visitor.ui.activity.SecurityManageActivity;
import com.miriren.visitor.ui.activity.SettingActivity;
import com.miriren.visitor.ui.activity.StaffManageActivity;
import com.miriren.visitor.ui.activity.UserDetailActivity;
import com.miriren.visitor.ui.activity.VerifyActivity;
import com.miriren.visitor.ui.activity.VisitRequestActivity;
import com.miriren.visitor.ui.adapter.FriendRecyclerAdapter;
import com.miriren.visitor.ui.fragment.ProfileCenterFragment;
import com.miriren.visitor.ui.recyclerViewSupport.FriendsPinnedSectionDecoration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;


/** The friends tab (add friend by phone / real name, user detail) and the profile tab (verification). */
public class FriendsProfileTest extends AppTestBase {

    /**
     * The list starts empty, so the single row seen later can only be the friend added here; that
     * friend is found by phone, added from the detail screen, then deleted with the button a swipe
     * reveals, and each step is checked again on the server's friend/list.
     */
    @Test
    public void friendsTabAddsFriendByPhoneAndSwipesItAway() throws Exception {
        login(MANAGER);
        MainActivity main = startMain();
        click(main, R.id.fragment_main_friends);
        // The adapter count only means something once the loading layout is hidden, so waiting for
        // that first keeps the zero check from passing before the first load.
        waitFor(() -> find(main, R.id.layout_loading).getVisibility() == View.GONE);
        RecyclerView list = find(main, R.id.rv_friend_rv_view);
        assertEquals(0, list.getAdapter().getItemCount());

        AddFriendByPhoneActivity byPhone = openAddScreen(main, "按手机号添加", AddFriendByPhoneActivity.class);
        search(byPhone, "13900000000"); // nobody has it: the empty view
        waitFor(() -> find(byPhone, R.id.rlEmpty).getVisibility() == View.VISIBLE);
        // FRONT is a seeded user's phone, so the search must return exactly one row.
        search(byPhone, FRONT);
        RecyclerView found = find(byPhone, R.id.rvFriends);
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        // Rows are swipe layouts, and the click goes to their surface view, the part that covers
        // the delete area.
        click(row(found, 0).getSurfaceView());

        UserDetailActivity detail = next(UserDetailActivity.class);
        assertEquals("李晓梅", text(detail, R.id.user_name));
        // The detail screen masks the phone, keeping the first three and last four digits.
        assertEquals("138****0002", text(detail, R.id.user_phone));
        assertEquals("添加好友", text(detail, R.id.reg_submit_btn));
        click(detail, R.id.reg_submit_btn);
        // The detail screen closes itself once the add succeeds, so isFinishing marks the end of
        // the request.
        waitFor(detail::isFinishing);
        assertEquals("添加好友成功", ShadowToast.getTextOfLatestToast());

        // the refresh broadcast reloads the friends tab
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("李晓梅", text(row(list, 0), R.id.text_friend_name));
        // the group's header reads its letter
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // pinnedView is private, so reflection reads it, and renaming that field in the decoration
        // breaks this test.
        Field header = FriendsPinnedSectionDecoration.class.getDeclaredField("pinnedView");
        header.setAccessible(true);
        assertEquals("L", ((TextView) header.get(list.getItemDecorationAt(0))).getText().toString());
        // Checks the server's own record, not just the adapter, before the delete.
        assertEquals(1, call(AppConfig.getToken(), "friend/list").getAsJsonArray("data").size());
        swipeLeft(row(list, 0));
        // After the swipe, the row is looked up again and its bottom_wrapper, the revealed delete
        // area, is clicked.
        click(row(list, 0).findViewById(R.id.bottom_wrapper));
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("删除好友成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, call(AppConfig.getToken(), "friend/list").getAsJsonArray("data").size());
    }

    /**
     * Adds the same friend as the STAFF account, this time by real name, then uses the friend's
     * detail screen to start a visit request.
     */
    @Test
    public void addsFriendByRealNameAndAsksToVisitAFriend() throws Exception {
        login(STAFF);
        MainActivity main = startMain();
        click(main, R.id.fragment_main_friends);
        AddFriendByRealNameActivity byName = openAddScreen(main, "按实名添加", AddFriendByRealNameActivity.class);
        search(byName, ""); // no name: the server's message, no list
        // The toast only appears after the server answers, so this waits for it instead of
        // asserting at once.
        waitFor(() -> "姓名不能为空".equals(ShadowToast.getTextOfLatestToast()));
        // A one-character partial name is enough to match the single seeded user.
        search(byName, "李");
        RecyclerView found = find(byName, R.id.rvFriends);
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        click(row(found, 0).getSurfaceView());
        UserDetailActivity detail = next(UserDetailActivity.class);
        click(detail, R.id.reg_submit_btn);
        waitFor(detail::isFinishing);
        // MainActivity stays alive under the detail screen, so its friend list can still be read
        // after the detail screen finishes.
        RecyclerView list = find(main, R.id.rv_friend_rv_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // the detail of a friend asks to visit him
        UserInfo friend = ((FriendRecyclerAdapter) list.getAdapter()).getFriends().get(0);
        assertEquals("李晓梅", friend.getRealName());
        click(row(list, 0).getSurfaceView());
        UserDetailActivity friendDetail = next(UserDetailActivity.class);
        // For someone who is already a friend, the same button shows the visit label in place of
        // the add label.
        assertEquals("申请访问", text(friendDetail, R.id.reg_submit_btn));
        click(friendDetail, R.id.reg_submit_btn);
        // The visit screen is checked only through the started intent: its class and the
        // serialized "userinfo" extra.
        Intent visit = shadowOf(app()).getNextStartedActivity();
        assertEquals(VisitRequestActivity.class.getName(), visit.getComponent().getClassName());
        assertEquals(friend.getId(), ((UserInfo) visit.getSerializableExtra("userinfo")).getId());
    }

    @Test
    public void profileTabShowsTheUserAndOpensItsEntries() throws Exception {
        login(MANAGER);
        MainActivity main = startMain();
        click(main, R.id.fragment_main_profile);
        assertEquals("王建国", text(main, R.id.tv_name));
        assertEquals("杭州米人科技有限公司", text(main, R.id.tv_company_name));
        assertEquals("已认证", text(main, R.id.tv_auth_status));
        // Each assertOpens takes the next queued intent, so the four entries are checked one at a
        // time, in click order.
        assertOpens(main, R.id.layout_profile_qr_code, QrcodeActivity.class);
        assertOpens(main, R.id.layout_staff, StaffManageActivity.class);
        assertOpens(main, R.id.layout_security_manage, SecurityManageActivity.class);
        assertOpens(main, R.id.layout_setting, SettingActivity.class);

        // application records that fail to load say so, and their progress goes
        AppConfig.setServerUrl("http://127.0.0.1:1/"); // no network
        click(main, R.id.layout_application_record);
        // The fragment instance gives the tab's own progress layout, which must be hidden again
        // after the failure and not left showing.
        View progress = ProfileCenterFragment.getInstance().getView().findViewById(R.id.layout_progress);
        waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, progress.getVisibility());
        // Restores the server URL so the next click reaches the server.
        AppConfig.setServerUrl(server.getBaseUrl());

        // application records: the joined company, its QR code
        click(main, R.id.layout_application_record);
        View record = applyRecord();
        // The company the user currently belongs to carries a suffix in full-width parentheses.
        assertEquals("杭州米人科技有限公司（当前）", text(record, R.id.tv_apply_company));
        assertEquals("已通过", text(record, R.id.tv_apply_state));
        // On an approved record, the QR link opens QrcodeActivity with a QrCodeHandlerModel extra
        // whose user info carries the company name.
        click(record.findViewById(R.id.tv_apply_qrcode));
        Intent qr = shadowOf(app()).getNextStartedActivity();
        assertEquals(QrcodeActivity.class.getName(), qr.getComponent().getClassName());
        QrCodeHandlerModel model = (QrCodeHandlerModel) qr.getSerializableExtra("qrCodeHandlerModel");
        assertEquals("杭州米人科技有限公司", model.getUserInfo().getCompanyName());
        // By the time the QR screen starts, the records dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void applicationRecordAwaitingAuditJoinsTheCompany() throws Exception {
        // The manager's token comes straight from the server without the app logging in; the
        // invitation (company 1, role 1) leaves the UNVERIFIED account with a pending application.
        String managerToken = token(MANAGER);
        call(managerToken, "companyUser/addStaff", "companyId", "1", "role", "1", "realName", "陈静", "phone", UNVERIFIED);
        login(UNVERIFIED);
        MainActivity main = startMain();
        click(main, R.id.fragment_main_profile);
        // With no company joined yet, the header's company line is empty.
        assertEquals("", text(main, R.id.tv_company_name));
        click(main, R.id.layout_application_record);
        View record = applyRecord();
        assertEquals("待审核", text(record, R.id.tv_apply_state));
        // On a pending record, the QR link joins the company, and the header then shows its name.
        click(record.findViewById(R.id.tv_apply_qrcode));
        waitFor(() -> "杭州米人科技有限公司".equals(text(main, R.id.tv_company_name)));
        assertEquals("已成功加入公司", ShadowToast.getTextOfLatestToast());
        assertEquals(1L, UserSession.getInstance().getUserInfo().getCompanyId());
        // Reads the server's stored application, whose state has to be "1" after joining.
        assertEquals("1", call(AppConfig.getToken(), "companyUser/findMyApply").getAsJsonArray("data").get(0).getAsJsonObject().get("state").getAsString());
    }

    @Test
    public void verifiesTheUserWithPhotoRegionAndId() throws Exception {
        login(UNVERIFIED);
        MainActivity main = startMain();
        click(main, R.id.fragment_main_profile);
        assertEquals("未认证", text(main, R.id.tv_auth_status));
        click(main, R.id.layout_auth);
        VerifyActivity verify = next(VerifyActivity.class);
        click(verify, R.id.btnSubmit); // no photo yet: its message, nothing sent
        assertEquals("请上传手持身份证照片", ShadowToast.getTextOfLatestToast());

        // The photo view opens a dialog whose select button starts an ACTION_PICK for a result.
        click(verify, R.id.photoView);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSelect));
        ShadowActivity.IntentForResult pick = shadowOf(verify).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A real 40x30 PNG written to the cache directory gives the picked Uri a file that can be
        // decoded.
        File photo = new File(app().getCacheDir(), "id.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the file back as the result of that pick request, which starts the delayed upload.
        shadowOf(verify).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        advance(301); // the upload starts 300 ms after the result: its answer can't have come yet
        View progress = find(verify, R.id.progressBar4);
        // progressBar4 stays visible while the upload runs, and its hiding marks the upload's end.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);

        click(verify, R.id.regionText);
        // The region picker's confirm view is looked up by its tag "submit" across the window's
        // decor view.
        click(verify.getWindow().getDecorView().findViewWithTag("submit"));
        assertEquals("北京市北京市东城区", text(verify, R.id.regionText));
        type(verify, R.id.nameInput, "陈静");
        type(verify, R.id.idNumberInput, "33010619950505123X");
        type(verify, R.id.addressInput, "长安街1号");
        click(verify, R.id.btnSubmit);
        waitFor(verify::isFinishing);
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        UserInfo user = UserSession.getInstance().getUserInfo();
        // "T" is the session's verified flag.
        assertEquals("T", user.getIsAuth());
        JsonObject stored = call(AppConfig.getToken(), "user/info").getAsJsonObject("data");
        assertEquals("T", stored.get("isAuth").getAsString());
        // The photo URL saved on the server matches the one in the session.
        assertEquals(user.getIdHandleImgUrl(), stored.get("idHandleImgUrl").getAsString());
        // The server stores the address as the region text, a space, then the street.
        assertEquals("北京市北京市东城区 长安街1号", stored.get("addr").getAsString());
        // the profile header follows the refreshed user
        waitFor(() -> "已认证".equals(text(main, R.id.tv_auth_status)));
        assertEquals("陈静", text(main, R.id.tv_name));
    }

    /** A refused delete (here the token: the server was restarted) keeps the friend and ends the session. */
    @Test
    public void aRefusedDeleteKeepsTheFriendAndAnExpiredTokenLogsOut() throws Exception {
        login(MANAGER);
        // The friend (id 3) is added through the API directly, so the tab shows one row without
        // going through the add screens.
        call(AppConfig.getToken(), "friend/add", "friendId", "3");
        RecyclerView list = friendsTab(1);
        // A new server on a fresh port no longer knows the app's token, so the next call is
        // refused.
        server.stop();
        server = VisitorServer.start(0);
        AppConfig.setServerUrl(server.getBaseUrl());
        // Clears queued intents so that the next one read is the login screen the refusal opens.
        shadowOf(app()).clearNextStartedActivities();

        swipeLeft(row(list, 0));
        click(row(list, 0).findViewById(R.id.bottom_wrapper));
        // A null token shows the session was cleared.
        waitFor(() -> AppConfig.getToken() == null);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The verification's validity date gates adding friends and the profile QR code: past it, the confirm dialog leads to verification. */
    @Test
    public void expiredVerificationStopsAtTheConfirmDialog() throws Exception {
        login(MANAGER);
        MainActivity main = startMain();
        click(main, R.id.fragment_main_friends);
        // expire runs just before each gated click, because confirmDialog checks that the first
        // gate already set the user back to "F", and the second gate needs the verified,
        // past-dated user again.
        expire();
        click(main, R.id.iv_add_friend);
        // Closes the first dialog before the profile tab is checked.
        confirmDialog().dismiss();
        click(main, R.id.fragment_main_profile);
        expire();
        click(main, R.id.layout_profile_qr_code);
        // The profile header already shows the downgraded status.
        assertEquals("未认证", text(main, R.id.tv_auth_status));
        click(confirmDialog().findViewById(R.id.dialog_default_confirm));
        assertEquals(VerifyActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Marks the session user verified but with a past validity date, saved through UserSession so
     * that the app reads it on its next check.
     */
    private static void expire() {
        UserInfo user = UserSession.getInstance().getUserInfo();
        user.setIsAuth("T");
        user.setValidityDate("2000-01-01");
        UserSession.getInstance().saveUserInfo(user);
    }

    /** The shown dialog asking to verify; the screen behind opened nothing and the session says unverified. */
    private static Dialog confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.dialog_default_confirm));
        // Nothing started: the gate stopped the navigation.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("F", UserSession.getInstance().getUserInfo().getIsAuth());
        return dialog;
    }

    /**
     * Clicks an entry and compares the class of the next started activity; if nothing was started,
     * getNextStartedActivity gives null and the chained call throws.
     */
    private static void assertOpens(Activity activity, int entry, Class<? extends Activity> type) {
        click(activity, entry);
        assertEquals(type.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The first row of the application records dialog, once the records arrive. */
    private static View applyRecord() {
        // Waits until the latest dialog exists and holds the list, since the dialog is created
        // only when the records arrive; idle then lets the list lay out its rows.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listView) != null);
        ListView records = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        idle();
        // Exactly one record is expected, and the first child is its row because the list has not
        // been scrolled.
        assertEquals(1, records.getAdapter().getCount());
        return records.getChildAt(0);
    }

    /** Opens the add-friend popup of the friends tab and the entry with the given text. */
    private <T extends Activity> T openAddScreen(MainActivity main, String entry, Class<T> type) {
        click(main, R.id.iv_add_friend);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup content = (ViewGroup) popup.getContentView();
        // Scans the popup's direct children for one whose text_news_detail matches the entry;
        // clicking it must close the popup, and the screen it started is returned, or an
        // AssertionError is thrown if no child matches.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            TextView text = child.findViewById(R.id.text_news_detail);
            if (text != null && entry.equals(text.getText().toString())) {
                click(child);
                assertFalse(popup.isShowing());
                return next(type);
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static String text(Activity activity, int id) {
        // Casts the view to TextView, so an id that belongs to any other kind of view throws
        // ClassCastException.
        return ((TextView) find(activity, id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types into the search field and presses the keyboard's search key. */
    private static void search(Activity activity, String text) {
        // The text is typed first, even when empty, and then the search action is fired through
        // the editor's action handling, as the keyboard key would; idle runs the work this posts.
        type(activity, R.id.etSearch, text);
        EditText input = find(activity, R.id.etSearch);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** Drags the row from its right edge to the left, as a finger does, pulling out its delete button. */
    private static void swipeLeft(View row) {
        // Starts 5 px from the right edge at mid-height; ten moves 16 ms apart each go 1/20 of the
        // width further left, and the up event comes at half width after 180 ms; for a 400 px row
        // that is down at 395, moves from 375 to 195, and up at 195, then 500 ms for the row to
        // settle open.
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        float x = row.getWidth() - 5;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x - row.getWidth() * i / 20f, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, x - row.getWidth() / 2f, y, 0));
        advance(500);
    }
}
