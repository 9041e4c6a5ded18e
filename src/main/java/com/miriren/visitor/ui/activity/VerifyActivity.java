/*
 * Collects an identity photo, a real name, an ID number and a region with address, and sends them
 * for identity verification. The photo path runs from showPhotoOptions through pickPhoto or
 * capturePhoto to onActivityResult, which copies or normalizes the file at picInfo's path,
 * compresses it and starts uploadIdPhoto after a 300 ms delay. PhotoUploadListener then stores the
 * server's file name in picInfo, and submitVerify needs that name before it calls
 * userService.verify. onResponse handles "user/verify" by updating the stored user and closing
 * through finishVerify. While an upload runs, uploadProgressBar stays visible, and that visibility
 * blocks both submit and photo taps in onClick.
 */
package com.miriren.visitor.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.api.UserService;
import com.miriren.visitor.api.VisitorService;
import com.miriren.visitor.core.AppInitializer;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.LoginInfo;
import com.miriren.visitor.db.entity.PicInfo;
import com.miriren.visitor.db.entity.ProvinceInfo;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.db.entity.VerifyInfo;
import com.miriren.visitor.utils.AES;
import com.miriren.visitor.utils.AppUtils;
import com.miriren.visitor.utils.ImageUtils;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.miriren.visitor.views.AppDialog;
import com.miriren.visitor.views.MaterialishProgressBar;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.upload.UploadProgressListener;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import rx.Subscription;

public class VerifyActivity extends BaseActivity {
    /**
     * Only the value "fromRegister" changes behaviour: finishVerify then opens MainActivity, and
     * onBackPressed routes through finishVerify.
     */
    String action;
    /**
     * When present, its user object is the one updated after a successful verify, and the same
     * object is passed to MainActivity, so both see the new fields.
     */
    LoginInfo loginInfo;

    SimpleDraweeView photoView;
    /**
     * Holds the local photo path and, after a successful upload, the server's file name. onDestroy
     * sets it to null, and PhotoUploadListener checks for that before touching it.
     */
    PicInfo picInfo = new PicInfo();
    /**
     * Visible only from the start of uploadIdPhoto until PhotoUploadListener answers, so onClick
     * reads it as an upload-in-progress flag.
     */
    MaterialishProgressBar uploadProgressBar;
    EditText nameInput;
    EditText idNumberInput;
    TextView regionText;
    EditText addressInput;

    /**
     * Kept so a repeated request can cancel the earlier one; onDestroy cancels only
     * uploadSubscription.
     */
    Subscription verifySubscription;
    Subscription uploadSubscription;
    Subscription userInfoSubscription;
    public UserService userService;

    /**
     * Both fields stay null when the activity is started without extras; the views are built
     * afterwards, so onCreate must set the layout first.
     */
    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        this.action = bundle != null ? bundle.getString("action", null) : null;
        this.loginInfo = bundle != null ? (LoginInfo) bundle.getSerializable("logininfo") : null;

