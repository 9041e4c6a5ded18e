/*
 * Settings screen that shows the app version and the current cache size, and sends taps to an
 * update check, cache clearing, a help web page or logout. onClick picks the action by view id.
 * checkUpdate starts a request whose UpdateCheckListener either shows a toast that no newer
 * version exists or builds the dialog in showUpdateDialog, and the nested listener classes handle
 * that dialog's buttons and its cancel callback. getCacheSize adds up several folders and the
 * image cache, and clearCache runs it again after deleting them so the label shows the new total.
 */
package com.miriren.visitor.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import com.miriren.visitor.MyApplication;
import com.miriren.visitor.R;
import com.miriren.visitor.api.CodeService;
import com.miriren.visitor.core.AppInitializer;
import com.miriren.visitor.core.StorageManager;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.UpdateDataInfo;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.AppDialog;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

/**
 * 设置页面
 */

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Taps that AppUtils judges too close to the previous one return here, so a double tap
        // cannot start two update checks or two logouts.
        if (AppUtils.isFastClick()) return;
        if (v.getId() == R.id.back_button) {
            finish();
        } else if (v.getId() == R.id.check_update_button) {
            checkUpdate();
        } else if (v.getId() == R.id.clear_cache_button) {
            clearCache();
            ToastUtils.show(R.string.clear_cache_success);
        } else if (v.getId() == R.id.list_help) {
            // Opens AppUtils' web page helper with the localized help string and a fixed page
            // address.
            AppUtils.openWebPage(this, getString(R.string.list_help),
                    "https://api.examplecorp.example/help.html");
        } else if (v.getId() == R.id.list_exit) {
            // The logout toast is queued before AppUtils.logout is called.
            ToastUtils.show(R.string.logout_tip);
            AppUtils.logout(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_setting);
        // initViews must run after setContentLayout, because every view it looks up comes from
        // activity_setting.
        initViews();
    }


    //接口返回数据
    @Override
    public void onResponse(String data, String action) {

    }

    /**
     * Both activity-level callbacks stay empty: the update request passes UpdateCheckListener as
     * its listener, so its results go there and not here.
     */
    @Override
    public void onError(ApiException ex) {

    }

    private void initViews() {
        findViewById(R.id.back_button).setOnClickListener(this);

        TextView versionText = findViewById(R.id.version_text);
        versionText.setText(getString(R.string.setting_version) + " " + AppUtils.getVersionName(this));

        TextView tvCache = findViewById(R.id.cache_text);
        // getCacheSize runs once for the check and again for the text. A size that formats as "0B"
        // is displayed as "0.00B" instead.
        tvCache.setText(AppUtils.formatSize(getCacheSize()).equals("0B") ? "0.00B" : AppUtils.formatSize(getCacheSize()));

        findViewById(R.id.check_update_button).setOnClickListener(this);
        findViewById(R.id.clear_cache_button).setOnClickListener(this);
        findViewById(R.id.list_help).setOnClickListener(this);
        findViewById(R.id.list_exit).setOnClickListener(this);
    }

    /**
     * Sums the app cache folder, the files folder, the image cache and StorageManager's external
     * cache directory, then takes out a file named journal in that directory. For example, 2048 +
     * 1024 + 0 + 512 − 512 gives 3072 bytes.
     */
    public long getCacheSize() {
        long cacheSize = 0;
        cacheSize += AppUtils.getFolderSize(AppUtils.getCacheFolder(this));
        cacheSize += AppUtils.getFolderSize(AppUtils.getFilesFolder(this));

        cacheSize += AppInitializer.getImageCacheSize(this);

        //外部存储
        cacheSize += AppUtils.getFolderSize(StorageManager.getCacheDir());

        // The journal file sits inside the external cache directory already counted above, so
        // subtracting its size excludes it from the total.
        cacheSize -= AppUtils.getFileSize(StorageManager.getCacheDir().getPath() + "/journal");

        // Flooring at 0 keeps the subtraction from ever producing a negative size.
        if (cacheSize < 0)
            cacheSize = 0;

        return cacheSize;
    }


    //检测版本
    public void checkUpdate() {
        // showLayout runs before the request, and UpdateCheckListener calls delayRun(0) in both of
        // its callbacks.
        showLayout();
        // The listener keeps its own reference to this activity so it can show the dialog or the
        // failure on this screen.
        new CodeService(new UpdateCheckListener(this), this)
                .postCheckUpdate("examplecorp", AppUtils.getVersionCode(this));
    }

    // 显示升级信息
    private void showUpdateDialog(UpdateDataInfo result) {
        final AppDialog dialog = new AppDialog(this, R.style.MyAlertDialog);
        View updateView = getLayoutInflater().inflate(R.layout.update_tip_dialog, null);
        dialog.setContentView(updateView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.bottom_menu_animation);

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
        // The dialog is 80% of the display width: a display 1080 px wide gives 864 px.
        attributes.width = (int) (0.8 * defaultDisplay.getWidth());
        dialog.getWindow().setAttributes(attributes);
        // The dialog can't be closed by touching outside it, so only its buttons or a cancel (such
        // as back) end it.
        dialog.setCanceledOnTouchOutside(false);

        TextView txt_title = updateView.findViewById(R.id.update_title);
        TextView txt_content = updateView.findViewById(R.id.update_content);
        Button btnYes = updateView.findViewById(R.id.dialog_ok);
        Button btnNo = updateView.findViewById(R.id.dialog_cancel);

        String newVersion = result.getVersionName();
        String updateTip = result.getMemo();

        // A null version name or memo becomes an empty string, so the message never shows "null".
        newVersion = (newVersion == null) ? "" : newVersion;
        updateTip = (updateTip == null) ? "" : updateTip;

        String desc;
        // An isImmediatelyUpdate value of "F" gives the plain message. Any other value puts the
        // update_alert1 line between the version lines and the change notes. Because equals is
        // called on the returned value, that field must be non-null.
        if (result.getIsImmediatelyUpdate().equals("F")) {
            desc = getString(R.string.update_version) + newVersion + "\n"
                    + getString(R.string.local_version) + AppUtils.getVersionName(this) + "\n\n"
                    + getString(R.string.update_content) + "\n" + updateTip;
        } else {
            desc = getString(R.string.update_version) + newVersion + "\n"
                    + getString(R.string.local_version) + AppUtils.getVersionName(this) + "\n\n"
                    + getString(R.string.update_alert1) + "\n\n"
                    + getString(R.string.update_content) + "\n" + updateTip;
        }

        txt_content.setText(desc);
        // Cancel only dismisses the dialog. The confirm button and the dialog's cancel callback go
        // to the UpdateConfirm and UpdateCancel subclasses, which also receive the UpdateDataInfo.
        btnNo.setOnClickListener(new UpdateDialogCancelClickListener(this, dialog));
        btnYes.setOnClickListener(new UpdateDialogConfirmClickListener(this, result, dialog));
        dialog.setOnCancelListener(new UpdateDialogCancelListener(this, result));
        dialog.show();
    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    /**
     * Deletes the image cache, StorageManager's cache and the app cache and files folders, removes
     * all WebView cookies and calls stop on the AppUtils instance. It then recomputes the size
     * label the same way initViews does.
     */
    public void clearCache() {
        AppInitializer.clearImageCache(this);
        StorageManager.clearCache(this);
        AppUtils.clearCacheFolder(this);
        AppUtils.clearFilesFolder(this);

        CookieManager.getInstance().removeAllCookie();

        // CookieSyncManager is created from the application context, not this activity, before
        // sync is called.
        CookieSyncManager.createInstance(MyApplication.getAppContext()).sync();

        AppUtils.getInstance().stop();
        //设置数据
        TextView tvCache = findViewById(R.id.cache_text);
        tvCache.setText(AppUtils.formatSize(getCacheSize()).equals("0B") ? "0.00B" : AppUtils.formatSize(getCacheSize()));
    }

    /**
     * 版本检测结果：有新版本时显示升级对话框，已是最新版本时提示
     */
    static class UpdateCheckListener implements HttpOnNextListener {
        private final SettingActivity activity;

        UpdateCheckListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResponse(String result, String method) {
            // delayRun(0) runs before the result is parsed, so it happens on every response path,
            // including a failed sign.
            activity.delayRun(0);
            JsonResult<UpdateDataInfo> res = JsonUtils.parseResult(result, UpdateDataInfo.class);
            // A success sign with null data means there is no newer version. When data is present,
            // the dialog is shown only while the activity is not finishing, since a dialog can't
            // be attached to a window that is going away.
            if ("success".equals(res.verify.sign)) {
                if (res.data == null) {
                    ToastUtils.show("当前已是最新版本");
                } else if (!activity.isFinishing()) {
                    activity.showUpdateDialog(res.data);
                }
            } else {
                // A non-success sign goes to AppUtils.handleFailure with the parsed result instead
                // of a toast.
                AppUtils.handleFailure(activity, res);
            }
        }

        @Override
        public void onError(ApiException e) {
            activity.delayRun(0);
            ToastUtils.show(e.getDisplayMessage());
        }
    }

    /**
     * 以后再说：关闭对话框
     */
    static class UpdateDialogCancelClickListener implements View.OnClickListener {
        private final SettingActivity activity;
        private final AppDialog dialog;

        UpdateDialogCancelClickListener(SettingActivity activity, AppDialog dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    }

    static class UpdateDialogConfirmClickListener extends UpdateConfirm {
        UpdateDialogConfirmClickListener(SettingActivity activity, UpdateDataInfo info, AppDialog dialog) {
            super(activity, info, dialog);
        }
    }

    static class UpdateDialogCancelListener extends UpdateCancel {
        UpdateDialogCancelListener(SettingActivity activity, UpdateDataInfo info) {
            super(activity, info);
        }
    }
}
