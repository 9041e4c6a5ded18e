/*
 * Checks, against the app's own classes and a running test server, the rules the screens depend
 * on. Answer parsing is fed well-formed and broken bodies. The session is driven through repeated
 * logins, and the server is restarted so a stored token is refused. Phone numbers and sort letters
 * are checked against literal tables, and a visit's QR bitmap is decoded back with zxing. The
 * home, visit and profile buttons are clicked under different validity dates. The private helpers
 * at the end rewrite the session user, inspect the newest dialog, and drain or check started
 * screens.
 */
package com.miriren.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.api.AppConstants;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.PageInfo;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.db.entity.VisitInfo;
import com.miriren.visitor.qrcode.encoder.QrCodeEncoder;
import com.miriren.visitor.qrcode.model.QrCodeHandlerModel;
import com.miriren.visitor.server.VisitorServer;
import com.miriren.visitor.ui.activity.LoginActivity;
import com.miriren.visitor.ui.activity.MainActivity;
import com.miriren.visitor.ui.activity.QrcodeActivity;
import com.miriren.visitor.ui.activity.StaffManageActivity;
import com.miriren.visitor.ui.activity.VisitRequestActivity;
import com.miriren.visitor.ui.adapter.FriendRecyclerAdapter;
import com.miriren.visitor.ui.adapter.StaffRecyclerAdapter;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.SortLetterHelper;
import com.miriren.visitor.utils.SortLetterParser;
import com.miriren.visitor.utils.json.JsonUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the screens rest on: answer parsing, the session's users, token failure, phone numbers, sort letters, the QR encoder and the validity-date gates. */
public class RulesTest extends AppTestBase {

    @Test
    public void answersParseIntoResultsPagesEnumsOrTheErrorSign() throws Exception {
        // The data object carries string codes, and the asserts below show they come back as enum
        // constants: cstatus "2" reads as APPLYFAIL and dateType "1" as LIMIT_PERIOD.
        JsonResult<VisitInfo> visit = JsonUtils.parseResult("{\"verify\":{\"sign\":\"success\",\"desc\":\"ok\"},\"data\":"
                + "{\"id\":7,\"cstatus\":\"2\",\"dateType\":\"1\",\"vistorRealName\":\"赵明\",\"orgCode\":\"HZ0001\"}}", VisitInfo.class);
        assertEquals("success", visit.verify.sign);
        assertEquals(AppConstants.ApplyStatus.APPLYFAIL, visit.data.getCstatus());
        assertEquals(AppConstants.DateType.LIMIT_PERIOD, visit.data.getDateType());
        // The JSON key is vistorRealName, yet getVisitorRealName returns its value, so the entity
        // maps that key to this getter.
        assertEquals("赵明", visit.data.getVisitorRealName());

        // parsePageResult wraps the rows in a PageInfo; total holds the server's count of all rows
        // (12), while rows holds only this page (2).
        JsonResult<PageInfo<UserInfo>> page = JsonUtils.parsePageResult("{\"verify\":{\"sign\":\"success\",\"desc\":\"\"},\"data\":"
                + "{\"rows\":[{\"id\":3,\"role\":\"1\",\"applyType\":\"2\"},{\"id\":1,\"role\":\"3\"}],\"total\":12}}", UserInfo.class);
        assertEquals(12, page.data.getTotal());
        assertEquals(2, page.data.getRows().size());
        // role and applyType read the same code table: "1" is STAFF, "2" FRONT and "3" MANAGE.
        assertEquals(AppConstants.UserRole.STAFF, page.data.getRows().get(0).getRole());
        assertEquals(AppConstants.UserRole.FRONT, page.data.getRows().get(0).getApplyType());
        assertEquals(AppConstants.UserRole.MANAGE, page.data.getRows().get(1).getRole());

        // A tokenFail answer with null data still parses and keeps its sign and desc for the
        // caller to act on.
        JsonResult<ArrayList<VisitInfo>> refused = JsonUtils.parseList("{\"verify\":{\"sign\":\"tokenFail\",\"desc\":\"请先登录\"},\"data\":null}", VisitInfo.class);
        assertEquals("tokenFail", refused.verify.sign);
        assertEquals("请先登录", refused.verify.desc);
        // an answer can be kept or handed on whole, its verify with it
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        // writeObject throws if the result, or anything it holds such as the verify, is not
        // Serializable; the written bytes are never read back.
        out.writeObject(refused);

        // a body that is no answer (an HTML error page, nothing, cut short, another shape) still gives a verify to read
        for (String broken : Arrays.asList("<html>502 Bad Gateway</html>", "", null, "{\"verify\":", "[]", "{\"data\":{}}",
                "{\"verify\":{\"sign\":\"success\"},\"data\":[1]}")) {
            // Each input, including null and the empty string, must give the same fallback: sign
            // "error", a non-empty desc and no data. The input doubles as the assertion message,
            // so a failure names it. The last case has a success sign but an array where an object
            // belongs, so a well-formed answer of the wrong shape must fall back as well.
            JsonResult<VisitInfo> result = JsonUtils.parseResult(broken, VisitInfo.class);
            assertEquals(broken, "error", result.verify.sign);
            assertFalse(broken, result.verify.desc.isEmpty());
            assertNull(broken, result.data);
        }
    }

