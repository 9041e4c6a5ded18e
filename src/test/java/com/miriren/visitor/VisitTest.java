package com.miriren.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.activity.ApplyDetailActivity;
import com.miriren.visitor.ui.activity.InterviewRecordActivity;
import com.miriren.visitor.ui.activity.LoginActivity;
import com.miriren.visitor.ui.activity.MainActivity;
import com.miriren.visitor.ui.activity.QrcodeActivity;
import com.miriren.visitor.ui.activity.UserDetailActivity;
import com.miriren.visitor.ui.activity.VisitRequestActivity;
import com.miriren.visitor.ui.fragment.VisitFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Visit request, the visit tab with apply detail, interview records. */
public class VisitTest extends AppTestBase {

    /**
     * The main screen opened by main(). It is kept so that newProcess can take it through pause,
     * stop and destroy; it is null while no main screen is open.
     */
    private ActivityController<MainActivity> mainController;

    /** Each test is a new process: no main screen is left from another test. */
    @Before
    @After
    public void newProcess() {
        // This method is both @Before and @After, so a screen left open by a failing test is
        // closed as well, and every test starts with no controller.
        if (mainController != null) mainController.pause().stop().destroy();
        mainController = null;
    }

    /**
     * Unlike startMain, this neither waits for nor closes the update dialog, and it keeps the
     * controller so newProcess can end the screen. idle runs the work the screen posted while
     * opening.
     */
    private MainActivity main() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainController.get();
    }

    @Test
    public void visitRequestPicksPlaceVisitorAndPeriodThenSubmits() throws Exception {
        login(STAFF);
        MainActivity main = main();
        click(main, R.id.fragment_main_visit);
        click(main, R.id.ib_visit);
        VisitRequestActivity request = next(VisitRequestActivity.class);

        // With no place picked, submitting is refused at once with the location-empty toast.
        click(request, R.id.submitButton);
        assertEquals(request.getString(R.string.error_location_empty), ShadowToast.getTextOfLatestToast());

        click(request, R.id.provinceLayout);
        pick(request, 1);
        assertEquals("浙江省杭州市", text(request, R.id.provinceText));
        click(request, R.id.orgLayout);
        // The org and company pickers appear only after their lists come from the server, so the
        // test waits for the view tagged "submit" before turning the wheel.
        waitFor(() -> request.findViewById(android.R.id.content).findViewWithTag("submit") != null);
        pick(request, 0);
        assertEquals("阳光花园社区", text(request, R.id.orgText));
        click(request, R.id.companyLayout);
        waitFor(() -> request.findViewById(android.R.id.content).findViewWithTag("submit") != null);
        pick(request, 0);
        assertEquals("杭州米人科技有限公司", text(request, R.id.companyText));

        // a name typed, not picked from the search: opened without a passed user there is no one to visit yet
        type(request, R.id.nameEdit, "王");
        click(request, R.id.submitButton);
        assertEquals("请从搜索结果中选择被访人", ShadowToast.getTextOfLatestToast());
        // Moving focus from the name field to the phone field brings up the search dialog for 王.
        // It holds one match, and tapping that match fills the name field with 王建国.
        find(request, R.id.nameEdit).requestFocus();
        find(request, R.id.phoneEdit).requestFocus();
        waitFor(() -> shown(R.id.visitor_listview) != null);
        ListView visitors = shown(R.id.visitor_listview).findViewById(R.id.visitor_listview);
        assertEquals(1, visitors.getAdapter().getCount());
        visitors.performItemClick(visitors.getAdapter().getView(0, null, visitors), 0, 0);
        assertEquals("王建国", text(request, R.id.nameEdit));
        type(request, R.id.phoneEdit, STAFF);

        click(request, R.id.startDateText);
        // DatePickerDialog months start at 0, so (2030, 0, 2, 8, 30) is shown as 2030-01-02 08:30.
        pickDateTime(2030, 0, 2, 8, 30);
        click(request, R.id.endDateText);
        pickDateTime(2030, 0, 2, 18, 0);
        assertEquals("2030-01-02 08:30", text(request, R.id.startDateText));

        click(request, R.id.submitButton);
        waitFor(request::isFinishing);
        assertEquals("访问申请已提交，请等待审批", ShadowToast.getTextOfLatestToast());
        // The staff member's own records, first page of 10. The new visit is row 0 and still waits
        // for a decision, with cstatus "0".
        JsonObject visit = call(AppConfig.getToken(), "visitorRecord/peopleIInterviewed/1/10")
                .getAsJsonObject("data").getAsJsonArray("rows").get(0).getAsJsonObject();
        assertEquals(1, visit.get("userId").getAsInt());
        assertEquals("杭州米人科技有限公司", visit.get("companyName").getAsString());
        assertEquals("2030-01-02 08:30", visit.get("startDate").getAsString());
        assertEquals("2030-01-02 18:00", visit.get("endDate").getAsString());
        assertEquals("0", visit.get("cstatus").getAsString());
    }

    @Test
    public void visitTabDetailApprovesWithNewEndAndRejectsWithReason() throws Exception {
        String staff = token(STAFF);
        addVisit(staff, "1", "2030-01-02 08:30");
        addVisit(staff, "1", "2030-01-03 08:30");
        login(MANAGER);
        MainActivity main = main();
        click(main, R.id.fragment_main_visit);
        ViewPager pager = find(main, R.id.news_pager);
        // A manager sees 3 visit pages, while the staff member in ownApprovedVisitOpensItsQrCode
        // sees 2.
        assertEquals(3, pager.getAdapter().getCount());
        ListView all = list(VisitFragment.getInstance().allFragment);
        waitFor(() -> rows(all) == 2);

        // Row 0 is the visit of 2030-01-03, so the list puts the latest start first. Its end is
        // the 18:00 that addVisit gives.
        ApplyDetailActivity detail = open(all, 0);
        assertEquals("2030-01-03 18:00", text(detail, R.id.tv_date_end));
        click(detail, R.id.tv_date_end);
        pickDateTime(2030, 0, 3, 20, 0);
        click(detail, R.id.btn_allow);
        waitFor(detail::isFinishing);
        assertEquals("已同意该访问申请", ShadowToast.getTextOfLatestToast());
        // The list refreshes after the detail screen closes, and row 0 then reads 已通过.
        waitFor(() -> "已通过".equals(cell(all, 0, R.id.tv_record_status)));

        detail = open(all, 1);
        click(detail, R.id.btn_reject);
        Dialog input = shown(R.id.et_reason);
        // OK with an empty reason only toasts; the dialog stays up for the second try.
        click(input.findViewById(R.id.tv_ok));
        assertEquals("请输入拒绝理由", ShadowToast.getTextOfLatestToast());
        ((TextView) input.findViewById(R.id.et_reason)).setText("当天不接待访客");
        click(input.findViewById(R.id.tv_ok));
        waitFor(detail::isFinishing);

        JsonArray mine = call(staff, "visitorRecord/peopleIInterviewed/1/10").getAsJsonObject("data").getAsJsonArray("rows");
        // cstatus "1" is the approved visit, with its new 20:00 end, and "2" is the rejected one,
        // which carries the typed reason.
        assertEquals("1", field(mine, 0, "cstatus"));
        assertEquals("2030-01-03 20:00", field(mine, 0, "endDate"));
        assertEquals("2", field(mine, 1, "cstatus"));
        assertEquals("当天不接待访客", field(mine, 1, "answerContent"));
    }

    @Test
    public void visitTabPagesCompanyVisitsForFrontDesk() throws Exception {
        String staff = token(STAFF);
        // Twelve visits, from 2030-01-10 to 2030-01-21.
        for (int i = 10; i < 22; i++) addVisit(staff, "1", "2030-01-" + i + " 08:30");
        login(FRONT);
        MainActivity main = main();
        click(main, R.id.fragment_main_visit);
        VisitFragment tab = VisitFragment.getInstance();
        // The front desk's all page ends empty, while the company page (tab 2) holds the visits.
        waitFor(() -> tab.allFragment.getView().findViewById(R.id.emptyRl).isShown());

        click(((ViewGroup) find(main, R.id.news_tabs)).getChildAt(2));
        ListView company = list(tab.companyFragment);
        // Pages hold 10 rows. Scrolling to the end loads the other 2, and row 11 is the earliest
        // visit, 2030-01-10.
        waitFor(() -> rows(company) == 10);
        advance(400);
        scroll(company, 1);
        waitFor(() -> rows(company) == 12);
        assertEquals("2030-01-10 08:30 ~ 2030-01-10 18:00", cell(company, 11, R.id.tv_record_date));
    }

    @Test
    public void ownApprovedVisitOpensItsQrCode() throws Exception {
        addVisit(token(STAFF), "1", "2030-01-02 08:30");
        approveAll(token(MANAGER));
        login(STAFF);
        MainActivity main = main();
        click(main, R.id.fragment_main_visit);
        assertEquals(2, ((ViewPager) find(main, R.id.news_pager)).getAdapter().getCount());
        click(((ViewGroup) find(main, R.id.news_tabs)).getChildAt(1));
        ListView mine = list(VisitFragment.getInstance().interviewedFragment);
        waitFor(() -> rows(mine) == 1);

        ApplyDetailActivity detail = open(mine, 0);
        // On the user's own visit the allow button is hidden, and the QR code button opens
        // QrcodeActivity.
        assertFalse(find(detail, R.id.btn_allow).isShown());
        assertEquals("杭州米人科技有限公司", text(detail, R.id.tv_company));
        click(detail, R.id.btn_query_qrcode);
        next(QrcodeActivity.class);
    }

    @Test
    public void interviewRecordsPageRefreshAndOpenDetail() throws Exception {
        String staff = token(STAFF), manager = token(MANAGER);
        // Twelve approved visits plus one that still waits. Only the 12 show at first (10 and then
        // 12 after scrolling), so the records list leaves waiting visits out.
        for (int i = 10; i < 22; i++) addVisit(staff, "1", "2030-01-" + i + " 08:30");
        approveAll(manager);
        addVisit(staff, "1", "2030-02-01 08:30");
        login(MANAGER);
        InterviewRecordActivity records = start(InterviewRecordActivity.class);
        ListView list = find(records, R.id.lvVisitRecord);
        // a quick server: the first page comes before the screen's first frame
        for (int i = 0; i < 500 && rows(list) == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(10, rows(list));
        advance(400);
        scroll(list, 1);
        waitFor(() -> rows(list) == 12);

        // Approving the February visit and pulling to refresh reloads the first page. It has 10
        // rows again, headed by the newly approved visit.
        approveAll(manager);
        advance(400);
        scroll(list, -1);
        pull(find(records, R.id.srlParent));
        waitFor(() -> rows(list) == 10 && "2030-02-01 08:30 ~ 2030-02-01 18:00".equals(
                cell(list, 0, R.id.tv_record_date)));

        ApplyDetailActivity detail = open(list, 0);
        // 王建国 is the visited user 1 and 赵明 is the visitor, who asked as the staff seed.
        assertEquals("王建国", text(detail, R.id.tv_user_name));
        assertEquals("赵明", text(detail, R.id.tv_visitor_name));
        advance(400);
        scroll(list, 1);
        // The list is still live under the detail screen: 10 + 3 = 13 rows once the second page
        // loads.
        waitFor(() -> rows(list) == 13);
    }

    // ---------------------------------------------------------------- rules the screens rest on

    @Test
    public void requestFromFriendDetailSendsThePassedUsersCompany() throws Exception {
        login(STAFF);
        // The friendship is made straight on the server, so the friends tab shows exactly one row.
        call(AppConfig.getToken(), "friend/add", "friendId", "1");
        click(row(friendsTab(1), 0).getSurfaceView());
        click(next(UserDetailActivity.class), R.id.reg_submit_btn);
        VisitRequestActivity request = next(VisitRequestActivity.class);
        // The request opened from the friend's detail already holds that user's name and company.
        // The first missing field is therefore the start date.
        assertEquals("杭州米人科技有限公司", text(request, R.id.companyText));
        assertEquals("王建国", text(request, R.id.nameEdit));

        click(request, R.id.submitButton);
        assertEquals(request.getString(R.string.error_start_date_empty), ShadowToast.getTextOfLatestToast());
        click(request, R.id.startDateText);
        pickDateTime(2030, 5, 1, 9, 0);
        click(request, R.id.endDateText);
        pickDateTime(2030, 5, 3, 17, 0);
        click(request, R.id.submitButton);
        waitFor(request::isFinishing);
        JsonArray mine = call(AppConfig.getToken(), "visitorRecord/peopleIInterviewed/1/10").getAsJsonObject("data").getAsJsonArray("rows");
        assertEquals("王建国", field(mine, 0, "realName"));
        // Month 5 is June, so the end sent is 2030-06-03 17:00.
        assertEquals("2030-06-03 17:00", field(mine, 0, "endDate"));
    }

    @Test
    public void staffBelowTheCompanysApplyLevelCannotDecide() throws Exception {
        String front = token(FRONT);
        // This visit goes to user 3 and is asked by the front desk. The staff member who then
        // opens it is refused by its company's apply level.
        addVisit(front, "3", "2030-01-02 08:30");
        login(STAFF);
        MainActivity main = main();
        click(main, R.id.fragment_main_visit);
        ListView all = list(VisitFragment.getInstance().allFragment);
        waitFor(() -> rows(all) == 1);
        ApplyDetailActivity detail = open(all, 0);
        click(detail, R.id.btn_allow);
        assertEquals(detail.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        click(detail, R.id.btn_reject);
        // The reason dialog never opens for a user without the right. After a second of looper
        // time the server still has cstatus "0".
        assertNull(shown(R.id.et_reason));
        advance(1000);
        assertEquals("0", field(call(front, "visitorRecord/peopleIInterviewed/1/10").getAsJsonObject("data").getAsJsonArray("rows"), 0, "cstatus"));
    }

    @Test
    public void expiredTokenSendsRecordsBackToLogin() {
        UserInfo user = login(MANAGER);
        // The session keeps the user but with a token the server rejects. The records screen's
        // first request then gets the login-expired answer, which toasts and opens LoginActivity.
        user.setToken("expired");
        UserSession.getInstance().saveUserInfo(user);
        start(InterviewRecordActivity.class);
        waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        next(LoginActivity.class);
    }

    // ---------------------------------------------------------------- helpers

    private static String text(Activity activity, int id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    private static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.listView);
    }

    /** Data rows shown (the loading footer left out). */
    private static int rows(ListView list) {
        // A list with no adapter yet counts as 0. Otherwise the loading footer is subtracted from
        // the adapter count.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The shown row at that position. */
    private static View row(ListView list, int position) {
        // ListView children cover only the visible rows, so the position is offset by the first
        // visible position. A row off screen gives null and fails the test.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row not shown", row);
        return row;
    }

    /** A text of the row at that position as the list's adapter shows it. */
    private static String cell(ListView list, int position, int id) {
        // This builds a fresh row view from the adapter, so it can read rows that are not on
        // screen, such as row 11 of a 12-row list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static ApplyDetailActivity open(ListView list, int position) {
        // The click needs the row's real view. idle runs the item handler, and next checks that
        // the started screen is an ApplyDetailActivity and opens it.
        assertTrue(list.performItemClick(row(list, position), position, 0));
        idle();
        return next(ApplyDetailActivity.class);
    }

    /** Swipes the list to its end (1) or its top (-1). */
    private static void scroll(ListView list, int direction) {
        while (list.canScrollList(direction)) list.scrollListBy(direction * list.getHeight() / 2);
        // The loop above moves half a list height each step until canScrollList reports no room in
        // that direction. This then runs what the scrolling posted to the main looper.
        idle();
    }

    /** Pulls the list down past the refresh distance and lets go, as a finger does. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 50, moves in steps of 30 from 60 to 840 and lifts at 850, an
        // 800 px drag.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 850; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 850, 0));
        // The spinner showing proves the drag passed the trigger distance before the listener is
        // called by hand.
        assertTrue(layout.isRefreshing());
        // the end of the spinner's animation calls the listener; Robolectric's animation runner skips that call
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static String field(JsonArray rows, int index, String name) {
        return rows.get(index).getAsJsonObject().get(name).getAsString();
    }

    /** A visit request of that user to a member of company 1, from the given time to 18:00 that day. */
    private void addVisit(String token, String userId, String start) throws Exception {
        // The end is the date part of start (its first 11 characters, "2030-01-02 ") followed by
        // "18:00". The company and org code are always those of company 1.
        call(token, "visitorRecord/add", "userId", userId, "companyId", "1", "dateType", "1",
                "startDate", start, "endDate", start.substring(0, 11) + "18:00", "orgCode", "HZ0001");
    }

    /** The manager approves every waiting visit to him as it was asked. */
    private void approveAll(String manager) throws Exception {
        // The first 100 visits to the manager. Only those with cstatus "0" are updated, to "1",
        // and each keeps its own start and end.
        for (JsonElement e : call(manager, "visitorRecord/visitMyPeople/1/100").getAsJsonObject("data").getAsJsonArray("rows")) {
            JsonObject v = e.getAsJsonObject();
            if ("0".equals(v.get("cstatus").getAsString())) call(manager, "visitorRecord/updateStatus", "id",
                    v.get("id").getAsString(), "cstatus", "1", "startDate", v.get("startDate").getAsString(), "endDate", v.get("endDate").getAsString());
        }
    }

    /** Turns the shown picker's first wheel to the given row as a user's swipe does, then confirms. */
    private static void pick(Activity activity, int row) throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The picker is found by its confirm button's tag. The wheels lie under that button's
        // grandparent.
        View submit = content.findViewWithTag("submit");
        assertNotNull("no picker shown", submit);
        NumberPicker wheel = firstWheel((ViewGroup) submit.getParent().getParent());
        // Unlike setValue, setValueInternal with true notifies the wheel's value listener, as a
        // real swipe does, so the picker takes the new row.
        Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        turn.setAccessible(true);
        turn.invoke(wheel, row, true);
        click(submit);
    }

    /**
     * Depth-first search of the group; null when no NumberPicker is inside it.
     */
    private static NumberPicker firstWheel(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof NumberPicker) return (NumberPicker) child;
            if (child instanceof ViewGroup) {
                NumberPicker found = firstWheel((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers the date dialog on top (its listener, as its OK hands it the date), then the time dialog under it. */
    private static void pickDateTime(int year, int month, int day, int hour, int minute) {
        DatePickerDialog date = latest(DatePickerDialog.class);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDatePickerDialog shadow = Shadow.extract(date);
        shadow.getOnDateSetListenerCallback().onDateSet(date.getDatePicker(), year, month, day);
        // The time dialog is the one the date listener opened. updateTime sets its wheels before
        // OK hands them on.
        TimePickerDialog time = latest(TimePickerDialog.class);
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <D extends Dialog> D latest(Class<D> type) {
        D found = null;
        // The last match in the shown list wins, so a dialog shown later is chosen over an earlier
        // one of the same type.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (type.isInstance(dialog)) found = type.cast(dialog);
        assertNotNull("no dialog shown", found);
        return found;
    }
}
