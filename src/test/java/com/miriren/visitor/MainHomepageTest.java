/*
 * Robolectric tests cover MainActivity's tab switching and the intents that reopen it, the
 * broadcasts that close screens, the homepage's banners, notice carousel and paged news, the
 * notice and news lists, the detail web page and the QR code screen. Each test logs in a seeded
 * account, starts screens, drives them with clicks or synthetic touch events, and waits on adapter
 * counts, toasts or started intents. Server data is changed either through call() or by reaching
 * into the server's seed with reflection. The helpers fake the swipe-refresh pull and a row tap,
 * gather a view tree's text, and read the QR image back with ZXing.
 */
package com.miriren.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.activity.DetailWebViewActivity;
import com.miriren.visitor.ui.activity.InterviewRecordActivity;
import com.miriren.visitor.ui.activity.MainActivity;
import com.miriren.visitor.ui.activity.NewsListActivity;
import com.miriren.visitor.ui.activity.NoticeListActivity;
import com.miriren.visitor.ui.activity.QrcodeActivity;
import com.miriren.visitor.ui.activity.VisitRequestActivity;
import com.miriren.visitor.ui.fragment.FriendsFragment;
import com.miriren.visitor.ui.fragment.HomepageFragment;
import com.miriren.visitor.ui.fragment.ProfileCenterFragment;
import com.miriren.visitor.ui.fragment.VisitFragment;
import com.miriren.visitor.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;


/** The main screen, the homepage, notice/news lists, the web page and the QR code screen. */
public class MainHomepageTest extends AppTestBase {

    @Test
    public void mainTabsSwitchAndPushExtrasOpenVisitTab() {
        login(STAFF);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The activity's currentFragment field is read directly to tell which tab is shown.
        assertTrue(main.currentFragment instanceof HomepageFragment);
        click(main, R.id.fragment_main_friends);
        assertTrue(main.currentFragment instanceof FriendsFragment);
        click(main, R.id.fragment_main_profile);
        assertTrue(main.currentFragment instanceof ProfileCenterFragment);
        // The bottom buttons' selected state follows the shown tab.
        assertTrue(find(main, R.id.fragment_main_profile).isSelected());
        assertFalse(find(main, R.id.fragment_main_friends).isSelected());
        // the custom notification click ("push") and the vendor push click (MiPushActivity, "notices")
        controller.pause().newIntent(new Intent(app(), MainActivity.class).putExtra("push", "true")).resume();
        idle();
        assertTrue(main.currentFragment instanceof VisitFragment);
        click(main, R.id.fragment_main_homepage);
        assertTrue(main.currentFragment instanceof HomepageFragment);
        controller.pause().newIntent(new Intent(app(), MainActivity.class).putExtra("notices", "umnotices")).resume();
        idle();
        assertTrue(main.currentFragment instanceof VisitFragment);
        assertTrue(find(main, R.id.fragment_main_visit).isSelected());
    }

    @Test
    public void pendingCompanyInvitationIsApprovedInTheDialog() throws Exception {
        // on his phone the manager removes the staff member and invites him again
        String managerToken = token(MANAGER);
        call(managerToken, "companyUser/removeStaff", "userId", "3");
        call(managerToken, "companyUser/addStaff", "companyId", "1", "role", "1", "realName", "赵明", "phone", STAFF);
        UserInfo staff = login(STAFF);
        // After the removal the account has no company (id 0), so the new invitation is pending
        // when the main screen starts.
        assertEquals(0, staff.getCompanyId());

        start(MainActivity.class);
        // the update dialog may come after it: wait for the apply dialog itself
        waitFor(() -> shown(R.id.activity_main_apply_list) != null);
        Dialog dialog = shown(R.id.activity_main_apply_list);
        ListView list = dialog.findViewById(R.id.activity_main_apply_list);
        View row = list.getChildAt(0);
        assertEquals("杭州米人科技有限公司", ((TextView) row.findViewById(R.id.tv_apply_company)).getText().toString());
        click(row.findViewById(R.id.btn_apply_agree));
        waitFor(() -> !dialog.isShowing());
        assertEquals("已加入杭州米人科技有限公司", ShadowToast.getTextOfLatestToast());
        // The server's raw JSON must carry state "1" once the invitation is accepted.
        assertTrue(call(staff.getToken(), "companyUser/findMyApply").toString().contains("\"state\":\"1\""));
    }