    @Test
    public void loginKeepsTheLatestUserHisGestureFlagAndComputesTheApprovalRight() {
        // The three accounts cover a role below the company's apply type, a role that reaches it,
        // and no company at all, so both sides of the comparison and the no-company case are
        // pinned.
        UserInfo staff = login(STAFF);
        assertFalse("role 1 is below the company's apply type 2", staff.getHasApplyPermission());
        assertTrue("role 2 reaches apply type 2", login(FRONT).getHasApplyPermission());
        assertFalse("a user of no company has no role", login(UNVERIFIED).getHasApplyPermission());

        // the staff member turns gesture login on (SetGesturePwdActivity keeps it in the session) and logs in again
        staff = UserSession.getInstance().getUserInfo(staff.getId());
        // The user is reread by id from the session, changed, and saved back before the second
        // login, just as the gesture setting screen would store it.
        staff.setIsGestureOpened("T");
        UserSession.getInstance().saveUserInfo(staff);
        login(STAFF);
        // Passes only if logging in again leaves the gesture flag the session already held.
        assertEquals("T", UserSession.getInstance().getUserInfo().getIsGestureOpened());

        // the login screen restores the staff member (stored first, logged in last) and offers his gesture pad
        LoginActivity screen = start(LoginActivity.class);
        assertEquals(STAFF, ((TextView) find(screen, R.id.accountInput)).getText().toString());
        assertEquals(STAFF, ((TextView) find(screen, R.id.gestureTitle)).getText().toString());
        assertEquals(View.VISIBLE, find(screen, R.id.glLayout).getVisibility());
        assertEquals(View.GONE, find(screen, R.id.scrollView).getVisibility());
    }

    @Test
    public void aRefusedTokenEndsTheSessionAtTheLoginScreen() throws Exception {
        UserInfo user = login(MANAGER);
        // the server forgets its tokens (restarted): the stored token is refused
        server.stop();
        // A fresh server on port 0 takes any free port, so the base URL is reset to it, while the
        // session still holds the token issued by the old server.
        server = VisitorServer.start(0);
        AppConfig.setServerUrl(server.getBaseUrl());

        MainActivity main = start(MainActivity.class);
        // The main screen's first request is refused, and waitFor blocks until the app has cleared
        // its global token.
        waitFor(() -> AppConfig.getToken() == null);
        // The token must also be gone from the stored user, not only from AppConfig.
        assertNull(UserSession.getInstance().getUserInfo(user.getId()).getToken());
        assertTrue(ShadowToast.showedToast("登录已失效，请重新登录"));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TASK is tested bitwise because other flags may be set with it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        idle();
        // idle lets the queued logout broadcast arrive before the finishing check.
        assertTrue("the logout broadcast closes the main screen", main.isFinishing());
    }

    @Test
    public void phoneNumbersAreElevenDigitsFrom13To19() {
        // Valid numbers have eleven digits, start with 1 and have 3 to 9 as the second digit.
        for (String phone : Arrays.asList("13800000001", "19912345678", "15000000000")) {
            assertTrue(phone, AppUtils.isPhoneNumber(phone));
        }
        // Each case breaks one rule: second digit 2, ten digits, twelve digits, first digit 2, a
        // letter, a country prefix; empty and null must return false rather than throw.
        for (String phone : Arrays.asList("12800000001", "1380000000", "138000000012", "23800000001", "1380000000a",
                "+8613800000001", "", null)) {
            assertFalse(phone, AppUtils.isPhoneNumber(phone));
        }
    }

