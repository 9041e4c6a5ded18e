/*
 * Hosts the app's four bottom tabs and the dialogs raised at start. It checks the login token,
 * picks a tab from the launching intent, asks the server for a newer version, and, for
 * authenticated users, loads pending company applications and registers a push alias. Tab taps go
 * from onClick to selectTab, then to one show*Tab method, which swaps in a singleton fragment
 * through switchFragment and marks that tab's button selected. Results for the applying list and
 * for status updates come back to onResponse, keyed by URL, while the version check uses its own
 * callback object. onCreate must build the services before init runs.
 */
package com.miriren.visitor.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.api.CodeService;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.api.VisitorService;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.ApplyInfo;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.UpdateDataInfo;
import com.miriren.visitor.ui.adapter.ApplyAdapter;
import com.miriren.visitor.ui.fragment.BaseFragment;
import com.miriren.visitor.ui.fragment.FriendsFragment;
import com.miriren.visitor.ui.fragment.HomepageFragment;
import com.miriren.visitor.ui.fragment.ProfileCenterFragment;
import com.miriren.visitor.ui.fragment.VisitFragment;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.AppDialog;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.util.ArrayList;

import rx.Subscription;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    //底部切换的四个Tab
    int currentTab;

    //当前显示的fragment
    public BaseFragment currentFragment;

    public VisitorService visitorService;

    /**
     * Built in onCreate with this activity for both arguments; its companyUser/findApplying and
     * companyUser/updateStatus replies are handled in this class's onResponse.
     */
    public UserService userService;

    public CodeService updateService;

    /**
     * Latest findApplying request, kept so loadApplyingList can cancel one that is still running
     * before starting another.
     */
    Subscription applyingSubscription;

    /**
     * Latest status-update request, kept so updateApplyStatus can cancel an unfinished one.
     */
    Subscription statusSubscription;

    /**
     * Pending applications from the last successful findApplying reply that held at least one
     * entry; showApplyDialog hands it to the adapter.
     */
    ArrayList<ApplyInfo> applyList;

    ListView applyListView;

    ApplyAdapter applyAdapter;

    /**
     * Row picked in the dialog by ApplyItemListener; onResponse removes this exact object from the
     * adapter's list once its status update succeeds.
     */
    ApplyInfo selectedApply;

    /**
     * Most recent applying-list dialog; the back-key listener and the last successful status
     * update dismiss it.
     */
    AppDialog applyDialog;

    /**
     * With no token it logs out and returns before any listener is set or tab is shown. Otherwise
     * handleIntent picks the first tab and starts the version check.
     */
    private void init()
    {
        //判断是否登录，否则退出
        if(TextUtils.isEmpty(AppConfig.getToken())){
            AppUtils.logout(this);
            return ;
        }

        //设置按钮监听事件
        findViewById(R.id.fragment_main_homepage).setOnClickListener(this);
        findViewById(R.id.fragment_main_friends).setOnClickListener(this);
        findViewById(R.id.fragment_main_visit).setOnClickListener(this);
        findViewById(R.id.fragment_main_profile).setOnClickListener(this);

        //处理跳转选中事件
        handleIntent(getIntent(),true);

        // Pending applications are loaded and the push alias is registered only for users whose
        // isAuth is "T".
        if(!TextUtils.isEmpty(AppConfig.getToken()) && "T".equals(UserSession.getInstance().getUserInfo().getIsAuth())){

            loadApplyingList();

            //注册PUSH别名
            PushAgent pushAgent = PushAgent.getInstance(this);
            // The alias is set only once the push agent already has a registration id; the user's
            // phone is the alias value and PHONE_ALIAS its type, and the result is only logged.
            if(!TextUtils.isEmpty(pushAgent.getRegistrationId())){
                pushAgent.setAlias(UserSession.getInstance().getUserInfo().getPhone(), "PHONE_ALIAS", new PushAliasCallback(this));
            }
        }

    }

    /**
     * Maps 0 to homepage, 1 to friends, 2 to visit and 3 to profile; any other index changes
     * nothing, and currentTab keeps its old value.
     */
    public void selectTab(int index){
        if(index == 0){
            showHomepageTab();
            currentTab = 0;
        }else if(index == 1){
            showFriendsTab();
            currentTab = 1;
        }else if(index == 2){
            showVisitTab();
            currentTab = 2;
        }else if(index == 3){
            showProfileTab();
            currentTab = 3;
        }
    }

    @Override
    public void onDataLoaded() {
        // All four singleton fragments are told, not only the one on screen.
        HomepageFragment.getInstance().onFragmentLoad();
        FriendsFragment.getInstance().onFragmentLoad();
        VisitFragment.getInstance().onFragmentLoad();
        ProfileCenterFragment.getInstance().onFragmentLoad();
    }
    
    /**
     * The four show*Tab methods differ only in which singleton fragment they pass to
     * switchFragment and which one button they mark selected; the other three are always cleared.
     */
    public void showFriendsTab(){
        switchFragment(FriendsFragment.getInstance());
        findViewById(R.id.fragment_main_homepage).setSelected(false);
        findViewById(R.id.fragment_main_friends).setSelected(true);
        findViewById(R.id.fragment_main_visit).setSelected(false);
        findViewById(R.id.fragment_main_profile).setSelected(false);
    }

    public void showHomepageTab(){
        switchFragment(HomepageFragment.getInstance());
        findViewById(R.id.fragment_main_homepage).setSelected(true);
        findViewById(R.id.fragment_main_friends).setSelected(false);
        findViewById(R.id.fragment_main_visit).setSelected(false);
        findViewById(R.id.fragment_main_profile).setSelected(false);
    }

    public void showProfileTab(){
        switchFragment(ProfileCenterFragment.getInstance());
        findViewById(R.id.fragment_main_homepage).setSelected(false);
        findViewById(R.id.fragment_main_friends).setSelected(false);
        findViewById(R.id.fragment_main_visit).setSelected(false);
        findViewById(R.id.fragment_main_profile).setSelected(true);
    }

    public void showVisitTab(){
        switchFragment(VisitFragment.getInstance());
        findViewById(R.id.fragment_main_homepage).setSelected(false);
        findViewById(R.id.fragment_main_friends).setSelected(false);
        findViewById(R.id.fragment_main_visit).setSelected(true);
        findViewById(R.id.fragment_main_profile).setSelected(false);
    }

    public void checkUpdate()
    {
        // Sends the CHANNEL meta-data value and the installed version code; the reply goes to
        // ChannelCheckCallback, not onResponse. handleIntent calls this, so the check runs at
        // start and again on every new intent.
        new CodeService(new ChannelCheckCallback(this),this).postCheckUpdate(AppUtils.getMetaData(this,"CHANNEL"),AppUtils.getVersionCode(this));
    }

    /**
     * Any unfinished load is unsubscribed first, so only the latest request delivers a result.
     */
    public void loadApplyingList(){
        showLayout();
        if(applyingSubscription != null && !applyingSubscription.isUnsubscribed()){
            applyingSubscription.unsubscribe();
        }
        applyingSubscription = userService.getApplyingList();
    }
    
    public void showApplyDialog(){
        // A new dialog is built on each call, sized to 80% of the display width and not closed by
        // touching outside. In this class only the back key or removal of the last row closes it.
        applyDialog = new AppDialog(this, R.style.AppTheme_DialogStyle2);
        View view = getLayoutInflater().inflate(R.layout.layout_dialog_apply_list, null);
        applyDialog.setContentView(view);
        Window window = applyDialog.getWindow();
        window.setWindowAnimations(R.style.AppTheme_DialogAnimation);
        Display d = getWindowManager().getDefaultDisplay();
        android.view.WindowManager.LayoutParams p = window.getAttributes();
        // The cast truncates. For example, 0.8 × 1080 gives 864 px, and 0.8 × 1081 = 864.8 also
        // gives 864.
        p.width = (int)(d.getWidth() * 0.8);
        applyDialog.getWindow().setAttributes(p);
        applyDialog.setCanceledOnTouchOutside(false);
        applyDialog.setOnKeyListener(new DialogKeyListener(this));

        applyAdapter = new ApplyAdapter(this);
        applyAdapter.setData(applyList);
        applyListView = view.findViewById(R.id.activity_main_apply_list);
        applyListView.setAdapter(applyAdapter);
        applyAdapter.setOnItemListener(new ApplyItemListener(this));
        AppUtils.setListViewHeight(applyListView,2);
        applyDialog.show();
    }

    @Override
    public void onBackPressed(){
        // Back on this screen goes to AppUtils.exitApp instead of the default finish.
        AppUtils.exitApp(this);
    }

    @Override
    public void onClick(View v) {

        // Taps that AppUtils.isFastClick rejects are dropped before any tab switch.
        if(AppUtils.isFastClick()){
            return;
        }

        if(v.getId() == R.id.fragment_main_homepage){
            selectTab(0);
        }else if(v.getId() == R.id.fragment_main_friends){
            selectTab(1);
        }else if(v.getId() == R.id.fragment_main_visit){
            selectTab(2);
        }else if(v.getId() == R.id.fragment_main_profile){
            selectTab(3);
        }
    }

    /**
     * The services must exist before init(), because init() may call loadApplyingList(), which uses
     * userService.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置布局文件资源
        setContentLayout(R.layout.activity_main);

        //初始化网络服务接口
        this.userService = new UserService(this,this);
        this.updateService = new CodeService(this,this);
        this.visitorService = new VisitorService(this,this);

        init();
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void onDestroy(){
        // All four static fragment holders and the current-fragment reference are reset when the
        // activity goes away. Friends uses releaseInstance, the other three clearInstance.
        super.onDestroy();
        currentFragment = null;
        HomepageFragment.clearInstance();
        FriendsFragment.releaseInstance();
        VisitFragment.clearInstance();
        ProfileCenterFragment.clearInstance();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent what getIntent returns from now on, including in
        // onResume's push check.
        setIntent(intent);

        //判断是否登录，否则退出
        if(TextUtils.isEmpty(AppConfig.getToken())){
            AppUtils.logout(this);
            return ;
        }

        // For notices=umnotices, handleIntent already picks tab 2. The check below calls
        // selectTab(2) again, and switchFragment then does nothing because that fragment is
        // already current.
        handleIntent(intent,false);

        //通知栏推送消息从Intent中获取“notices”参数,若为“umnotices”，定位到访客页
        if(getIntent().getExtras()!=null) {
            String notices = getIntent().getExtras().getString("notices");
            if (notices!=null && "umnotices".equals(notices)) {
                selectTab(2);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        //若自定义通知栏行为，可以处理通知栏点击Intent逻辑
        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            String custombehave = extras.getString("push");
            if (custombehave!=null && "true".equals(custombehave)) {
                selectTab(2);
            }
        }
        
        // Stays null when init logged out before any tab was chosen.
        if(currentFragment != null){
            currentFragment.onFragmentRefresh();
        }

    }

    @Override
    protected void onStop(){
        super.onStop();
        // The visible fragment gets the same onFragmentInit call that switchFragment gives a
        // fragment it leaves; onResume later calls onFragmentRefresh on it.
        if(currentFragment != null){
            currentFragment.onFragmentInit();
        }
    }

    /**
     * Confirm closes the dialog and opens VerifyActivity, and cancel only closes it. Sizing and
     * outside-touch handling match the other dialogs.
     */
    public void showConfirmDialog(){
        AppDialog dialog = new AppDialog(this, R.style.AppTheme_DialogStyle2);

        View view = getLayoutInflater().inflate(R.layout.layout_dialog_confirm2, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.AppTheme_DialogAnimation);
        Display d = getWindowManager().getDefaultDisplay();
        android.view.WindowManager.LayoutParams p = window.getAttributes();
        p.width = (int)(d.getWidth() * 0.8);
        dialog.getWindow().setAttributes(p);
        dialog.setCanceledOnTouchOutside(false);

        Button confirmButton = view.findViewById(R.id.dialog_default_confirm);
        Button cancelButton = view.findViewById(R.id.dialog_default_cancel);

        confirmButton.setOnClickListener(new FirstButtonListener(this,dialog));
        cancelButton.setOnClickListener(new SecondButtonListener(this,dialog));
        dialog.show();
    }

    public void handleIntent(Intent intent,boolean firstExecute){
        //通知栏推送消息从Intent中获取“notices”参数,若为“umnotices”，定位到访客页
        if(intent.getExtras() != null){
            String notices = intent.getExtras().getString("notices");
            if(notices!=null && "umnotices".equals(notices)){
                selectTab(2);
            }else{
                selectTab(0);
            }
        }else{
            selectTab(0);
        }

        checkUpdate();

    }

    @Override
    public void onResponse(String value,String url)
    {
        // Other URLs are ignored. In both branches any sign other than success shows desc as a
        // toast, and tokenFail or userFail also logs the user out.
        if("companyUser/findApplying".equals(url))
        {
            delayRun(0);
            JsonResult<ArrayList<ApplyInfo>> result = JsonUtils.parseList(value,ApplyInfo.class);
            if(result.verify.sign.equals("success")){
                // A null or empty list opens no dialog and leaves applyList as any earlier load
                // set it.
                if(result.data != null && result.data.size() > 0){
                    applyList = result.data;
                    showApplyDialog();
                }
            }else{
                ToastUtils.show(result.verify.desc);
                if(result.verify.sign.equals("tokenFail") || result.verify.sign.equals("userFail")){
                    AppUtils.logout(this);
                }
            }
        }
        else if("companyUser/updateStatus".equals(url))
        {
            hideLoading();
            JsonResult<Object> result = JsonUtils.parseResult(value,Object.class);
            if(result.verify.sign.equals("success")){
                ToastUtils.show(result.verify.desc);
                // The row is removed by object reference. Example: with two pending rows, agreeing
                // to one leaves one row and redraws; acting on the second then closes the dialog.
                applyAdapter.getList().remove(selectedApply);
                if(applyAdapter.getList().size() > 0){
                    applyAdapter.notifyDataSetChanged();
                }else{
                    if(applyDialog != null && applyDialog.isShowing()){
                        applyDialog.dismiss();
                    }
                }
            }else{
                ToastUtils.show(result.verify.desc);
                if(result.verify.sign.equals("tokenFail") || result.verify.sign.equals("userFail")){
                    AppUtils.logout(this);
                }
            }
        }
    }

    @Override
    public void onError(ApiException e)
    {
        // Errors from both requests arrive here without a check of which failed, so it resets both
        // the list load's waiting state (delayRun) and the status update's (hideLoading).
        delayRun(0);
        hideLoading();
        e.printStackTrace();
        ToastUtils.show(e.getDisplayMessage());
    }

    public void switchFragment(final BaseFragment fragment){
        // Choosing the fragment already shown does nothing. Otherwise the old fragment gets
        // onFragmentInit before the swap.
        if(fragment != currentFragment){
            if(currentFragment != null){
                currentFragment.onFragmentInit();
            }
            currentFragment = fragment;
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(R.id.activity_main_fragment,fragment);
            // commitAllowingStateLoss lets the swap run even after state is saved, as can happen
            // from onResume or onNewIntent. executePendingTransactions applies it at once, so the
            // fragment is attached before setUserVisibleHint.
            transaction.commitAllowingStateLoss();
            supportFragmentManager.executePendingTransactions();
            fragment.setUserVisibleHint(true);
        }
    }

    /**
     * A null version name or memo is shown as empty text. When isImmediatelyUpdate is "F", the
     * text holds the new version, the installed version and the memo; any other value also adds
     * the update_tip6 line before the memo.
     */
    private void showUpdateDialog(UpdateDataInfo result){
        AppDialog dialog = new AppDialog(this, R.style.AppTheme_DialogStyle2);

        View view = getLayoutInflater().inflate(R.layout.layout_dialog_confirm4, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.AppTheme_DialogAnimation);
        Display d = getWindowManager().getDefaultDisplay();
        android.view.WindowManager.LayoutParams p = window.getAttributes();
        p.width = (int)(d.getWidth() * 0.8);
        dialog.getWindow().setAttributes(p);
        dialog.setCanceledOnTouchOutside(false);

        TextView titleText = view.findViewById(R.id.dialog_title_text);
        TextView descText = view.findViewById(R.id.dialog_content_text);
        Button confirmButton = view.findViewById(R.id.dialog_default_confirm);
        Button cancelButton = view.findViewById(R.id.dialog_default_cancel);

        String version = result.getVersionName();
        String memo = result.getMemo();

        if(version == null){
            version = "";
        }

        if(memo == null){
            memo = "";
        }

        if(result.getIsImmediatelyUpdate().equals("F")){
            descText.setText(getString(R.string.update_tip4) + version +"\n"
                            + getString(R.string.update_tip5)+ AppUtils.getVersionName(this) + "\n\n"
                            + getString(R.string.update_describe) +"\n"+ memo);
        }else{
            descText.setText(getString(R.string.update_tip4) + version +"\n"
                            + getString(R.string.update_tip5)+ AppUtils.getVersionName(this) + "\n\n"
                            + getString(R.string.update_tip6) +"\n\n"
                            + getString(R.string.update_describe) +"\n"+ memo);
        }

        cancelButton.setOnClickListener(new UpdateCancelListener(this,dialog));
        confirmButton.setOnClickListener(new UpdateConfirmListener(this,result,dialog));
        // Only a cancel of the dialog, such as the back key, reaches UpdateDismissListener; the
        // buttons' dismiss calls do not.
        dialog.setOnCancelListener(new UpdateDismissListener(this,result));
        dialog.show();
    }

    public void updateApplyStatus(long companyId,String status){
        // showLoading here pairs with hideLoading in the updateStatus branch of onResponse or in
        // onError.
        showLoading();
        // An earlier status update that has not finished is cancelled, so only the last requested
        // update is delivered.
        if(statusSubscription != null && !statusSubscription.isUnsubscribed()){
            statusSubscription.unsubscribe();
        }
        statusSubscription = userService.updateApplyStatus(companyId,status);
    }

    /**
     * 设置推送别名的结果，只记录日志
     */
    static class PushAliasCallback implements UTrack.ICallBack {
        private final MainActivity activity;

        PushAliasCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onMessage(boolean isSuccess, String message) {
            Log.i("MainActivity", "setAlias " + isSuccess + ": " + message);
        }
    }

    /**
     * 版本检查结果：有新版本（data 不为 null）时显示更新对话框，已是最新版本时 data 为 null
     */
    static class ChannelCheckCallback implements HttpOnNextListener {
        private final MainActivity activity;

        ChannelCheckCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            JsonResult<UpdateDataInfo> res = JsonUtils.parseResult(result, UpdateDataInfo.class);
            if ("success".equals(res.verify.sign)) {
                // The isFinishing check keeps the dialog from being shown on an activity that is
                // closing.
                if (res.data != null && !activity.isFinishing()) {
                    activity.showUpdateDialog(res.data);
                }
            } else {
                AppUtils.handleFailure(activity, res);
            }
        }

        @Override
        public void onError(ApiException e) {
            ToastUtils.show(e.getDisplayMessage());
        }
    }

    /**
     * 申请列表对话框的返回键：关闭对话框，其他按键不处理
     */
    static class DialogKeyListener implements DialogInterface.OnKeyListener {
        private final MainActivity activity;

        DialogKeyListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning false lets the dialog handle other keys as usual. Returning true for back
            // on both down and up consumes it, so the dialog's own cancel never runs and dismissal
            // happens once, on release.
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && activity.applyDialog != null) {
                activity.applyDialog.dismiss();
            }
            return true;
        }
    }

    /**
     * 同意（"1"）或拒绝（"2"）某行的公司邀请，结果在 onResponse 的 companyUser/updateStatus 中处理
     */
    static class ApplyItemListener implements ApplyAdapter.OnItemListener {
        private final MainActivity activity;

        ApplyItemListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAgree(int position) {
            handle(position, "1");
        }

        @Override
        public void onRefuse(int position) {
            handle(position, "2");
        }

        private void handle(int position, String status) {
            // Positions outside the adapter's current list are ignored. selectedApply is set
            // before the request so onResponse knows which row to remove; a second tap before the
            // reply replaces it and cancels the earlier request.
            if (position < 0 || position >= activity.applyAdapter.getList().size()) {
                return;
            }
            activity.selectedApply = activity.applyAdapter.getList().get(position);
            activity.updateApplyStatus(activity.selectedApply.getCompanyId(), status);
        }
    }

    /**
     * 去认证：关闭对话框，打开实名认证页面
     */
    static class FirstButtonListener implements View.OnClickListener {
        private final MainActivity activity;
        private final AppDialog dialog;

        FirstButtonListener(MainActivity activity, AppDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
            activity.startActivity(new Intent(activity, VerifyActivity.class));
        }
    }

    /**
     * Only closes its dialog; it is the confirm dialog's cancel action and the base of
     * UpdateCancelListener.
     */
    static class SecondButtonListener implements View.OnClickListener {
        private final MainActivity activity;
        private final AppDialog dialog;

        SecondButtonListener(MainActivity activity, AppDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    /**
     * 稍后再说：关闭更新对话框
     */
    static class UpdateCancelListener extends SecondButtonListener {
        UpdateCancelListener(MainActivity activity, AppDialog dialog) {
            super(activity, dialog);
        }
    }

    /**
     * Click action for the update dialog's confirm button, with its behaviour inherited from
     * UpdateConfirm and given the update info and the dialog.
     */
    static class UpdateConfirmListener extends UpdateConfirm {
        UpdateConfirmListener(MainActivity activity, UpdateDataInfo info, AppDialog dialog) {
            super(activity, info, dialog);
        }
    }

    /**
     * Cancel listener for the update dialog; what it does comes from UpdateCancel with the update
     * info.
     */
    static class UpdateDismissListener extends UpdateCancel {
        UpdateDismissListener(MainActivity activity, UpdateDataInfo info) {
            super(activity, info);
        }
    }

}
