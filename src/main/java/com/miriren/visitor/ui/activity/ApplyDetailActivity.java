/*
 * Shows one visit application and, depending on the "type" extra, lets a reviewer allow or reject
 * it or lets the applicant open its QR code. onCreate inflates the layout, readIntentExtras loads
 * the VisitInfo and type, and bindViews fills in and reveals the rows that fit that type and the
 * application's status. For a limited-period application under review, the start and end views can
 * be edited. Each edit uses a pair of date and time dialogs whose listeners write back into this
 * activity's start and end fields. Allowing, or rejecting with a reason, goes through submitApply,
 * and SubmitCallback closes the screen once the server reports success.
 */
package com.miriren.visitor.ui.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConstants;
import com.miriren.visitor.api.RecordRequest;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.VisitInfo;
import com.miriren.visitor.qrcode.model.QrCodeHandlerModel;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.AppDialog;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 申请详细信息
 */
public class ApplyDetailActivity extends BaseActivity {

    /**
     * Start date and time parts; -1 means unknown. bindViews fills the date parts by parsing the
     * visit's start date, but only for a limited-period application under review. The start
     * listeners overwrite them after a pick, and the pickers use the current date or time for any
     * part still at -1.
     */
    int startYear = -1;
    int startMonth = -1;
    int startDay = -1;
    int startHour = -1;
    int startMinute = -1;

    /**
     * End-date counterparts. endHour and endMinute seed only the end time picker; startHour
     * and startMinute seed only the start one.
     */
    int endYear = -1;
    int endMonth = -1;
    int endDay = -1;
    int endHour = -1;
    int endMinute = -1;

    /**
     * Set once from the "visitinfo" extra and read later without null checks. That holds because
     * readIntentExtras finishes the screen before bindViews when the extra is missing.
     */
    VisitInfo visitInfo;
    /**
     * Viewer type, which bindViews uses to choose rows and buttons: TYPE_MY_VISIT,
     * TYPE_VISIT_RECORD, or anything else (TYPE_VISIT_ME by default).
     */
    int type;
    /**
     * The update request in flight, if any; submitApply cancels it before starting a new one.
     */
    rx.Subscription subscription;
    /**
     * submitApply reads the text of these two views as the dates it sends for a limited-period
     * visit.
     */
    public TextView startDateView;
    public TextView endDateView;

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        visitInfo = (extras != null) ? (VisitInfo) extras.getSerializable("visitinfo") : null;
        // A missing bundle and a missing key both give TYPE_VISIT_ME.
        type = (extras != null) ? extras.getInt("type", AppConstants.TYPE_VISIT_ME) : AppConstants.TYPE_VISIT_ME;