    @Test
    public void exitAndTokenExpiredBroadcastsCloseEveryScreen() {
        login(STAFF);
        MainActivity main = startMain();
        NoticeListActivity notices = start(NoticeListActivity.class);
        // back on the main screen leaves the app
        main.onBackPressed();
        idle();
        // Back on the main screen finishes both it and the notice screen above it.
        assertTrue(main.isFinishing() && notices.isFinishing());

        notices = start(NoticeListActivity.class);
        NewsListActivity news = start(NewsListActivity.class);
        // The broadcast is sent to this package only, and every open screen has to close on it.
        app().sendBroadcast(new Intent(AppUtils.ACTION_TOKEN_EXPIRED).setPackage(app().getPackageName()));
        idle();
        assertTrue(notices.isFinishing() && news.isFinishing());
    }

    @Test
    public void homepageShowsBannersNoticesAndPagedNewsWithRefresh() throws Exception {
        login(STAFF);
        MainActivity main = startMain();
        RecyclerView news = find(main, R.id.recycler_view_list);
        // The banner's ViewPager is the first child of the banner widget.
        ViewPager banner = (ViewPager) ((ViewGroup) find(main, R.id.banner)).getChildAt(0);
        ViewPager notices = find(main, R.id.viewpager);
        // Waits for all three loads: 6 news items (header plus 5), 3 banners and a notice adapter.
        waitFor(() -> news.getAdapter().getItemCount() == 6 && banner.getAdapter().getCount() == 3
                && notices.getAdapter() != null);
        // 10 notices and a copy of the last in front for the wrap-around
        assertEquals(11, notices.getAdapter().getCount());
        // the carousel turns every 3 s and from the last notice on to the first again
        assertEquals(1, notices.getCurrentItem());
        // 3100 ms covers one 3 s turn plus some slack.
        advance(3100);
        assertEquals(2, notices.getCurrentItem());
        advance(28500); // nine more turns; each comes up to a frame (16 ms) late
        // From position 2, eight turns reach 10, the last notice, and the ninth wraps to 1; nine
        // turns of at most 3016 ms fit in the 31600 ms since the start, while ten would need over
        // 33000.
        assertEquals(1, notices.getCurrentItem());
        // header + the first 5 news; scrolling to the end loads the other 2, also when it scrolls on while they come
        news.scrollBy(0, 10000);
        news.scrollBy(0, -1);
        news.scrollBy(0, 1);
        // 8 is the header plus all 7 news items.
        waitFor(() -> news.getAdapter().getItemCount() == 8);
        // Back at the top, so the pull can start a refresh.
        news.scrollBy(0, -10000);
        pull(find(main, R.id.layout_refresh));
        // A refresh reloads only the first page, so the count drops back to 6.
        waitFor(() -> news.getAdapter().getItemCount() == 6);

        // the server has 2 notices left: loaded again, the carousel holds just those
        Object seed = field(server, "seed");
        List<?> seeded = (List<?>) field(seed, "notices");
        seeded.subList(2, seeded.size()).clear();
        // onFragmentLoad reloads the homepage on the fragment instance already shown.
        HomepageFragment.getInstance().onFragmentLoad();
        waitFor(() -> notices.getAdapter().getCount() == 3);
        // The pager's child views also drop to 3, so none of the 11 earlier pages remain.
        assertEquals(3, notices.getChildCount());
    }

    @Test
    public void homepageNewsThatFailToLoadCanBePulledAgain() throws Exception {
        login(STAFF);
        AppConfig.setServerUrl("http://127.0.0.1:1/"); // no network
        MainActivity main = start(MainActivity.class);
        View progress = find(main, R.id.layout_progress);
        // The progress layout is hidden even though the load failed.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        AppConfig.setServerUrl(server.getBaseUrl());
        // With the URL restored, the pull retries the load.
        pull(find(main, R.id.layout_refresh));
        RecyclerView news = find(main, R.id.recycler_view_list);
        waitFor(() -> news.getAdapter().getItemCount() == 6);
    }

    @Test
    public void homepageEntriesOpenTheirScreens() {
        login(STAFF);
        MainActivity main = startMain();
        // Clears queued intents so that each next() only sees what these clicks start.
        shadowOf(app()).clearNextStartedActivities();
        click(main, R.id.layout_notice);
        next(NoticeListActivity.class);
        click(main, R.id.layout_visit_request);
        next(VisitRequestActivity.class);
        click(main, R.id.layout_interview_record);
        next(InterviewRecordActivity.class);
        click(main, R.id.layout_other);
        assertEquals(app().getString(R.string.unopened), ShadowToast.getTextOfLatestToast());
        // The unopened entry only shows a toast and starts nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());
        RecyclerView news = find(main, R.id.recycler_view_list);
        waitFor(() -> news.getAdapter().getItemCount() == 6);
        // Position 0 is the header, so position 1 is the first news row.
        tap(news, 1);
        next(NewsListActivity.class);
    }

