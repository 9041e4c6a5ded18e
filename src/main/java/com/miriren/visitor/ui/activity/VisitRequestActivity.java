/*
 * Lets a user fill in and send a visit request. The user picks a location from a bundled province
 * list, then an org and a company loaded from the server for that choice, then a visitor found by
 * name within that company, plus a start and an end date-time. The choices form a chain: each
 * picker's select listener clears every later choice with its cached list and picker, so later
 * choices are made again when an earlier one changes. Lists are fetched through RecordRequest or
 * UserService with ListCallback subclasses, which fill the activity's own lists and open the
 * matching picker or dialog; a newer request of the same kind unsubscribes the older one. Date and
 * time dialogs share a Calendar and keep their picks in the start* and end* fields, which later
 * dialogs open on. submitRequest checks the form, falls back to the intent's user for any id not
 * picked here, and on success broadcasts a refresh and closes.
 */
package com.miriren.visitor.ui.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import anet.channel.util.StringUtils;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConstants;
import com.miriren.visitor.api.RecordRequest;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.db.entity.CompanyInfo;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.OrgInfo;
import com.miriren.visitor.db.entity.ProvinceInfo;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.adapter.VisitorAdapter;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.AppDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 访问申请界面
 */

public class VisitRequestActivity extends BaseActivity {

    /**
     * The user passed in the "userinfo" extra, or null when the intent has none. It prefills the
     * form and, in submitRequest, supplies the visitor, company and org ids for any of these not
     * picked on this screen.
     */
    UserInfo currentUser;

    /**
     * 当前选中的城市
     */
    ProvinceInfo.CityInfo selectedCity;

    /**
     * 当前选中的小区
     */
    OrgInfo selectedOrg;

    /**
     * 当前选择的公司
     */
    CompanyInfo selectedCompany;

    /**
     * 选择的访客
     */
    UserInfo selectedVisitor;

    /**
     * 访问日期选项类型
     */
    AppConstants.DateType visitType;

    /**
     * 省市数据
     */
    List<ProvinceInfo> provinces = new ArrayList<>();
    /**
     * City lists parallel to provinces: entry i is the city list of provinces.get(i). This lets
     * the province picker show the cities for its first column and lets ProvinceSelectListener
     * index it by both picker positions.
     */
    List<ArrayList<ProvinceInfo.CityInfo>> cityLists = new ArrayList<>();
    /**
     * 省市选择器
     */
    com.bigkoo.pickerview.view.OptionsPickerView provincePicker;

    /**
     * 小区列表数据
     */
    List<OrgInfo> orgs = new ArrayList<>();

    /**
     * 小区选择器
     */
    com.bigkoo.pickerview.view.OptionsPickerView orgPicker;

    /**
     * 公司选择器
     */
    com.bigkoo.pickerview.view.OptionsPickerView companyPicker;

    /**
     * 公司列表数据
     */
    List<CompanyInfo> companies = new ArrayList<>();

    /**
     * 访客列表数据
     */
    ArrayList<UserInfo> visitors = new ArrayList<>();
    /**
     * Hold the formatted date-times that submitRequest sends as they are; only the time listeners
     * write them, through setTime.
     */
    public TextView startDateText;
    public TextView endDateText;
    /**
     * Filled from currentUser or by the select listeners; submitRequest checks only that these
     * texts are non-empty.
     */
    TextView provinceText;
    TextView orgText;
    TextView companyText;
    EditText nameEdit;
    EditText phoneEdit;

    /**
     * Latest request of each kind. Before a new one starts, a still-running one is unsubscribed so
     * its answer no longer arrives.
     */
    rx.Subscription orgSubscription;
    rx.Subscription companySubscription;
    rx.Subscription submitSubscription;
    rx.Subscription visitorSubscription;
    /**
     * Rebuilt each time the visitor dialog opens, bound to the visitors list.
     */
    VisitorAdapter visitorAdapter;
    ListView visitorListView;
    /**
     * -1 means "not chosen yet". It can't be 0, because Calendar months start at 0 (January is 0).
     * start* hold the start value and end* the end value.
     */
    int startYear = -1;
    int startMonth = -1;
    int startDay = -1;
    int startHour = -1;
    int startMinute = -1;
    int endYear = -1;
    int endMonth = -1;
    int endDay = -1;
    int endHour = -1;
    int endMinute = -1;