    @Test
    public void namesSortByTheirPinyinLetterWithOthersUnderHash() {
        SortLetterParser parser = SortLetterParser.getInstance();
        // The first character decides the letter. A Chinese name gives its pinyin initial, a Latin
        // one its upper-case letter, and a digit, a symbol or an empty name gives "#".
        assertEquals("Z", parser.getSortLetter("赵明"));
        assertEquals("L", parser.getSortLetter("李晓梅"));
        assertEquals("the surname 曾 reads Zeng, not ceng", "Z", parser.getSortLetter("曾小贤"));
        assertEquals("A", parser.getSortLetter("anna"));
        assertEquals("#", parser.getSortLetter("9号"));
        assertEquals("#", parser.getSortLetter("★"));
        assertEquals("#", parser.getSortLetter(""));

        List<UserInfo> users = new ArrayList<>();
        for (String name : Arrays.asList("赵明", "9号", "王建国", "bob", "陈静", "王芳")) {
            UserInfo user = new UserInfo();
            user.setRealName(name);
            users.add(user);
        }
        // A user with only a nickname is sorted by that nickname, as its place under L shows.
        UserInfo nickOnly = new UserInfo();
        nickOnly.setNickName("李晓梅");
        users.add(nickOnly);
        // sort sets each user's sortLetters and reorders the list in place: letters A to Z first,
        // "#" last. Within W the expected order puts 王芳 before 王建国.
        new SortLetterHelper().sort(users);
        List<String> order = new ArrayList<>();
        // Each entry is the sort letter followed by the shown name: the real name, or the nickname
        // when there is none.
        for (UserInfo user : users) order.add(user.getSortLetters() + (user.getRealName() == null ? user.getNickName() : user.getRealName()));
        assertEquals(Arrays.asList("Bbob", "C陈静", "L李晓梅", "W王芳", "W王建国", "Z赵明", "#9号"), order);

        // the lists' letter lookups pass over a row that has no sort letters
        UserInfo unsorted = new UserInfo();
        // An empty-letter row at index 0 shifts the others by one, so the L row sits at position
        // 3, after the blank, B and C rows.
        unsorted.setSortLetters("");
        users.add(0, unsorted);
        FriendRecyclerAdapter friends = new FriendRecyclerAdapter(app());
        // Both adapters implement SectionIndexer, and the loop below checks the same lookups on
        // each.
        friends.setFriends(new ArrayList<>(users));
        StaffRecyclerAdapter staff = new StaffRecyclerAdapter(app());
        staff.setStaff(new ArrayList<>(users));
        for (SectionIndexer list : Arrays.<SectionIndexer>asList(friends, staff)) {
            // The blank row at position 0 has no letter, so its section is -1.
            // getSectionForPosition returns the letter's char code, compared here with 'L'.
            // getPositionForSection returns the first position that has that letter.
            assertEquals(-1, list.getSectionForPosition(0));
            assertEquals('L', list.getSectionForPosition(3));
            assertEquals(3, list.getPositionForSection('L'));
        }
    }

    @Test
    public void theQrCodeOfAVisitDecodesToTheVisitAndTheUser() throws Exception {
        // The logged-in staff user supplies the name and phone that end up in the code.
        UserInfo user = login(STAFF);
        // The visit is built through the answer parser, so its string codes become the same enum
        // values the app would hold.
        VisitInfo visit = JsonUtils.parseResult("{\"verify\":{\"sign\":\"success\"},\"data\":{\"id\":41,\"userId\":1,\"visitorId\":3,"
                + "\"cstatus\":\"1\",\"dateType\":\"1\",\"startDate\":\"2030-05-01 09:00\",\"endDate\":\"2030-05-01 18:00\","
                + "\"orgCode\":\"HZ0001\"}}", VisitInfo.class).data;
        QrCodeHandlerModel model = new QrCodeHandlerModel();
        model.setBitMapType(AppConstants.BITMAP_TYPE_VISIT);
        model.setQrCodeWidth(450);
        model.setQrCodeHeight(450);
        model.setVisitInfo(visit);
        model.setUserInfo(user);
        // For the visit bitmap type the encoder yields exactly one bitmap.
        List<Bitmap> codes = QrCodeEncoder.encode(model);
        assertEquals(1, codes.size());
        // The decoded JSON mixes both inputs: type, visit id, visitor id, date type, start date
        // and org code come from the visit, and realName and phone from the user.
        JsonObject content = decode(codes.get(0));
        assertEquals(AppConstants.BITMAP_TYPE_VISIT, content.get("type").getAsInt());
        assertEquals(41, content.get("visitId").getAsInt());
        assertEquals(3, content.get("visitorId").getAsInt());
        // dateType is written out as its string code "1", not as the enum name.
        assertEquals("1", content.get("dateType").getAsString());
        assertEquals("2030-05-01 09:00", content.get("startDate").getAsString());
        assertEquals("HZ0001", content.get("orgCode").getAsString());
        assertEquals("赵明", content.get("realName").getAsString());
        assertEquals(STAFF, content.get("phone").getAsString());
    }