        if (visitInfo == null) {
            ToastUtils.show(R.string.data_error);
            finish();
            // Returning here keeps bindViews from reading a null visitInfo; finish() alone does
            // not stop this method.
            return;
        }
        bindViews();
    }


    /**
     * Fills the rows every type shows (status, date range, reason) and reveals extra rows and
     * buttons by type and status. Rows not made visible here keep the visibility the layout gives
     * them.
     */
    private void bindViews() {

        findViewById(R.id.btn_back).setOnClickListener(this);

        TextView addressView = findViewById(R.id.tv_address);
        TextView orgView = findViewById(R.id.tv_org);
        TextView companyView = findViewById(R.id.tv_company);
        TextView realNameView = findViewById(R.id.tv_realname);
        TextView userNameView = findViewById(R.id.tv_user_name);
        TextView visitorNameView = findViewById(R.id.tv_visitor_name);
        TextView statusView = findViewById(R.id.tv_status);
        TextView dateRangeView = findViewById(R.id.tv_date_range);
        TextView reasonView = findViewById(R.id.tv_reason);
        TextView answerView = findViewById(R.id.tv_answer);

        startDateView = findViewById(R.id.tv_date_start);
        endDateView = findViewById(R.id.tv_date_end);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);

        // An applicant viewing their own visit also sees where it goes and to which organisation.
        if (type == AppConstants.TYPE_MY_VISIT) {
            findViewById(R.id.row_address).setVisibility(View.VISIBLE);
            findViewById(R.id.row_org).setVisibility(View.VISIBLE);
            findViewById(R.id.row_realname).setVisibility(View.VISIBLE);

            addressView.setText(visitInfo.getProvince() + visitInfo.getCity());
            orgView.setText(visitInfo.getOrg_name());
            companyView.setText(visitInfo.getCompanyName());
        }

        // TYPE_MY_VISIT passes this test too, so its screen gets the real-name row from both
        // blocks. Only visit records take the else branch, which hides the company row and shows
        // the host and visitor names instead.
        if (type != AppConstants.TYPE_VISIT_RECORD) {
            findViewById(R.id.row_realname).setVisibility(View.VISIBLE);
            realNameView.setText(visitInfo.getRealName());
            companyView.setText(visitInfo.getCompanyName());
        } else {
            findViewById(R.id.row_company).setVisibility(View.GONE);
            findViewById(R.id.row_user_name).setVisibility(View.VISIBLE);
            findViewById(R.id.row_visitor_name).setVisibility(View.VISIBLE);

            userNameView.setText(visitInfo.getUserRealName());
            visitorNameView.setText(visitInfo.getVisitorRealName());
        }

        // The status enum supplies both the label and the colour resource.
        statusView.setText(visitInfo.getCstatus().getStringValue());
        statusView.setTextColor(getResources().getColor(visitInfo.getCstatus().getColorValue()));

        // Indefinite-period visits show the fixed "indefinite" text in place of a range.
        if (AppConstants.DateType.LIMIT_PERIOD.equals(visitInfo.getDateType())) {
            dateRangeView.setText(visitInfo.getStartDate() + " ~ " + visitInfo.getEndDate());
        } else {
            dateRangeView.setText(R.string.indefinite);
        }
        reasonView.setText(visitInfo.getReason());

        // Only a rejected application shows the reviewer's answer.
        if (AppConstants.ApplyStatus.APPLYFAIL.equals(visitInfo.getCstatus())) {
            findViewById(R.id.row_answer).setVisibility(View.VISIBLE);
            answerView.setText(visitInfo.getAnswerContent());
        }

        // An application still under review, seen by someone other than the applicant, gets allow
        // and reject buttons. It also gets editable dates in place of the read-only range.
        if (type != AppConstants.TYPE_MY_VISIT && AppConstants.ApplyStatus.APPLYING.equals(visitInfo.getCstatus())) {
            findViewById(R.id.btn_allow).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_allow).setOnClickListener(this);
            findViewById(R.id.btn_reject).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_reject).setOnClickListener(this);
            dateRangeView.setVisibility(View.GONE);

            findViewById(R.id.row_date_end).setVisibility(View.VISIBLE);
            if (AppConstants.DateType.LIMIT_PERIOD.equals(visitInfo.getDateType())) {
                findViewById(R.id.row_date_edit).setVisibility(View.VISIBLE);
                startDateView.setText(visitInfo.getStartDate());
                endDateView.setText(visitInfo.getEndDate());

                // Only the day is parsed, so hour and minute stay -1 and the time pickers open at
                // the current time. Calendar.MONTH is zero-based, the same numbering
                // DatePickerDialog takes, so a March date stores 2 and the picker reopens on
                // March.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date startDate = sdf.parse(visitInfo.getStartDate());
                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTime(startDate);
                    startYear = startCalendar.get(Calendar.YEAR);
                    startMonth = startCalendar.get(Calendar.MONTH);
                    startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
                } catch (ParseException e) {
                    // A failed parse leaves that side's fields at -1, and the pickers fall back as
                    // described where they open.
                    e.printStackTrace();
                }
                try {
                    Date endDate = sdf.parse(visitInfo.getEndDate());
                    Calendar endCalendar = Calendar.getInstance();
                    endCalendar.setTime(endDate);
                    endYear = endCalendar.get(Calendar.YEAR);
                    endMonth = endCalendar.get(Calendar.MONTH);
                    endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else if (AppConstants.DateType.INDEFINITE.equals(visitInfo.getDateType())) {
                findViewById(R.id.row_date_edit).setVisibility(View.GONE);
            }
        }

        // Only the applicant's approved visits offer the QR code screen.
        if (type == AppConstants.TYPE_MY_VISIT && AppConstants.ApplyStatus.APPLYSUCCESS.equals(visitInfo.getCstatus())) {
            findViewById(R.id.btn_query_qrcode).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_query_qrcode).setOnClickListener(this);
        }
    }


    /**
     * 更改截止时间
     */
    private void showEndDateTimePicker() {
        // The same calendar goes to both listeners, so the date picked first is still in it when
        // the time listener runs.
        Calendar now = Calendar.getInstance();
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener dateSetListener = new EndDateSetListener(this, calendar);

        // End values come first, then start values, then today. If the end date failed to parse
        // but the start date parsed, the dialog opens on the start date; if both failed, it opens
        // on today.
        int year = endYear == -1 ? startYear : endYear;
        if (year == -1) {
            year = now.get(Calendar.YEAR);
        }
        int month = endMonth == -1 ? startMonth : endMonth;
        if (month == -1) {
            month = now.get(Calendar.MONTH);
        }
        int day = endDay == -1 ? startDay : endDay;
        if (day == -1) {
            day = now.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog dateDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_DARK, dateSetListener, year, month, day);

        TimePickerDialog.OnTimeSetListener timeSetListener = new EndTimeSetListener(this, calendar);
        // The time has no start fallback: it is the last picked end time or the current time.
        int hourOfDay = endHour == -1 ? now.get(Calendar.HOUR_OF_DAY) : endHour;
        int minute = endMinute == -1 ? now.get(Calendar.MINUTE) : endMinute;

        TimePickerDialog timeDialog = new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_DARK, timeSetListener, hourOfDay, minute, true);
        // The date dialog is shown last, so it sits on top. The user picks the date first and then
        // finds the time dialog underneath.
        timeDialog.show();
        dateDialog.show();
    }


    /**
     * 提交申请，或更改申请状态
     *
     * @param cstatus
     * @param reason
     */
    public void submitApply(String cstatus, String reason) {
        // SubmitCallback hides this loading dialog on both a response and an error.
        showLoading();

        // Cancelling an unfinished earlier request means only the latest request's result reaches
        // a SubmitCallback.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        RecordRequest recordRequest = new RecordRequest(new SubmitCallback(this), this);
        // Date strings are sent only for limited-period visits; indefinite ones send null for
        // both.
        subscription = recordRequest.updateApply(visitInfo.getId(), cstatus, reason, visitInfo.getDateType().getCode(),
                AppConstants.DateType.LIMIT_PERIOD.equals(visitInfo.getDateType()) ? startDateView.getText().toString() : null,
                AppConstants.DateType.LIMIT_PERIOD.equals(visitInfo.getDateType()) ? endDateView.getText().toString() : null);
    }

    /**
     * 弹出输入拒绝理由框
     */
    public void showInputDialog() {

        final AppDialog dialog = new AppDialog(this, R.style.app_dialog);
        dialog.setAdjustResize(true);

        View view = getLayoutInflater().inflate(R.layout.dialog_input, null);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.FBDialog);
        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        // Example: on a 1080-pixel-wide screen where 44 dp comes to 132 px, the width is min(948,
        // 972) = 948. Below about 1320 px the fixed margin decides, and above it the 90% cap does.
        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        // 两侧留出边距，且最多占屏幕宽度的90%
        params.width = Math.min(d.getWidth() - AppUtils.dpToPx(this, 44.0F), (int) (d.getWidth() * 0.9));

        dialog.getWindow().setAttributes(params);
        // Outside taps do not close it; only the cancel and OK handlers do, and OK only with a
        // reason.
        dialog.setCanceledOnTouchOutside(false);

        final EditText editText = view.findViewById(R.id.et_reason);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new DismissClickListener(this, dialog));
        view.findViewById(R.id.tv_ok).setOnClickListener(new ConfirmClickListener(this, editText, dialog));
        dialog.show();

        // The 200 ms delay lets the dialog appear before the keyboard is requested for its field.
        editText.postDelayed(new ShowKeyboardRunnable(this, editText), 200);
    }

    /**
     * 选择起始日期时间
     */
    public void showStartDateTimePicker() {
        Calendar now = Calendar.getInstance();
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener dateSetListener = new StartDateSetListener(this, calendar);

        // Unlike the end picker, unknown start parts go straight to today's values.
        int year = startYear == -1 ? now.get(Calendar.YEAR) : startYear;
        int month = startMonth == -1 ? now.get(Calendar.MONTH) : startMonth;
        int day = startDay == -1 ? now.get(Calendar.DAY_OF_MONTH) : startDay;
        DatePickerDialog dateDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_DARK, dateSetListener, year, month, day);

        TimePickerDialog.OnTimeSetListener timeSetListener = new StartTimeSetListener(this, calendar);
        int hourOfDay = startHour == -1 ? now.get(Calendar.HOUR_OF_DAY) : startHour;
        int minute = startMinute == -1 ? now.get(Calendar.MINUTE) : startMinute;

        TimePickerDialog timeDialog = new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_DARK, timeSetListener, hourOfDay, minute, true);
        // Start dates cannot be picked before AppUtils.getMinDate(); the end picker sets no such
        // limit.
        dateDialog.getDatePicker().setMinDate(AppUtils.getMinDate());
        timeDialog.show();
        dateDialog.show();
    }

    @Override
    public void onClick(View v) {
        // A repeat tap inside the AppUtils.isFastClick window is dropped for every button here.
        if (AppUtils.isFastClick()) {
            return;
        }

        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_allow) {
            // Allowing needs the logged-in user's apply permission and sends APPLYSUCCESS with no
            // reason. Rejecting, below, needs the same permission but asks for a reason first.
            if (UserSession.getInstance().getUserInfo().getHasApplyPermission()) {
                submitApply(AppConstants.ApplyStatus.APPLYSUCCESS.getCode(), null);
            } else {
                ToastUtils.show(R.string.no_permission);
            }
        } else if (v.getId() == R.id.btn_reject) {
            if (UserSession.getInstance().getUserInfo().getHasApplyPermission()) {
                showInputDialog();
            } else {
                ToastUtils.show(R.string.no_permission);
            }
        } else if (v.getId() == R.id.btn_query_qrcode) {
            Log.i("ApplyDetailActivity", "onClick: " + visitInfo.toString());

            // The QR screen receives both this model (450 by 450, one page, no logo, with the
            // visit and current user) and the visit itself.
            QrCodeHandlerModel qrCodeHandlerModel = new QrCodeHandlerModel();
            qrCodeHandlerModel.setBitMapType(AppConstants.BITMAP_TYPE_VISIT);
            qrCodeHandlerModel.setLogo(null);
            qrCodeHandlerModel.setQrCodeHeight(450);
            qrCodeHandlerModel.setQrCodeWidth(450);
            qrCodeHandlerModel.setTotalPages(1);

            qrCodeHandlerModel.setVisitInfo(visitInfo);
            qrCodeHandlerModel.setUserInfo(UserSession.getInstance().getUserInfo());

            Intent intent = new Intent();
            intent.setClass(this, QrcodeActivity.class);
            intent.putExtra("qrCodeHandlerModel", qrCodeHandlerModel);
            intent.putExtra("visitinfo", visitInfo);
            startActivity(intent);

        } else if (v.getId() == R.id.tv_date_start) {
            // Editing either date needs the same permission as allowing or rejecting.
            if (UserSession.getInstance().getUserInfo().getHasApplyPermission()) {
                showStartDateTimePicker();
            } else {
                ToastUtils.show(R.string.no_permission);
            }

        } else if (v.getId() == R.id.tv_date_end) {
            if (UserSession.getInstance().getUserInfo().getHasApplyPermission()) {
                showEndDateTimePicker();
            } else {
                ToastUtils.show(R.string.no_permission);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be inflated into the base frame before readIntentExtras, because
        // bindViews looks up its views.
        setContentLayout(R.layout.activity_applydetail);
        readIntentExtras();
    }

    @Override
    protected void handleMessage(Message message) {

    }

    @Override
    public void onError(ApiException e) {

    }

    /**
     * The update request reports to SubmitCallback, not to these activity callbacks.
     */
    @Override
    public void onResponse(String result, String method) {

    }

    /**
     * BaseActivity's receiver calls this on ACTION_REFRESH. It is empty, so the refresh that
     * SubmitCallback sends does not reload this screen, which finishes right after anyway.
     */
    @Override
    public void onDataLoaded() {
    }

    /**
     * Records the end date in the shared calendar for the time step that follows. It also sets the
     * activity's end fields, so reopening the picker starts on that date.
     */
    static class EndDateSetListener implements DatePickerDialog.OnDateSetListener {
        private final ApplyDetailActivity activity;
        private final Calendar calendar;

        EndDateSetListener(ApplyDetailActivity activity, Calendar calendar) {
            this.activity = activity;
            this.calendar = calendar;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            calendar.set(year, month, dayOfMonth);
            activity.endYear = year;
            activity.endMonth = month;
            activity.endDay = dayOfMonth;
        }
    }

    static class EndTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        private final ApplyDetailActivity activity;
        private final Calendar calendar;

        EndTimeSetListener(ApplyDetailActivity activity, Calendar calendar) {
            this.activity = activity;
            this.calendar = calendar;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Stores the time so the next end time dialog opens on it. It then passes the
            // calendar, the picked hour and minute, and the end view to
            // VisitRequestActivity.setTime.
            activity.endHour = hourOfDay;
            activity.endMinute = minute;
            VisitRequestActivity.setTime(calendar, hourOfDay, minute, activity.endDateView);
        }
    }

    /**
     * Handles the result of submitApply for this activity.
     */
    static class SubmitCallback implements HttpOnNextListener {
        private final ApplyDetailActivity activity;

        SubmitCallback(ApplyDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            activity.hideLoading();
            JsonResult<Object> jsonResult = JsonUtils.parseResult(result, Object.class);
            // The request counts as successful only when verify.sign equals "success"; the
            // server's desc is shown and the screen closes. Any other result goes to
            // AppUtils.handleFailure.
            if ("success".equals(jsonResult.verify.sign)) {
                ToastUtils.show(jsonResult.verify.desc);
                // The visit lists load again and show the new status.
                activity.sendBroadcast(new Intent(AppUtils.ACTION_REFRESH).setPackage(activity.getPackageName()));
                activity.finish();
            } else {
                AppUtils.handleFailure(activity, jsonResult);
            }
        }

        @Override
        public void onError(ApiException e) {
            // On an error the screen stays open, so the user can try again.
            activity.hideLoading();
            ToastUtils.show(e.getDisplayMessage());
        }
    }

    /**
     * Closes the reject dialog without sending anything.
     */
    static class DismissClickListener implements View.OnClickListener {
        private final AppDialog dialog;

        DismissClickListener(ApplyDetailActivity activity, AppDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    /**
     * Rejects the application with the typed reason; an empty reason keeps the dialog open.
     */
    static class ConfirmClickListener implements View.OnClickListener {
        private final ApplyDetailActivity activity;
        private final EditText editText;
        private final AppDialog dialog;

        ConfirmClickListener(ApplyDetailActivity activity, EditText editText, AppDialog dialog) {
            this.activity = activity;
            this.editText = editText;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Trimming makes a reason of only spaces count as empty.
            String reason = editText.getText().toString().trim();
            if (reason.length() == 0) {
                ToastUtils.show("请输入拒绝理由");
                return;
            }
            // The dialog closes before submitApply shows the loading dialog.
            dialog.dismiss();
            activity.submitApply(AppConstants.ApplyStatus.APPLYFAIL.getCode(), reason);
        }
    }

    /**
     * Opens the keyboard for the reason field once the delay set in showInputDialog has passed.
     */
    static class ShowKeyboardRunnable implements Runnable {
        private final EditText editText;

        ShowKeyboardRunnable(ApplyDetailActivity activity, EditText editText) {
            this.editText = editText;
        }

        @Override
        public void run() {
            AppUtils.showKeyboard(editText);
        }
    }

    /**
     * Start-side twin of EndDateSetListener, writing the start fields.
     */
    static class StartDateSetListener implements DatePickerDialog.OnDateSetListener {
        private final ApplyDetailActivity activity;
        private final Calendar calendar;

        StartDateSetListener(ApplyDetailActivity activity, Calendar calendar) {
            this.activity = activity;
            this.calendar = calendar;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            calendar.set(year, month, dayOfMonth);
            activity.startYear = year;
            activity.startMonth = month;
            activity.startDay = dayOfMonth;
        }
    }

    /**
     * Start-side twin of EndTimeSetListener, passing startDateView to
     * VisitRequestActivity.setTime.
     */
    static class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        private final ApplyDetailActivity activity;
        private final Calendar calendar;

        StartTimeSetListener(ApplyDetailActivity activity, Calendar calendar) {
            this.activity = activity;
            this.calendar = calendar;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            activity.startHour = hourOfDay;
            activity.startMinute = minute;
            VisitRequestActivity.setTime(calendar, hourOfDay, minute, activity.startDateView);
        }
    }
}