    @Test
    public void noticeListPagesRefreshesAndShowsDetail() throws Exception {
        login(STAFF);
        NoticeListActivity activity = start(NoticeListActivity.class);
        ListView list = find(activity, R.id.activity_list_list);
        waitFor(() -> list.getAdapter().getCount() == 10 + 1); // the footer
        while (list.canScrollVertically(1)) list.scrollListBy(list.getHeight());
        waitFor(() -> list.getAdapter().getCount() == 12 + 1);
        // Back to the first row so the pull starts from the top.
        list.setSelection(0);
        pull(find(activity, R.id.activity_list_swipe_refresh));
        waitFor(() -> list.getAdapter().getCount() == 10 + 1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        // The detail dialog's text is gathered from its whole view tree, since which view holds
        // the notice body is not fixed here.
        assertTrue(text(detail.getWindow().getDecorView()).contains("即日起访客须通过本应用提交访问申请"));
    }

    @Test
    public void newsListOpensTheDetailWebPage() {
        login(STAFF);
        NewsListActivity activity = start(NewsListActivity.class);
        RecyclerView list = find(activity, R.id.news_list_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        tap(list, 0);
        DetailWebViewActivity web = next(DetailWebViewActivity.class);
        assertEquals("智慧社区建设再提速", ((TextView) find(web, R.id.tv_web_title)).getText().toString());
        WebView view = find(web, R.id.view_web);
        // The page URL is built from the server's base URL and the news id.
        assertEquals(server.getBaseUrl() + "news/detail/7", shadowOf(view).getLastLoadedUrl());
        // a download that no installed app views says so and leaves the page open
        shadowOf(app()).checkActivities(true);
        shadowOf(view).getDownloadListener().onDownloadStart("nosuchscheme://file.apk", "", "", "application/octet-stream", 1);
        assertEquals(app().getString(R.string.error_no_app_for_link), ShadowToast.getTextOfLatestToast());
        assertFalse(web.isFinishing());

        // opened without an address it says so and closes
        DetailWebViewActivity empty = start(DetailWebViewActivity.class);
        assertEquals(app().getString(R.string.data_error), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void qrCodeScreenShowsTheUserAsQrCode() throws Exception {
        UserInfo user = login(STAFF);
        MainActivity main = startMain();
        shadowOf(app()).clearNextStartedActivities();
        click(main, R.id.layout_qr_code);
        QrcodeActivity qr = next(QrcodeActivity.class);
        ImageView image = find(qr, R.id.activity_qrcode_img);
        String text = decode(((BitmapDrawable) image.getDrawable()).getBitmap());
        // The decoded text is passed as the assertion message, so a failure shows what the image
        // holds.
        assertTrue(text, text.contains("\"id\":" + user.getId()) && text.contains("\"phone\":\"" + STAFF + "\"")
                && text.contains("\"realName\":\"赵明\""));
    }

    // ---------------------------------------------------------------- helpers

    /** A finger pulling the list down from its top, far enough to refresh. */
    private static void pull(View layout) throws Exception {
        // Down at y 10, mid-width, moves every 30 px down to 600 (20 moves), and up at 600 after
        // 700 ms; the waits before and after let earlier work and the release animation run.
        advance(500);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        advance(300);
        // the spinner's move to its place ends in a drawing pass, which Robolectric does not make
        for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++) {
            View child = ((ViewGroup) layout).getChildAt(i);
            if (child.getClass().getSimpleName().equals("CircleImageView")) {
                // onAnimationEnd is protected in View, so reflection calls it, and the spinner
                // class is matched by its simple name rather than referenced as a type.
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            }
        }
        idle();
    }

    /** A field of the server stand-in's state. */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only looks at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A tap on the list's row at that adapter position. */
    private static void tap(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so the row
        // has to be on screen; the tap lands at its center, with down and up 50 ms apart.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static String text(View view) {
        // Depth-first concatenation of every TextView's text in the tree, with no separators, so a
        // check can only look for substrings.
        StringBuilder s = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /** What a scanner reads from the QR image. */
    private static String decode(Bitmap bitmap) throws Exception {
        // Reads the ARGB pixels row by row into one array, then runs them through
        // RGBLuminanceSource, HybridBinarizer and QRCodeReader; an image holding no readable code
        // throws.
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
