/*
 * Shows the signed-in user's profile tab: avatar, name, company and auth status read from
 * UserSession, plus tiles for verification, the personal QR code, staff, application records,
 * security and settings. Like the home tab, it hands out one shared instance and inflates its view
 * tree once. It refreshes the user fields each time the view is created again or the tab is
 * refreshed or loaded. The application-record tile fetches the user's applications through
 * UserService and lists them in a dialog. From that dialog a pending application is accepted and a
 * passed one opens its QR code. loadApplications and loadApplyDetail share one subscription field,
 * so starting one cancels the other's pending request.
 */
package com.miriren.visitor.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.api.AppConstants;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.core.AppInitializer;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.qrcode.model.QrCodeHandlerModel;
import com.miriren.visitor.db.entity.ApplyInfo;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.activity.MainActivity;
import com.miriren.visitor.ui.activity.QrcodeActivity;
import com.miriren.visitor.ui.activity.SecurityManageActivity;
import com.miriren.visitor.ui.activity.SettingActivity;
import com.miriren.visitor.ui.activity.StaffManageActivity;
import com.miriren.visitor.ui.activity.VerifyActivity;
import com.miriren.visitor.ui.adapter.ApplyAdapter;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.AppDialog;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * 个人中心Fragment
 *
 */

public class ProfileCenterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Created once in onCreateView and reattached on later calls.
     */
    private View rootView;

    /**
     * 单例
     * */
    private static ProfileCenterFragment instance;
    public static void clearInstance(){
        if(instance!=null){
            instance = null;
        }
    }
    /**
     * Creates the shared fragment on the first call; after clearInstance, the next call builds a
     * new one.
     */
    public static ProfileCenterFragment getInstance() {
        if(instance==null){
            instance = new ProfileCenterFragment();
        }
        return instance;
    }

    /**
     * Views
     * */
    private ConstraintLayout toolbarLayout;
    /**
     * These views are assigned only in initViews, so refreshUserInfo must not run before the first
     * onCreateView.
     */
    SimpleDraweeView avatarImage;
    TextView nameView;
    TextView companyView;
    TextView authStatusView;
    RelativeLayout progressLayout;

    /**
     * 延时显示加载布局
     * */
    final void delayShowProgress(){
        // Makes the layout visible after 1000 ms.
        progressLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        }, 1000);
    }
    /**
     * Both request methods show this at once. Their success paths and onError hide it.
     */
    private void showProgress(){
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 申请记录
     * */
    rx.Subscription subscription;
    /**
     * refreshUserInfo refreshes this from UserSession, and showApplyDialog reads its company name.
     */
    UserInfo userInfo;
    /**
     * Holds the last application list received. The dialog's adapter and the QR click handler both
     * index into it by position.
     */
    ArrayList<ApplyInfo> applyList;

    /***********************************************************************************************************************
     ********************************************** 生命周期 ****************************************************************
     ************************************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused rootView is detached from its old parent before it is returned, because a view
        // can have only one parent. The user fields are refreshed in both branches.
        if(rootView != null){
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent != null) {
                parent.removeView(rootView);
            }
            refreshUserInfo();
        }else {
            rootView = inflater.inflate(R.layout.fragment_profile_center, container, false);
            initViews(rootView,inflater);
            refreshUserInfo();
        }
        return rootView;
    }

    @Override
    public void onFragmentInit() {

    }
    @Override
    public void onFragmentRefresh() {
        refreshUserInfo();
    }
    @Override
    public void onFragmentLoad() {
        // Does nothing while detached; otherwise it redraws the user fields.
        if(getActivity()==null){
            return;
        }
        refreshUserInfo();
    }

    @Override
    public void onResponse(String result, String method) {

    }


    /***********************************************************************************************************************
     ********************************************** UI ****************************************************************
     ************************************************************************************************************************/
    private void initViews(View rootView,LayoutInflater inflater) {
        // progressLayout holds the layout_progress view. showProgress makes it visible when a
        // request starts.
        progressLayout = rootView.findViewById(R.id.layout_progress);
        toolbarLayout = rootView.findViewById(R.id.layout_toolbar);
        avatarImage = rootView.findViewById(R.id.iv_avatar);
        nameView = rootView.findViewById(R.id.tv_name);
        companyView = rootView.findViewById(R.id.tv_company_name);
        authStatusView = rootView.findViewById(R.id.tv_auth_status);

        // The six tiles share this fragment as their listener, and onClick branches on view id.
        this.rootView.findViewById(R.id.layout_auth).setOnClickListener(this);
        this.rootView.findViewById(R.id.layout_profile_qr_code).setOnClickListener(this);
        this.rootView.findViewById(R.id.layout_staff).setOnClickListener(this);
        this.rootView.findViewById(R.id.layout_application_record).setOnClickListener(this);
        this.rootView.findViewById(R.id.layout_security_manage).setOnClickListener(this);
        this.rootView.findViewById(R.id.layout_setting).setOnClickListener(this);

    }

    /**
     * 加载申请记录
     * */
    public void loadApplications(){
        // The progress layout shows immediately. Any earlier list or accept request is cancelled,
        // so only this response updates the screen.
        showProgress();
        // 取消订阅
        if(subscription!=null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
        subscription = new UserService(new ResultHandler<ArrayList<ApplyInfo>>() {
            @Override
            public void onSuccess(ArrayList<ApplyInfo> result) {
                // A null progressLayout means the views were never built, so the result is
                // dropped.
                if (progressLayout == null) {
                    return;
                }
                progressLayout.setVisibility(View.GONE);
                // Stored before the dialog is built, because the dialog and its click handler both
                // read applyList.
                applyList = result;
                // 显示内容
                showApplyDialog();
            }

            @Override
            public void onError(com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException e) {
                // Errors are routed to the fragment's onError, which hides the progress layout.
                ProfileCenterFragment.this.onError(e);
            }
        }, (RxAppCompatActivity) getActivity()).getApplyList();
    }

    /**
     * 显示申请记录对话框
     * */
    public void showApplyDialog() {
        // Builds a new dialog on every call and keeps no reference to it in a field.
        AppDialog mDialog = new AppDialog(getActivity(), R.style.my_progress_dialog_style);
        // 自定义Dialog布局
        View view = getLayoutInflater().inflate(R.layout.dialog_apply_select,null);
        mDialog.setContentView(view);
        // 设置大小，位置，相应属性
        Window dialogWindow = mDialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialog_animation); // 添加动画
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        Display disp = getActivity().getWindowManager().getDefaultDisplay();

        // The width is 80% of the display width, so 1080 px gives 864 px. The height keeps the
        // value already in the window's layout params.
        lp.width = (int) (disp.getWidth() * 0.80);
        dialogWindow.setAttributes(lp);
        // 设置点击外围解散
        mDialog.setCanceledOnTouchOutside(true);
        // 事件配置
        // 关闭对话框
        view.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        ApplyAdapter applyAdapter = new ApplyAdapter(getActivity());
        applyAdapter.setData(applyList);
        applyAdapter.setSelectMode(true);
        // Reads the userInfo field, so refreshUserInfo must have run first; it runs from
        // onCreateView.
        applyAdapter.setCompanyName(userInfo.getCompanyName());
        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(applyAdapter);

        applyAdapter.setEventListener(new ApplyAdapter.EventListener() {
            @Override
            public void onClickQrCode(int position, View view) {
                // position indexes applyList, the same list given to the adapter. A WAIT_AUDIT
                // application is accepted through loadApplyDetail and the dialog stays open. An
                // APPLY_PASS application opens its QR code. Any other state does nothing.
                ApplyInfo applyInfo = applyList.get(position);
                if(applyInfo!=null && AppConstants.WAIT_AUDIT.equals(applyInfo.getState())) {
                    loadApplyDetail(applyInfo);
                }  else if(applyInfo!=null && AppConstants.APPLY_PASS.equals(applyInfo.getState())){
                    QrCodeHandlerModel qrCodeHandlerModel = new QrCodeHandlerModel();
                    // 二维码类型
                    qrCodeHandlerModel.setBitMapType(AppConstants.BITMAP_TYPE_PROFILE);
                    qrCodeHandlerModel.setLogo(null);
                    qrCodeHandlerModel.setQrCodeHeight(200);
                    qrCodeHandlerModel.setQrCodeWidth(200);
                    qrCodeHandlerModel.setTotalPages(1);
                    // 二维码加密生成的Bean
                    UserInfo userInfo = UserSession.getInstance().getUserInfo();
                    userInfo.setCompanyId(applyInfo.getCompanyId());
                    userInfo.setCompanyName(applyInfo.getCompanyName());
                    userInfo.setRoleId(applyInfo.getRoleId());
                    userInfo.setRoleType(applyInfo.getRoleType());
                    userInfo.setJobTitle(applyInfo.getPostName());
                    userInfo.setRoleName(applyInfo.getRoleName());
                    qrCodeHandlerModel.setUserInfo(userInfo);

                    Intent intent = new Intent(getActivity(), QrcodeActivity.class);
                    intent.putExtra("qrCodeHandlerModel",qrCodeHandlerModel);
                    startActivity(intent);
                    // This branch is the only one that closes the dialog after a tap.
                    mDialog.dismiss();
                }
            }
        });

        AppUtils.setListViewHeight(listView,2);
        mDialog.show();
    }

    public void refreshUserInfo() {
        // Reads the current session user on every call, and that user must not be null. A null
        // name or company shows as empty text. The status text depends only on isAuth being "T",
        // not on the validity date that the tile handlers check. The avatar URL is the image base
        // URL plus getIdHandleImgUrl.
        userInfo = UserSession.getInstance().getUserInfo();
        AppInitializer.loadImage(avatarImage,AppConfig.getImageBaseUrl((RxAppCompatActivity) getActivity()) + userInfo.getIdHandleImgUrl(), true);
        nameView.setText(userInfo.getRealName() == null ? "" : userInfo.getRealName());
        companyView.setText(userInfo.getCompanyName() != null ? userInfo.getCompanyName() : "");
        authStatusView.setText("T".equals(userInfo.getIsAuth()) ? R.string.auth : R.string.unauth);
    }

    @Override
    public void onError(com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException e) {
        // The request's progress layout is hidden whether or not a toast follows.
        progressLayout.setVisibility(View.GONE);
        if(!e.getDisplayMessage().contains("not attached to Activity")) {
            ToastUtils.show(e.getDisplayMessage());
            return;
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated taps are filtered by AppUtils.isFastClick before any branch runs.
        if(AppUtils.isFastClick()){
            return;
        }
        if(v.getId() == R.id.layout_auth){
            UserInfo userInfo = UserSession.getInstance().getUserInfo();
            try {
                // Valid auth means isAuth is "T", the validity date is not empty and that date is
                // not before now. A valid user gets no action on this tile. Any other user is
                // marked "F", saved, shown as unauthenticated and sent to VerifyActivity.
                if ("T".equals(userInfo.getIsAuth()) && !TextUtils.isEmpty(userInfo.getValidityDate()) && AppUtils.parseDate(userInfo.getValidityDate()) >= AppUtils.getCurrentTime()) {
                    // 待办
                } else {
                    userInfo.setIsAuth("F");
                    authStatusView.setText(R.string.unauth);
                    UserSession.getInstance().saveUserInfo(userInfo);
                    startActivity(new Intent(getActivity(),VerifyActivity.class));
                }
            } catch (ParseException e) {
                ToastUtils.show(getString(R.string.msg_valid_data_error) + ":" +e.getMessage());
            }
        }else if(v.getId()==R.id.layout_profile_qr_code){
            UserInfo userInfo = UserSession.getInstance().getUserInfo();
            try {
                // This is the same check. Passing it opens QrcodeActivity with the profile QR type
                // and the session user. Failing it marks the user unauthenticated and asks
                // MainActivity for its confirm dialog.
                if ("T".equals(userInfo.getIsAuth()) && !TextUtils.isEmpty(userInfo.getValidityDate()) && AppUtils.parseDate(userInfo.getValidityDate()) >= AppUtils.getCurrentTime()) {
                    QrCodeHandlerModel qrCodeHandlerModel = new QrCodeHandlerModel();
                    // 二维码类型
                    qrCodeHandlerModel.setBitMapType(AppConstants.BITMAP_TYPE_PROFILE);
                    qrCodeHandlerModel.setLogo(null);
                    qrCodeHandlerModel.setQrCodeHeight(200);
                    qrCodeHandlerModel.setQrCodeWidth(200);
                    qrCodeHandlerModel.setTotalPages(1);
                    qrCodeHandlerModel.setUserInfo(userInfo);
                    Intent intent = new Intent(getActivity(), QrcodeActivity.class);
                    intent.putExtra("qrCodeHandlerModel",qrCodeHandlerModel);
                    startActivity(intent);
                } else {
                    userInfo.setIsAuth("F");
                    authStatusView.setText(R.string.unauth);
                    UserSession.getInstance().saveUserInfo(userInfo);
                    ((MainActivity) getActivity()).showConfirmDialog();
                }
            } catch (ParseException e) {
                // A validity date that fails to parse is shown with the parser's message, and the
                // stored user is left as it was.
                ToastUtils.show(getString(R.string.msg_valid_data_error) + ":" +e.getMessage());
            }
        }else if(v.getId()==R.id.layout_staff){
            UserInfo userInfo = UserSession.getInstance().getUserInfo();
            try {
                if ("T".equals(userInfo.getIsAuth()) && !TextUtils.isEmpty(userInfo.getValidityDate()) && AppUtils.parseDate(userInfo.getValidityDate()) >= AppUtils.getCurrentTime()) {
                    // Passing the same check opens the staff screen; failing it marks the user
                    // unauthenticated as in the other tiles.
                    startActivity(new Intent(getActivity(), StaffManageActivity.class));
                } else {
                    userInfo.setIsAuth("F");
                    authStatusView.setText(R.string.unauth);
                    UserSession.getInstance().saveUserInfo(userInfo);
                    ((MainActivity) getActivity()).showConfirmDialog();
                }
            } catch (ParseException e) {
                ToastUtils.show(getString(R.string.msg_valid_data_error) + ":" +e.getMessage());
            }
        }else if(v.getId()==R.id.layout_application_record){
            // The applications are fetched first; the dialog opens only when the list arrives.
            loadApplications();
        } else if(v.getId()==R.id.layout_security_manage){
            // Security and settings open without the auth check.
            startActivity(new Intent(getActivity(), SecurityManageActivity.class));
        } else if(v.getId()==R.id.layout_setting){
            startActivity(new Intent(getActivity(), SettingActivity.class));
        }
    }

    public void loadApplyDetail(ApplyInfo applyInfo) {
        // Sends acceptApply with the application's company id and role type. The progress layout
        // shows until the response or an error arrives.
        showProgress();
        // 取消订阅
        if(subscription!=null && !subscription.isUnsubscribed()){
            subscription.unsubscribe();
        }
        subscription = new UserService(new ResultHandler<ApplyInfo>() {
            @Override
            public void onSuccess(ApplyInfo result) {
                if (progressLayout == null) {
                    return;
                }
                progressLayout.setVisibility(View.GONE);
                // On success, the accepted company id and name, role id, name and type, department
                // and job title are copied into the session user and saved. The header is then
                // redrawn with the new company name.
                UserInfo userInfo = UserSession.getInstance().getUserInfo();
                userInfo.setCompanyId(result.getCompanyId());
                userInfo.setCompanyName(result.getCompanyName());
                userInfo.setRoleId(result.getRoleId());
                userInfo.setRoleName(result.getRoleName());
                userInfo.setRoleType(result.getRoleType());
                userInfo.setDeptName(result.getDeptName());
                userInfo.setJobTitle(result.getJobTitle());
                UserSession.getInstance().saveUserInfo(userInfo);
                ToastUtils.show(getString(R.string.msg_apply_add_company_success));
                refreshUserInfo();
            }

            @Override
            public void onError(com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException e) {
                // Errors are routed to the fragment's onError, which hides the progress layout.
                ProfileCenterFragment.this.onError(e);
            }
        }, (RxAppCompatActivity) getActivity()).acceptApply(applyInfo.getCompanyId(),applyInfo.getRoleType());
    }
}