    @Override
    protected void handleMessage(Message msg) {

    }

    /**
     * 读取extras
     */
    private void loadExtras() {
        // getExtras returns null when the intent carries no extras, so currentUser is then null as
        // well.
        Bundle extras = getIntent().getExtras();
        currentUser = extras != null ? (UserInfo) extras.getSerializable("userinfo") : null;
        // initViews runs after currentUser is read because it prefills the form from that user.
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_visit_request);
        setClearFocusAfterHide(true);
        loadExtras();
    }

    private void initViews() {
        // The activity is the click listener for both buttons, the three choice rows and both date
        // texts; onClick tells them apart by view id.
        findViewById(R.id.cancelButton).setOnClickListener(this);
        findViewById(R.id.submitButton).setOnClickListener(this);

        findViewById(R.id.provinceLayout).setOnClickListener(this);
        findViewById(R.id.orgLayout).setOnClickListener(this);
        findViewById(R.id.companyLayout).setOnClickListener(this);

        startDateText = findViewById(R.id.startDateText);
        endDateText = findViewById(R.id.endDateText);
        startDateText.setOnClickListener(this);
        endDateText.setOnClickListener(this);

        provinceText = findViewById(R.id.provinceText);
        orgText = findViewById(R.id.orgText);
        companyText = findViewById(R.id.companyText);
        nameEdit = findViewById(R.id.nameEdit);
        phoneEdit = findViewById(R.id.phoneEdit);

        // Only LIMIT_PERIOD makes submitRequest require and send the start and end dates, and it
        // is the type set here.
        visitType = AppConstants.DateType.LIMIT_PERIOD;
        findViewById(R.id.large_layout).setVisibility(View.VISIBLE);

        // Leaving the name field may start a visitor search; see NameFocusListener.
        nameEdit.setOnFocusChangeListener(new NameFocusListener(this));

        // With a passed user the choice texts are filled in, so the empty-text checks in
        // submitRequest pass without any picking, and the ids then come from that user.
        if (currentUser != null) {
            // Province and city are joined with no separator, the same form ProvinceSelectListener
            // writes.
            provinceText.setText(currentUser.getProvince()+currentUser.getCity());
            orgText.setText(currentUser.getOrg_name());
            companyText.setText(currentUser.getCompanyName());
            nameEdit.setText(currentUser.getRealName());
        }
    }

    /**
     * 设置省市列表
     */
    private void setProvinceList(List<ProvinceInfo> provinces) {
        // Appended, not cleared: onClick calls this only while provinces is empty, so cityLists
        // starts empty and ends with one entry per province, in the same order.
        this.provinces = provinces;
        for (int i = 0; i < provinces.size(); i++) {
            cityLists.add(provinces.get(i).getCityList());
        }
    }

    private void showProvincePicker() {
        // Built once and reused. Nothing in this class sets provincePicker back to null, which
        // fits a province list that is loaded only once.
        if (provincePicker == null) {
            com.bigkoo.pickerview.builder.OptionsPickerBuilder builder = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(this, new ProvinceSelectListener(this));
            builder.setTitleText(getString(R.string.location_title));
            builder.setSubmitColor(Color.BLACK);
            builder.setCancelColor(Color.BLACK);
            builder.setDecorView(getWindow().getDecorView().findViewById(android.R.id.content));
            builder.setContentTextSize(20);
            provincePicker = builder.build();
            provincePicker.setPicker(provinces, cityLists);
        }

        provincePicker.show();
    }

    public void loadOrgs(String province) {
        showLoading();
        // A still-running org request is dropped so its answer cannot land after the new one's.
        if (orgSubscription != null && !orgSubscription.isUnsubscribed()) {
            orgSubscription.unsubscribe();
        }
        // OrgCallback hides the loading view, then fills orgs and opens the org picker, or shows
        // its empty text or the failure.
        RecordRequest request = new RecordRequest(new OrgCallback(this), this);
        orgSubscription = request.getOrgs(province);
    }

    final void showOrgPicker() {
        // Built only when null. ProvinceSelectListener nulls orgPicker when it clears orgs, so the
        // next build takes the refilled list.
        if (orgPicker == null) {
            com.bigkoo.pickerview.builder.OptionsPickerBuilder builder = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(this, new OrgSelectListener(this));
            builder.setTitleText(getString(R.string.org_title));
            builder.setSubmitColor(Color.BLACK);
            builder.setCancelColor(Color.BLACK);
            builder.setDecorView(getWindow().getDecorView().findViewById(android.R.id.content));
            builder.setContentTextSize(20);
            orgPicker = builder.build();
            orgPicker.setPicker(orgs);
        }
        orgPicker.show();
    }

    final void showCompanyPicker() {
        // clearCompany nulls companyPicker along with the company list, so a picker built here
        // shows the companies of the org chosen now.
        if (companyPicker == null) {
            com.bigkoo.pickerview.builder.OptionsPickerBuilder builder = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(this, new CompanySelectListener(this));
            builder.setTitleText(getString(R.string.company_title));
            builder.setSubmitColor(Color.BLACK);
            builder.setCancelColor(Color.BLACK);
            builder.setDecorView(getWindow().getDecorView().findViewById(android.R.id.content));
            builder.setContentTextSize(20);
            companyPicker = builder.build();
            companyPicker.setPicker(companies);
        }
        companyPicker.show();
    }

    /**
     * 显示日期和时间选择对话框
     */
    private void showEndDateTimePicker() {
        // calendar only supplies today's fields. c starts as now and is handed to both listeners,
        // which fill in the picked date and then the time.
        Calendar calendar = Calendar.getInstance();
        Calendar c = Calendar.getInstance();

        // The date listener sets c's date and keeps it in end*. The time listener then formats c
        // into endDateText; if the date dialog was not confirmed, c still carries today's date.
        DateSetListener dateSetListener = new DateSetListener(this, c);
        // End-date fallback order: the end date picked earlier, then the start date (start*),
        // then today. So the first time the end picker opens, it lands on the chosen start day
        // rather than today.
        int year = this.endYear == -1 ? this.startYear : this.endYear;
        // Example: the start was picked in month 4 (May) and no end yet: endMonth is -1, so month
        // takes startMonth 4 and the picker opens in May. Today's value applies only when both
        // fields are -1.
        if (year == -1) {
            year = calendar.get(Calendar.YEAR);
        }
        int month = this.endMonth == -1 ? this.startMonth : this.endMonth;
        if (month == -1) {
            month = calendar.get(Calendar.MONTH);
        }
        int day = this.endDay == -1 ? this.startDay : this.endDay;
        if (day == -1) {
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        DatePickerDialog dateDialog = new DatePickerDialog(this,
                AlertDialog.THEME_HOLO_DARK, dateSetListener,
                year,
                month,
                day);

        TimeSetListener timeSetListener = new TimeSetListener(this, c);
        // Hour and minute do not fall back to the start time, only to the earlier end time or to
        // now.
        int hour = this.endHour == -1 ? calendar.get(Calendar.HOUR_OF_DAY) : this.endHour;
        int minute = this.endMinute == -1 ? calendar.get(Calendar.MINUTE) : this.endMinute;
        TimePickerDialog timeDialog = new TimePickerDialog(this,
                AlertDialog.THEME_HOLO_DARK,
                timeSetListener,
                hour,
                minute,
                true);
        // The date dialog is shown after the time dialog, so it opens above it. The user answers
        // the date first and meets the time dialog when the date dialog closes.
        timeDialog.show();
        dateDialog.show();
    }


    public void showVisitorDialog() {
        // A new dialog is made on each call and stays open on outside touches. A tap on its
        // background layout or on its confirm button dismisses it.
        final AppDialog mDialog = new AppDialog(this, R.style.dialog_no_border);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_visitor_list, null);
        mDialog.setContentView(contentView);
        Window window = mDialog.getWindow();
        window.setWindowAnimations(R.style.PopupAnimation);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        WindowManager.LayoutParams params = window.getAttributes();
        params.y = 1000;
        // The dialog spans the full display width.
        params.width = getWindowManager().getDefaultDisplay().getWidth();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.onWindowAttributesChanged(params);
        window.setAttributes(params);

        RelativeLayout dialogLayout = contentView.findViewById(R.id.dialog_layout);
        Button confirmButton = contentView.findViewById(R.id.submitButton);

        // A fresh adapter over the visitors list that VisitorCallback has just filled. Picking a
        // row sets selectedVisitor but leaves the dialog open.
        visitorAdapter = new VisitorAdapter(this);
        visitorAdapter.setData(visitors);
        visitorListView = contentView.findViewById(R.id.visitor_listview);
        visitorListView.setAdapter(visitorAdapter);
        visitorListView.scrollTo(0, 0);
        visitorListView.setOnItemClickListener(new VisitorItemClickListener(this));

        dialogLayout.setOnClickListener(new DialogLayoutClickListener(this, mDialog));
        confirmButton.setOnClickListener(new DialogButtonClickListener(this, mDialog));
        mDialog.show();
    }

    public void showStartDateTimePicker() {
        Calendar calendar = Calendar.getInstance();
        Calendar c = Calendar.getInstance();

        DefaultDateSetListener dateSetListener = new DefaultDateSetListener(this, c);
        // Each start field falls back to today on its own while it is still -1. Unlike the end
        // picker, there is no other value to fall back to.
        int year = this.startYear == -1 ? calendar.get(Calendar.YEAR) : this.startYear;
        int month = this.startMonth == -1 ? calendar.get(Calendar.MONTH) : this.startMonth;
        int day = this.startDay == -1 ? calendar.get(Calendar.DAY_OF_MONTH) : this.startDay;
        DatePickerDialog dateDialog = new DatePickerDialog(this,
                AlertDialog.THEME_HOLO_DARK, dateSetListener,
                year,
                month,
                day);

        DefaultTimeSetListener timeSetListener = new DefaultTimeSetListener(this, c);
        int hour = this.startHour == -1 ? calendar.get(Calendar.HOUR_OF_DAY) : this.startHour;
        int minute = this.startMinute == -1 ? calendar.get(Calendar.MINUTE) : this.startMinute;
        TimePickerDialog timeDialog = new TimePickerDialog(this,
                AlertDialog.THEME_HOLO_DARK,
                timeSetListener,
                hour,
                minute,
                true);

        // Only the start dialog is limited to AppUtils.getMinDate(). Days before it cannot be
        // picked.
        dateDialog.getDatePicker().setMinDate(AppUtils.getMinDate());
        // As with the end picker, the time dialog sits beneath the date dialog, and
        // DefaultTimeSetListener writes startDateText from c.
        timeDialog.show();
        dateDialog.show();
    }


    /**
     * Left empty: each request made here is given its own nested callback (a ListCallback subclass
     * or SubmitCallback), which handles results and errors.
     */
    @Override
    public void onError(ApiException e) {
    }

    @Override
    public void onDataLoaded() {
    }

    @Override
    public void onResponse(String result, String method) {
    }

    /**
     * Checks the form in order and stops at the first failure with a toast. Each check only looks
     * at the displayed text, so texts prefilled from currentUser count as chosen.
     */
    public void submitRequest() {
        if (TextUtils.isEmpty(provinceText.getText().toString())) {
            ToastUtils.show(R.string.error_location_empty);
            return;
        }

        if (TextUtils.isEmpty(orgText.getText().toString())) {
            ToastUtils.show(R.string.error_org_empty);
            return;
        }

        if (TextUtils.isEmpty(companyText.getText().toString())) {
            ToastUtils.show(R.string.error_company_empty);
            return;
        }

        // A typed name is needed only when no visitor was picked from a search; with a picked
        // visitor this check passes even if the field is empty.
        if (selectedVisitor == null && StringUtils.isBlank(nameEdit.getText().toString())) {
            ToastUtils.show(R.string.error_name_empty);
            return;
        }

        // Opened without a passed user, there is no id to fall back on: the visitor must be picked
        // from the search list.
        if (selectedVisitor == null && currentUser == null) {
            ToastUtils.show("请从搜索结果中选择被访人");
            return;
        }

        // Both date texts must be non-empty only under LIMIT_PERIOD.
        if (AppConstants.DateType.LIMIT_PERIOD.equals(visitType)
                && TextUtils.isEmpty(startDateText.getText().toString())) {
            ToastUtils.show(R.string.error_start_date_empty);
            return;
        }

        if (AppConstants.DateType.LIMIT_PERIOD.equals(visitType)
                && TextUtils.isEmpty(endDateText.getText().toString())) {
            ToastUtils.show(R.string.error_end_date_empty);
            return;
        }

        showLoading();
        // A still-running submit is unsubscribed before the new one starts.
        if (submitSubscription != null && !submitSubscription.isUnsubscribed()) {
            submitSubscription.unsubscribe();
        }
        RecordRequest request = new RecordRequest(new SubmitCallback(this), this);
        // The checks above leave currentUser non-null whenever selectedVisitor is null, so this
        // fallback has a user to read. A picked visitor sends getVisitorId, while the fallback
        // sends the passed user's own id.
        long visitorId = selectedVisitor == null ? currentUser.getId() : selectedVisitor.getVisitorId();
        // Company and org ids fall back to the passed user's when none was picked here. The select
        // listeners clear every later choice when an earlier one changes, so picked values come
        // from one chain of picks.
        long visiteeId = selectedCompany == null ? currentUser.getCompanyId() : selectedCompany.getId();
        String tel = phoneEdit.getText().toString();
        String dateType = visitType.getCode();
        // Any other date type sends null start and end times.
        String startTm = AppConstants.DateType.LIMIT_PERIOD.equals(visitType) ? startDateText.getText().toString() : null;
        String endTm = AppConstants.DateType.LIMIT_PERIOD.equals(visitType) ? endDateText.getText().toString() : null;
        String orgId = selectedOrg == null ? currentUser.getOrg_code() : selectedOrg.getOrg_code();
        submitSubscription = request.submitVisit(visitorId, visiteeId, tel, dateType, startTm, endTm, orgId);
    }

    @Override
    public void onClick(View v) {
        // Taps for which AppUtils.isFastClick returns true are ignored, for every view handled
        // here.
        if (AppUtils.isFastClick()) return;
        if (v.getId() == R.id.cancelButton) {//返回键
            finish();
        } else if (v.getId() == R.id.submitButton) {//提交访客申请
            submitRequest();
        } else if (v.getId() == R.id.provinceLayout) {//选择省市地区
            // The province list is read and parsed only on first use. After a successful parse
            // provinces is non-empty, and later taps just show the picker.
            if (provinces.size() == 0) {
                Gson gson = new Gson();
                Type provinceListType = new ProvinceListTypeToken(this).getType();
                // This local list shadows the field until setProvinceList stores it. Gson returns
                // null for empty text, so an empty read, like an empty list, shows
                // error_data_empty and opens no picker; the next tap tries again.
                List<ProvinceInfo> provinces = gson.fromJson(readRawResource(this, R.raw.provinces), provinceListType);
                if (provinces != null && provinces.size() != 0) {
                    setProvinceList(provinces);
                } else {
                    ToastUtils.show(R.string.error_data_empty);
                    return;
                }
            }
            showProvincePicker();
        } else if (v.getId() == R.id.orgLayout) {//申请访问小区select
            // Orgs need a chosen city. They are fetched only while the list is empty;
            // ProvinceSelectListener clears the list when the city changes, so until then the
            // cached list is reused.
            if (selectedCity != null) {
                if (orgs.size() == 0) {
                    // loadOrgs is given the selected city's name.
                    loadOrgs(selectedCity.getName());
                } else {
                    showOrgPicker();
                }
            } else {
                ToastUtils.show(R.string.error_location_empty);
            }
        } else if (v.getId() == R.id.companyLayout) {//申请访问公司select
            // Companies need a chosen org and follow the same rule: fetched by the org's id while
            // the list is empty, with the list cleared by clearCompany.
            if (selectedOrg != null) {
                if (companies.size() == 0) {
                    loadCompanies(selectedOrg.getId());
                } else {
                    showCompanyPicker();
                }
            } else {
                ToastUtils.show(R.string.error_org_empty);
            }
        } else if (v.getId() == R.id.startDateText) {//开始访问日期time
            showStartDateTimePicker();
        } else if (v.getId() == R.id.endDateText) {//结束时间date
            showEndDateTimePicker();
        }
    }

    /**
     * Reads the raw resource line by line and joins the lines with no separator, which suits a
     * JSON file. On an IOException the stack trace is printed and whatever was read so far,
     * possibly nothing, is returned.
     */
    public String readRawResource(Context context, int resId) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(context.getResources().
                    openRawResource(resId)));
            String line = null;
            try {
                while ((line = bufReader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                // Closed in finally so the stream is released even when a read fails.
                bufReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public void loadCompanies(long orgId) {
        // Same pattern as loadOrgs: a running company request is dropped, then CompanyCallback
        // fills companies and opens the company picker.
        showLoading();
        if (companySubscription != null && !companySubscription.isUnsubscribed()) {
            companySubscription.unsubscribe();
        }
        RecordRequest request = new RecordRequest(new CompanyCallback(this), this);
        companySubscription = request.getCompanies(orgId);
    }

    public void loadVisitors(String name) {
        showLoading();
        if (visitorSubscription != null && !visitorSubscription.isUnsubscribed()) {
            visitorSubscription.unsubscribe();
        }
        UserService request = new UserService(new VisitorCallback(this, name), this);
        // Reads selectedCompany's id, so it needs a chosen company; NameFocusListener checks this
        // before calling. The searched name is passed to VisitorCallback for its empty text.
        visitorSubscription = request.getVisitors(selectedCompany.getId(), name);
    }

    /**
     * A picked time completes the shared calendar; the text shows it as the request sends it
     * (the apply detail screen's time pickers use it too).
     */
    static void setTime(Calendar c, int hourOfDay, int minute, TextView text) {
        // Example: hour 9 and minute 5 give a text ending in "09:05" after c's date. HH is the
        // 24-hour hour, matching the 24-hour time dialogs.
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        text.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(c.getTime()));
    }

    /**
     * The chosen company (and so the chosen visitor) no longer applies.
     */
    void clearCompany() {
        // Also reached when the org or the city changes. Clearing companies makes the next company
        // tap fetch again, and nulling companyPicker makes showCompanyPicker build a picker for
        // that new list.
        selectedCompany = null;
        companyText.setText("");
        companies.clear();
        companyPicker = null;
        selectedVisitor = null;
    }

    /**
     * Leaving the name field searches the chosen company's staff for the typed name.
     */
    static class NameFocusListener implements View.OnFocusChangeListener {
        private final VisitRequestActivity activity;

        NameFocusListener(VisitRequestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Acts only when the field loses focus.
            if (hasFocus) return;
            String name = activity.nameEdit.getText().toString().trim();
            // A search needs both a name and a company, since loadVisitors reads selectedCompany's
            // id.
            if (TextUtils.isEmpty(name) || activity.selectedCompany == null) return;
            // The visitor already picked under this name is not searched again.
            if (activity.selectedVisitor != null && name.equals(activity.selectedVisitor.getRealName())) return;
            activity.loadVisitors(name);
        }
    }

    static class ProvinceSelectListener implements OnOptionsSelectListener {
        private final VisitRequestActivity activity;

        ProvinceSelectListener(VisitRequestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onOptionsSelect(int options1, int options2, int options3, View v) {
            // options1 is the province row and options2 the city row within
            // cityLists.get(options1).
            activity.selectedCity = activity.cityLists.get(options1).get(options2);
            activity.provinceText.setText(activity.provinces.get(options1).getName() + activity.selectedCity.getName());
            // Orgs and companies belong to the old city: both are chosen and loaded again.
            activity.selectedOrg = null;
            activity.orgText.setText("");
            activity.orgs.clear();
            activity.orgPicker = null;
            activity.clearCompany();
        }
    }

    /**
     * A list answer fills the given list: a non-empty list is shown, an empty one is told with
     * emptyText; a failed answer or request shows its message.
     */
    abstract static class ListCallback<T> implements HttpOnNextListener {
        final VisitRequestActivity activity;
        private final Class<T> type;
        private final List<T> list;
        private final String emptyText;

        ListCallback(VisitRequestActivity activity, Class<T> type, List<T> list, String emptyText) {
            this.activity = activity;
            this.type = type;
            this.list = list;
            this.emptyText = emptyText;
        }

        @Override
        public void onResponse(String result, String method) {
            // Loading is hidden before parsing, so it goes away on both the success and the
            // failure path.
            activity.hideLoading();
            JsonResult<ArrayList<T>> jsonResult = JsonUtils.parseList(result, type);
            // The answer counts only when verify.sign is exactly "success"; any other sign goes to
            // AppUtils.handleFailure.
            if ("success".equals(jsonResult.verify.sign)) {
                onList(jsonResult.data);
            } else {
                AppUtils.handleFailure(activity, jsonResult);
            }
        }

        /**
         * The list is the activity's own (orgs, companies or visitors) and is replaced, not
         * merged. Null data leaves it empty and shows emptyText.
         */
        void onList(ArrayList<T> data) {
            list.clear();
            if (data != null) list.addAll(data);
            if (list.size() != 0) {
                show();
            } else {
                ToastUtils.show(emptyText);
            }
        }

        /**
         * Opens the picker or dialog for the list just filled.
         */
        abstract void show();

        @Override
        public void onError(ApiException e) {
            // Request failures show the exception's display message.
            activity.hideLoading();
            ToastUtils.show(e.getDisplayMessage());
        }
    }

    static class OrgCallback extends ListCallback<OrgInfo> {
        OrgCallback(VisitRequestActivity activity) {
            // Fills orgs, the list that showOrgPicker reads.
            super(activity, OrgInfo.class, activity.orgs, "该城市暂无小区");
        }

        @Override
        void show() {
            activity.showOrgPicker();
        }
    }

    static class OrgSelectListener implements OnOptionsSelectListener {
        private final VisitRequestActivity activity;

        OrgSelectListener(VisitRequestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onOptionsSelect(int options1, int options2, int options3, View v) {
            // A new org invalidates the company and visitor chosen under the previous one.
            activity.selectedOrg = activity.orgs.get(options1);
            activity.orgText.setText(activity.selectedOrg.getOrg_name());
            activity.clearCompany();
        }
    }

    static class CompanySelectListener implements OnOptionsSelectListener {
        private final VisitRequestActivity activity;

        CompanySelectListener(VisitRequestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onOptionsSelect(int options1, int options2, int options3, View v) {
            // A new company drops the picked visitor but keeps the company list and picker for
            // further picks.
            activity.selectedCompany = activity.companies.get(options1);
            activity.companyText.setText(activity.selectedCompany.getCompanyName());
            activity.selectedVisitor = null;
        }
    }

    /**
     * End date: kept in the shared calendar; the end time listener writes the text.
     */
    static class DateSetListener implements DatePickerDialog.OnDateSetListener {
        private final VisitRequestActivity activity;
        private final Calendar c;

        DateSetListener(VisitRequestActivity activity, Calendar c) {
            this.activity = activity;
            this.c = c;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // This c.set keeps c's current hour and minute, which TimeSetListener then replaces.
            c.set(year, month, dayOfMonth);
            activity.endYear = year;
            activity.endMonth = month;
            activity.endDay = dayOfMonth;
        }
    }

    static class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
        private final VisitRequestActivity activity;
        private final Calendar c;

        TimeSetListener(VisitRequestActivity activity, Calendar c) {
            this.activity = activity;
            this.c = c;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // end* keep the time so the next end picker opens on it.
            activity.endHour = hourOfDay;
            activity.endMinute = minute;
            setTime(c, hourOfDay, minute, activity.endDateText);
        }
    }

    static class VisitorItemClickListener implements AdapterView.OnItemClickListener {
        private final VisitRequestActivity activity;

        VisitorItemClickListener(VisitRequestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes visitors, the list the adapter was given. The name field then shows
            // the picked name, so NameFocusListener does not search for it again.
            activity.selectedVisitor = activity.visitors.get(position);
            activity.nameEdit.setText(activity.selectedVisitor.getRealName());
        }
    }

    static class DialogLayoutClickListener implements View.OnClickListener {
        private final AppDialog mDialog;

        /**
         * The activity argument is not used; only the dialog is kept.
         */
        DialogLayoutClickListener(VisitRequestActivity activity, AppDialog mDialog) {
            this.mDialog = mDialog;
        }

        @Override
        public void onClick(View v) {
            mDialog.dismiss();
        }
    }

    /**
     * Gives the confirm button the same dismiss behaviour as the background layout.
     */
    static class DialogButtonClickListener extends DialogLayoutClickListener {
        DialogButtonClickListener(VisitRequestActivity activity, AppDialog mDialog) {
            super(activity, mDialog);
        }
    }

    /**
     * Start date: kept in the shared calendar; the start time listener writes the text.
     */
    static class DefaultDateSetListener implements DatePickerDialog.OnDateSetListener {
        private final VisitRequestActivity activity;
        private final Calendar c;

        DefaultDateSetListener(VisitRequestActivity activity, Calendar c) {
            this.activity = activity;
            this.c = c;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The start date goes into c and into start*, which also serve as the end picker's
            // fallback.
            c.set(year, month, dayOfMonth);
            activity.startYear = year;
            activity.startMonth = month;
            activity.startDay = dayOfMonth;
        }
    }

    static class DefaultTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        private final VisitRequestActivity activity;
        private final Calendar c;

        DefaultTimeSetListener(VisitRequestActivity activity, Calendar c) {
            this.activity = activity;
            this.c = c;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // start* keep the time so the next start picker opens on it.
            activity.startHour = hourOfDay;
            activity.startMinute = minute;
            setTime(c, hourOfDay, minute, activity.startDateText);
        }
    }

    static class SubmitCallback implements HttpOnNextListener {
        private final VisitRequestActivity activity;

        SubmitCallback(VisitRequestActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            activity.hideLoading();
            JsonResult<Object> jsonResult = JsonUtils.parseResult(result, Object.class);
            if ("success".equals(jsonResult.verify.sign)) {
                // On success the server's verify.desc is shown as the toast.
                ToastUtils.show(jsonResult.verify.desc);
                // The visit lists load again and show the new request.
                activity.sendBroadcast(new Intent(AppUtils.ACTION_REFRESH).setPackage(activity.getPackageName()));
                // The screen closes only after the refresh broadcast is sent.
                activity.finish();
            } else {
                AppUtils.handleFailure(activity, jsonResult);
            }
        }

        @Override
        public void onError(ApiException e) {
            activity.hideLoading();
            ToastUtils.show(e.getDisplayMessage());
        }
    }

    /**
     * Subclassing TypeToken keeps the generic type List<ProvinceInfo> at runtime so Gson can build
     * a typed list; the activity argument is not used.
     */
    static class ProvinceListTypeToken extends TypeToken<List<ProvinceInfo>> {
        ProvinceListTypeToken(VisitRequestActivity activity) {
        }
    }

    static class CompanyCallback extends ListCallback<CompanyInfo> {
        CompanyCallback(VisitRequestActivity activity) {
            // Fills companies, the list that showCompanyPicker reads; the empty text is shown when
            // the org has no companies.
            super(activity, CompanyInfo.class, activity.companies, "该小区暂无公司");
        }

        @Override
        void show() {
            activity.showCompanyPicker();
        }
    }

    static class VisitorCallback extends ListCallback<UserInfo> {
        VisitorCallback(VisitRequestActivity activity, String name) {
            // The searched name is appended to the not-found text.
            super(activity, UserInfo.class, activity.visitors, "未找到被访人：" + name);
        }

        @Override
        void onList(ArrayList<UserInfo> data) {
            // A new search drops the earlier pick: the visitor is picked from this list.
            activity.selectedVisitor = null;
            // After selectedVisitor is cleared, the base class refills visitors and opens the
            // dialog, or shows the not-found text.
            super.onList(data);
        }

        @Override
        void show() {
            // Opens the visitor list dialog over the refilled visitors.
            activity.showVisitorDialog();
        }
    }
}