    @Test
    public void theValidityDateGatesTheQrVisitRequestAndStaffScreens() throws Exception {
        login(MANAGER);
        // drainStarted discards screens opened during startup, so each later
        // getNextStartedActivity sees only what a click opened.
        MainActivity main = startMain();
        drainStarted();

        // homepage QR: an expired date shows the verify dialog and marks the user unverified; a valid one opens the code
        setValidity("2000-01-01");
        // "2000-01-01" is past, so the click stops at the verify dialog and opens no screen.
        click(main, R.id.layout_qr_code);
        // Passing null accepts any shown dialog; later calls pass the previous one, so a stale
        // dialog is not taken for a new one.
        Dialog dialog = verifyDialogShown(null);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // An expired date also sets isAuth back to "F"; setValidity restores "T" before each next
        // check.
        assertEquals("F", UserSession.getInstance().getUserInfo().getIsAuth());
        setValidity("2099-12-31");
        click(main, R.id.layout_qr_code);
        next(QrcodeActivity.class);

        // visit tab: no date at all shows the dialog; a valid one opens the visit request
        click(main, R.id.fragment_main_visit);
        // Any screen started by switching tabs is drained, so the null checks below reflect only
        // the button click.
        drainStarted();
        // With no validity date at all, the visit button shows the same dialog.
        setValidity(null);
        click(main, R.id.ib_visit);
        dialog = verifyDialogShown(dialog);
        assertNull(shadowOf(app()).getNextStartedActivity());
        setValidity("2099-12-31");
        click(main, R.id.ib_visit);
        assertStarted(VisitRequestActivity.class);

        // profile staff: an expired date shows the dialog, an unreadable one only a toast, a valid one opens staff management
        click(main, R.id.fragment_main_profile);
        // Same drain after switching to the profile tab.
        drainStarted();
        setValidity("2001-06-30");
        click(main, R.id.layout_staff);
        verifyDialogShown(dialog);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // A slash-separated date cannot be read as a date. The click only shows a toast quoting
        // it, opens nothing and, unlike the expired case, leaves isAuth at "T".
        setValidity("2099/12/31");
        click(main, R.id.layout_staff);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("2099/12/31"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("T", UserSession.getInstance().getUserInfo().getIsAuth());
        setValidity("2099-12-31");
        click(main, R.id.layout_staff);
        assertStarted(StaffManageActivity.class);
    }

    /** The session's user as verified until the given date. */
    private static void setValidity(String date) {
        // The change is saved into the session so the screens see it on click. isAuth is set to
        // "T" each time because an expired check turns it to "F".
        UserInfo user = UserSession.getInstance().getUserInfo();
        user.setIsAuth("T");
        user.setValidityDate(date);
        UserSession.getInstance().saveUserInfo(user);
    }

    /** The verify dialog (layout_dialog_confirm2) newly shown, closed again for the next check. */
    private static Dialog verifyDialogShown(Dialog before) {
        // getLatestDialog returns the last dialog shown even after it is dismissed, hence the
        // identity check against the previous one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertNotSame("no new dialog", before, dialog);
        assertTrue(dialog.isShowing());
        // The confirm button id tells the verify dialog apart from other dialogs.
        assertNotNull(dialog.findViewById(R.id.dialog_default_confirm));
        // Dismissing it keeps it from covering the next click.
        dialog.dismiss();
        return dialog;
    }

    private static void assertStarted(Class<?> type) {
        // Consumes the next started intent, so each call checks exactly one opened screen.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private static void drainStarted() {
        // idle first lets pending starts run; the loop then pops every queued intent, with an
        // empty body because popping is the work.
        idle();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // screens opened before the check
        }
    }

    /** Reads the QR code on the bitmap's pixels with zxing; its content is JSON. */
    private static JsonObject decode(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // getPixels fills one ARGB int per pixel, row by row with stride width. RGBLuminanceSource
        // reads that array, and HybridBinarizer turns it into black and white before
        // MultiFormatReader looks for the code.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
        // If no code is found, decode throws, failing the test.
        return new JsonParser().parse(text).getAsJsonObject();
    }
}