        initViews();
    }

    private void initViews() {
        findViewById(R.id.closeButton).setOnClickListener(this);
        photoView = findViewById(R.id.photoView);
        uploadProgressBar = findViewById(R.id.progressBar4);
        // Shows a previously chosen photo only when both the uploaded name and the local path are
        // set.
        if (picInfo.getImageFileName() != null && picInfo.getPath() != null)
            AppInitializer.loadImage(photoView, "file://" + picInfo.getPath(), true);
        photoView.setOnClickListener(this);
        nameInput = findViewById(R.id.nameInput);
        idNumberInput = findViewById(R.id.idNumberInput);
        regionText = findViewById(R.id.regionText);
        addressInput = findViewById(R.id.addressInput);
        regionText.setOnClickListener(this);
        findViewById(R.id.btnSubmit).setOnClickListener(this);
        photoView.requestFocus();
        // Both text fields hide the soft keyboard as soon as they gain focus.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) AppUtils.hideKeyboard(VerifyActivity.this);
            }
        });
        idNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) AppUtils.hideKeyboard(VerifyActivity.this);
            }
        });
    }

    /**
     * Rebuilds pendingPermissions from scratch with only the permissions not yet granted, then
     * asks for them under the given code. The answer arrives in onRequestPermissionsResult;
     * capturePhoto uses code 54.
     */
    public void requestPermissions(int permsRequestCode) {
        pendingPermissions.clear();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        String[] permissions = new String[pendingPermissions.size()];
        // Because the array already has the right size, toArray fills and returns it. With only
        // CAMERA missing, the array has length 1.
        permissions = pendingPermissions.toArray(permissions); //to array

        ActivityCompat.requestPermissions(this,
                permissions,
                permsRequestCode);

        // If the system reports that a rationale should be shown for either permission, a toast is
        // posted through the name view's message queue instead of being shown inline.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            findViewById(R.id.nameView).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(R.string.error_permissions_request);
                }
            });
        }
    }

    /**
     * The camera writes to a file path, so both the camera and external-storage permissions must
     * be granted.
     */
    public boolean hasCameraPermissions() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Parallel lists indexed by picker position: cities.get(i) holds the cities of
     * provinces.get(i), and areas.get(i).get(j) holds the area names of that city.
     * RegionSelectListener reads them with the same three indexes.
     */
    List<ProvinceInfo> provinces = new ArrayList<>();
    List<ArrayList<ProvinceInfo.CityInfo>> cities = new ArrayList<>();
    List<ArrayList<ArrayList<String>>> areas = new ArrayList<>();
    com.bigkoo.pickerview.view.OptionsPickerView cityPicker;

    /**
     * The picker is built once, on first use, and reused afterwards. onClick fills the three lists
     * before the first call, because setPicker receives them at build time.
     */
    private void showCityPicker() {
        if (cityPicker == null) {
            com.bigkoo.pickerview.builder.OptionsPickerBuilder pickerBuilder = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(this, new RegionSelectListener(this));
            pickerBuilder.setTitleText(getString(R.string.title_select_region));
            pickerBuilder.setSubmitColor(Color.BLACK);
            pickerBuilder.setCancelColor(Color.BLACK);
            // Attaching the picker to the content view keeps it inside this activity's window.
            ViewGroup viewGroup = getWindow().getDecorView()
                    .findViewById(android.R.id.content);
            pickerBuilder.setDecorView(viewGroup);
            pickerBuilder.setContentTextSize(20);
            cityPicker = pickerBuilder.build();
            cityPicker.setPicker(provinces, cities, areas);//三级选择器
        }

        cityPicker.show();
    }

    /**
     * Only the registration flow opens MainActivity with loginInfo, and only a failed or skipped
     * verify there shows the "verify later" toast. Every path then finishes this activity.
     */
    public void finishVerify(boolean isVerifySuccess) {
        if ("fromRegister".equals(action)) {
            if (!isVerifySuccess)
                ToastUtils.show(R.string.prompt_verify_later);
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("logininfo", loginInfo);
            startActivity(intent);
        }
        finish();
    }

    /**
     * The old file is deleted and a new one created, and its path is stored before the gallery
     * opens, so the result for code 17 can copy the chosen image into that path.
     */
    public void pickPhoto() {
        AppUtils.deleteFile(picInfo.getPath());
        picInfo.setPath(AppUtils.createImageFile(this).getPath());
        AppUtils.openGallery(this, 17);
    }

    /**
     * Below Android M no runtime grant is needed. On newer versions, missing grants lead to a
     * request with code 54, and the result handler then opens the camera the same way.
     */
    public void capturePhoto() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AppUtils.deleteFile(picInfo.getPath());
            picInfo.setPath(AppUtils.createImageFile(this).getPath());
            AppUtils.openCamera(this, picInfo.getPath(), 16, true);
        } else if (hasCameraPermissions()) {
            AppUtils.deleteFile(picInfo.getPath());
            picInfo.setPath(AppUtils.createImageFile(this).getPath());
            AppUtils.openCamera(this, picInfo.getPath(), 16, true);
        } else requestPermissions(54);
    }

    /**
     * Cancels a pending user-info fetch before starting a new one, so only the latest result
     * arrives.
     */
    public void loadUserInfo() {
        showLayout();
        if (userInfoSubscription != null && !userInfoSubscription.isUnsubscribed())
            userInfoSubscription.unsubscribe();
        userInfoSubscription = this.userService.getUserInfo();
    }

    /**
     * Shows a bottom dialog that spans the display width. The capture button is set to GONE, so
     * only the gallery choice is shown.
     */
    public void showPhotoOptions() {
        final AppDialog dialog = new AppDialog(this, R.style.dlg_style);

        View view = getLayoutInflater().inflate(R.layout.dlg_choose_photo_option_layout, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialogAnim);
        final WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.width = getWindowManager().getDefaultDisplay().getWidth();
        dialog.setCanceledOnTouchOutside(true);
        dialog.onWindowAttributesChanged(lp);

        window.setAttributes(lp);

        Button btnSelect = view.findViewById(R.id.btnSelect);
        Button btnCapture = view.findViewById(R.id.btnCapture);
        btnCapture.setVisibility(View.GONE);
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                pickPhoto();
            }
        });
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                capturePhoto();
            }
        });
        dialog.show();
    }

    public void uploadIdPhoto() {
        // Sends the file as an image/jpeg multipart field named "file_name". The field is wrapped
        // in a ProgressRequestBody so PhotoUploadProgressListener receives byte counts, while the
        // server's answer goes to PhotoUploadListener.
        File file = new File(picInfo.getPath());
        // 创建 RequestBody，用于封装 构建RequestBody
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file_name", file.getName(),
                new com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.upload.ProgressRequestBody(requestFile, new PhotoUploadProgressListener(this)));
        AppInitializer.loadImage(photoView, "file://" + picInfo.getPath(), true);
        // The bar stays visible until PhotoUploadListener hides it in either callback.
        uploadProgressBar.setVisibility(View.VISIBLE);
        uploadSubscription = new VisitorService(new PhotoUploadListener(this), this).uploadFile("3", body);
    }

    /**
     * Checks run in a fixed order: uploaded file name, then name, then ID number. The first one
     * missing shows its own toast and stops. Region and address are not checked; they are joined
     * with one space, so region "AB" and address "12" give "AB 12".
     */
    public void submitVerify() {
        AppUtils.hideKeyboard(this);
        if (TextUtils.isEmpty(picInfo.getImageFileName())) {
            ToastUtils.show(R.string.prompt_id_required);
        } else if (TextUtils.isEmpty(nameInput.getText().toString())) {
            ToastUtils.show(R.string.prompt_real_name_required);
        } else if (TextUtils.isEmpty(idNumberInput.getText().toString())) {
            ToastUtils.show(R.string.error_invalid_idnumber);
        } else {
            if (this.userService == null) this.userService = new UserService(this, this);
            showLoading();
            // Cancels an unfinished verify request so that only one response reaches onResponse.
            if (this.verifySubscription != null && !this.verifySubscription.isUnsubscribed())
                this.verifySubscription.unsubscribe();
            this.verifySubscription = this.userService.verify(
                    nameInput.getText().toString(),
                    idNumberInput.getText().toString(),
                    picInfo.getImageFileName(),
                    "01", regionText.getText().toString() +
                            " " + addressInput.getText().toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 17) {// for gallary
            // A gallery return without data does nothing, and the old photo name is kept.
            if (data != null) {
                Uri dataUri = data.getData();
                try {
                    InputStream is = this.getContentResolver().openInputStream(dataUri);
                    try {
                        AppUtils.saveStreamToFile(is, picInfo.getPath());
                    } finally {
                        // The stream is closed even if saving fails; the exception still reaches
                        // the catch below, which deletes the partly written file.
                        is.close();
                    }

                    AppUtils.compressImage(picInfo.getPath(), picInfo.getPath(), 150);
                    findViewById(R.id.nameView).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploadIdPhoto();
                        }
                    }, 300);
                } catch (Exception e) {
                    AppUtils.deleteFile(picInfo.getPath());
                    ToastUtils.show(R.string.error_failure_to_load_picture);
                }
            }
        } else if (requestCode == 16) {
            try {
                // If no file exists at the path, a load-failure toast shows and nothing is
                // uploaded.
                if (AppUtils.fileExists(picInfo.getPath())) {
                    ImageUtils.normalizeImage(picInfo.getPath());
                    AppUtils.compressImage(picInfo.getPath(), picInfo.getPath(), 150);
                    findViewById(R.id.nameView).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploadIdPhoto();
                        }
                    }, 300);
                } else {
                    ToastUtils.show(R.string.error_failure_to_load_picture);
                }
            } catch (Exception e) {
                AppUtils.deleteFile(picInfo.getPath());
                ToastUtils.show(R.string.error_failure_to_load_picture);
            }

        }
    }

    @Override
    public void onBackPressed() {
        // In the registration flow, MainActivity is opened before the default back handling runs.
        if ("fromRegister".equals(action))
            finishVerify(false);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped before any branch runs.
        if (AppUtils.isFastClick()) return;
        if (v.getId() == R.id.closeButton) {
            finishVerify(false);
        } else if (v.getId() == R.id.regionText) {
            // The region JSON is parsed only on the first tap that finds the lists empty. If
            // readRawResource fails it returns an empty or partial string; Gson gives null for
            // empty input, and the toast then shows instead of the picker.
            if (provinces.size() == 0) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<ProvinceInfo>>() {
                }.getType();
                List<ProvinceInfo> list = gson.fromJson(readRawResource(this, R.raw.region), type);
                if (list == null || list.size() == 0) {
                    ToastUtils.show(R.string.error_type_region);
                    return;
                }
                fillCityData(list);
            }

            //弹出选择器
            showCityPicker();
        } else if (v.getId() == R.id.btnSubmit) {
            // Submitting during an upload would find no file name yet, so it is refused with a
            // toast.
            if (uploadProgressBar.getVisibility() == View.VISIBLE) {
                ToastUtils.show(R.string.error_upload_photo);
                return;
            }
            submitVerify();
        } else if (v.getId() == R.id.photoView) {
            // Choosing a new photo during an upload would replace the file being sent, so it is
            // refused too.
            if (uploadProgressBar.getVisibility() == View.VISIBLE) {
                ToastUtils.show(R.string.error_upload_photo);
                return;
            }
            showPhotoOptions();
        }
    }

    /**
     * Replaces provinces and appends to cities and areas, which are still empty here because
     * onClick calls this only while provinces is empty. For two provinces with 3 and 1 cities,
     * cities gets 2 entries, and areas gets 2 lists, holding 3 and 1 area lists.
     */
    private void fillCityData(List<ProvinceInfo> provinceInfoList) {
        this.provinces = provinceInfoList;
        for (int i = 0; i < provinceInfoList.size(); i++) {//遍历省份
            ArrayList<ProvinceInfo.CityInfo> cityList = provinceInfoList.get(i).getCityList();
            cities.add(cityList);//该省的城市列表
            ArrayList<ArrayList<String>> areaList = new ArrayList<>();//该省的所有地区列表

            for (int j = 0; j < cityList.size(); j++) {//遍历该省份的所有城市
                ArrayList<String> list = cityList.get(j).getAreaList();
                areaList.add(list);//该城市的所有地区列表
            }
            areas.add(areaList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_reliable_verification);
        // The user service exists before readIntentExtras builds the views, and the content layout
        // must be set before views are looked up.
        this.userService = new UserService(this, this);
        readIntentExtras();
    }

    public String readRawResource(Context context, int resourceId) {
        // Concatenates lines without line breaks, which JSON tolerates. On an IOException the
        // trace is printed and whatever was read so far is returned.
        StringBuilder body = new StringBuilder();
        try {
            BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(resourceId)));
            String nextLine;

            try {
                while ((nextLine = mBufferedReader.readLine()) != null) {
                    body.append(nextLine);
                }
            } finally {
                mBufferedReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onError(ApiException e) {
        // Clears the loading indicator that submitVerify shows, so the form can be used again
        // after a failure.
        hideLoading();
        ToastUtils.show(e.getDisplayMessage());
    }

    @Override
    protected void onDestroy() {
        // Cancels the upload and deletes the local photo. Setting picInfo to null makes a late
        // PhotoUploadListener callback return early.
        super.onDestroy();
        hideLoading();
        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed())
            uploadSubscription.unsubscribe();
        AppUtils.deleteFile(picInfo.getPath());
        this.picInfo = null;
    }

    /**
     * Refilled by each requestPermissions call; it holds only the permissions that were missing at
     * that moment.
     */
    public ArrayList<String> pendingPermissions = new ArrayList<>();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 54: {
                // Only the first denied permission produces a toast. An interrupted request gives
                // empty result arrays and counts as denied, so the camera stays closed.
                boolean denied = grantResults.length == 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        continue;
                    }
                    // stop at the first denied permission
                    denied = true;
                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        ToastUtils.show(R.string.error_permissions_denied_camera);
                    } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ToastUtils.show(R.string.error_permissions_denied_externalstorage);
                    }
                    break;
                }
                // When every permission is granted, this opens the camera the same way
                // capturePhoto does: a fresh file, the path stored, request code 16.
                if (!denied) {
                    AppUtils.deleteFile(picInfo.getPath());
                    picInfo.setPath(AppUtils.createImageFile(this).getPath());
                    AppUtils.openCamera(this, picInfo.getPath(), 16, true);
                }
                return;
            }
        }
    }

    @Override
    public void onResponse(String response, String action) {
        if ("user/verify".equals(action)) {
            JsonResult<VerifyInfo> result = JsonUtils.parseResult(response, VerifyInfo.class);
            if (result.verify.sign.equals("success")) {
                VerifyInfo verifyInfo = result.data;
                // Prefers loginInfo's user, so the object later handed to MainActivity already
                // carries the new fields.
                UserInfo userInfo = this.loginInfo != null ? this.loginInfo.getUser() : UserSession.getInstance().getUserInfo();
                userInfo.setIdType("01");
                userInfo.setIsAuth("T");
                userInfo.setValidityDate(verifyInfo.getValidityDate());
                userInfo.setRealName(nameInput.getText().toString());
                userInfo.setIdNO(AES.encrypt(idNumberInput.getText().toString(), AppConfig.getEncryptKey()));
                userInfo.setIdHandleImgUrl(picInfo.getImageFileName());
                UserSession.getInstance().saveUserInfo(userInfo);
                loadUserInfo();
                PushAgent mPushAgent = PushAgent.getInstance(this);
                final String deviceToken = mPushAgent.getRegistrationId();
                if (!TextUtils.isEmpty(deviceToken)) {
                    // The alias is the phone number read back from the session after saveUserInfo,
                    // and it is set only when a device token exists.
                    mPushAgent.setAlias(UserSession.getInstance().getUserInfo().getPhone(), "PHONE_ALIAS", new UTrack.ICallBack() {
                        @Override
                        public void onMessage(boolean isSuccess, String message) {
                        }
                    });
                }
                AppUtils.notifyUserInfoChanged(this);

                ToastUtils.show(result.verify.desc);
                // Passing true skips the "verify later" toast in the registration flow.
                finishVerify(true);

            } else {
                hideLoading();
                ToastUtils.show(result.verify.desc);
                if (result.verify.sign.equals("tokenFail") || result.verify.sign.equals("userFail"))
                    AppUtils.logout(this);
            }
        }
    }

    static class RegionSelectListener implements OnOptionsSelectListener {
        /**
         * The three names are concatenated with no separator, each looked up by the picker's
         * option positions in the parallel lists.
         */
        private final VerifyActivity activity;

        RegionSelectListener(VerifyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onOptionsSelect(int options1, int options2, int options3, View v) {
            activity.regionText.setText(activity.provinces.get(options1).getPickerViewText()
                    + activity.cities.get(options1).get(options2).getPickerViewText()
                    + activity.areas.get(options1).get(options2).get(options3));
        }
    }

    static class PhotoUploadProgressListener implements UploadProgressListener {
        private final VerifyActivity activity;

        PhotoUploadProgressListener(VerifyActivity activity) {
            this.activity = activity;
        }

        /**
         * The percentage is computed in long arithmetic before the cast; 512 of 2048 bytes gives
         * 25. A zero or negative length is skipped to avoid dividing by zero.
         */
        @Override
        public void onProgress(long currentBytes, long contentLength) {
            // Called on the main thread.
            if (contentLength > 0) {
                activity.uploadProgressBar.setProgress((int) (currentBytes * 100 / contentLength));
            }
        }
    }

    /**
     * The upload's answer gives the stored file name that the verify request sends; a failed
     * upload leaves no name, so the photo must be chosen again.
     */
    static class PhotoUploadListener implements HttpOnNextListener {
        private final VerifyActivity activity;

        PhotoUploadListener(VerifyActivity activity) {
            this.activity = activity;
        }

        /**
         * Hides the bar first, in both branches, so submit and photo taps work again. A file name
         * is stored only when the sign is "success" and the data has "fileName"; otherwise the
         * name is cleared and AppUtils.handleFailure handles the result.
         */
        @Override
        public void onResponse(String result, String method) {
            activity.uploadProgressBar.setVisibility(View.GONE);
            if (activity.picInfo == null) return;
            JsonResult<JsonObject> jsonResult = JsonUtils.parseResult(result, JsonObject.class);
            if ("success".equals(jsonResult.verify.sign) && jsonResult.data != null && jsonResult.data.has("fileName")) {
                activity.picInfo.setImageFileName(jsonResult.data.get("fileName").getAsString());
            } else {
                activity.picInfo.setImageFileName(null);
                AppUtils.handleFailure(activity, jsonResult);
            }
        }

        @Override
        public void onError(ApiException e) {
            activity.uploadProgressBar.setVisibility(View.GONE);
            if (activity.picInfo != null) activity.picInfo.setImageFileName(null);
            ToastUtils.show(e.getDisplayMessage());
        }
    }
}
