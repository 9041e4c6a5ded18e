/*
 * Gathers static helpers used by many screens: click debouncing, sizes and window flags, the soft
 * keyboard, version and manifest data, file, cache and image work, and session actions. Besides
 * the last click time, the class keeps a list of weak references to open screens. Screens add
 * themselves with addActivity. The lifecycle callbacks registered by init drop each screen when it
 * is destroyed. finishActivities and onUserLogin finish the others. logout, exitApp and
 * refreshUserInfo announce session changes as broadcasts limited to this package with the ACTION_
 * constants.
 */
package com.miriren.visitor.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.miriren.visitor.api.UserService;
import com.miriren.visitor.data.session.UserSession;
import com.miriren.visitor.db.entity.JsonResult;
import com.miriren.visitor.db.entity.UserInfo;
import com.miriren.visitor.ui.activity.DetailWebViewActivity;
import com.miriren.visitor.ui.activity.LoginActivity;
import com.miriren.visitor.utils.json.JsonUtils;
import com.miriren.visitor.utils.toast.ToastUtils;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception.ApiException;
import com.wzgiceman.rxretrofitlibrary.retrofit_rx.listener.HttpOnNextListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 应用工具类: 时间、点击防抖、尺寸、键盘、版本、文件与缓存、登录状态和界面栈
 */
public class AppUtils {

    /**
     * These are sent with setPackage, so only receivers inside this app get them.
     */
    public static final String ACTION_LOGOUT = "com.miriren.visitor.action.LOGOUT";
    public static final String ACTION_KICK_OFFLINE = "com.miriren.visitor.action.KICK_OFFLINE";
    public static final String ACTION_TOKEN_EXPIRED = "com.miriren.visitor.action.TOKEN_EXPIRED";
    public static final String ACTION_EXIT_APP = "com.miriren.visitor.action.EXIT_APP";
    public static final String ACTION_FORCE_UPDATE = "com.miriren.visitor.action.FORCE_UPDATE";
    public static final String ACTION_REFRESH = "com.miriren.visitor.action.REFRESH";

    /** Two clicks closer than this many milliseconds count as one. */
    private static final long CLICK_INTERVAL = 500;
    /**
     * This is shared by every caller of isFastClick, so a fast tap on one button also blocks a tap
     * on another. 0 means no click has passed yet.
     */
    private static long lastClickTime;

    /** The open screens, oldest first. */
    private static final List<WeakReference<Activity>> activities = new ArrayList<>();

    /**
     * The singleton only holds the lifecycle registration. All other helpers are static.
     */
    private static final AppUtils instance = new AppUtils();
    private Application application;
    /**
     * The same callback object is registered and later unregistered, so it must not be replaced.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new StackCallbacks();

    private AppUtils() {
    }

    public static AppUtils getInstance() {
        return instance;
    }

    /**
     * Starts watching the screens, so that destroyed ones leave the stack.
     */
    public void init(Context context) {
        // A second call does nothing until stop has run, so the callbacks are never registered
        // twice.
        if (application != null) return;
        // Any context works, because the application context is taken from it.
        application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Stops watching the screens and forgets the last click.
     */
    public void stop() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            application = null;
        }
        // After stop, the next click always passes.
        lastClickTime = 0;
    }

    public static void initContext(Context context) {
        getInstance().init(context);
    }

    /**
     * Only onActivityDestroyed has any effect. Screens are not added on creation, so a screen
     * joins the stack only through addActivity.
     */
    private static class StackCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activities) {
                // The loop runs backwards so that remove(i) does not skip the next entry. It also
                // drops references whose screen has already been collected.
                for (int i = activities.size() - 1; i >= 0; i--) {
                    Activity a = activities.get(i).get();
                    if (a == null || a == activity) activities.remove(i);
                }
            }
        }
    }

    public static void addActivity(Activity activity) {
        synchronized (activities) {
            // The list holds weak references, so keeping a screen here does not stop it from being
            // garbage collected.
            activities.add(new WeakReference<>(activity));
        }
    }

    /**
     * Finishes every open screen, the given one too.
     */
    public static void finishActivities(Activity activity) {
        // Passing null keeps no screen. The given screen is then finished directly, which covers
        // it even if it was never added.
        finishOthers(null);
        activity.finish();
    }

    private static void finishOthers(Activity keep) {
        // Screens are collected under the lock and finished after it is released, so no finish
        // call runs while the list is locked.
        List<Activity> open = new ArrayList<>();
        synchronized (activities) {
            for (WeakReference<Activity> ref : activities) {
                Activity a = ref.get();
                // Screens that are already finishing are skipped, so finish is not called on them
                // again.
                if (a != null && a != keep && !a.isFinishing()) open.add(a);
            }
        }
        for (Activity a : open) {
            a.finish();
        }
    }

    /**
     * Returns the wall-clock time, which can jump if the device clock is changed.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * True when this click comes less than CLICK_INTERVAL after the last one that passed.
     */
    public static boolean isFastClick() {
        long time = getCurrentTime();
        // The gap is measured from the last click that passed, because blocked clicks do not
        // update it. With taps at 0, 300 and 600 ms, the first and third pass. A negative gap,
        // after the clock is set back, lets the click pass and resets the start time.
        if (lastClickTime != 0 && time - lastClickTime >= 0 && time - lastClickTime < CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel. At density 2.0, 1.3 dp gives 2.6 + 0.5 = 3.1,
        // which becomes 3 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // The system dimension is looked up by name. 0 is returned when the platform has none.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // When nothing has focus, the decor view's window token is used instead, so the keyboard
        // can still be hidden.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText editText) {
        // Focus is requested first, because showSoftInput acts on the view that has focus.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Scrolls the content back to its top once the keyboard is gone.
     */
    public static void scrollToView(Activity activity, View view) {
        // A ScrollView glides back to the top, and any other view jumps there at once.
        if (view instanceof ScrollView) {
            ((ScrollView) view).smoothScrollTo(0, 0);
        } else {
            view.scrollTo(0, 0);
        }
    }

    /** 手机号: 11 digits starting with 13-19. */
    public static boolean isPhoneNumber(String phone) {
        // matches checks the whole string, so "13812345678" passes but the same number with a
        // space or a +86 prefix does not. null is false.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /**
     * Milliseconds of a "yyyy-MM-dd" date (anything after the date is ignored).
     */
    public static long parseDate(String date) throws ParseException {
        // This is midnight of that day in the device's time zone. The default format is lenient,
        // so an out-of-range month or day rolls into the next one instead of failing. Text that
        // does not start with a date throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date).getTime();
    }

    /** The start of today: earlier days cannot be picked. */
    public static long getMinDate() {
        // Uses the device's time zone, so the start of today follows local time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Missing package information or a missing version name gives "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // The app asks about its own package, so this normally finds it. The null return
            // covers the case where it does not.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A meta-data value of the manifest's application element, as text; null when missing.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            // toString turns non-string meta-data into text, so an integer value 5 comes back as
            // "5".
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void setFullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** The content is drawn under a transparent status bar. */
    public static void initStatusBar(Activity activity) {
        // From Lollipop on, the layout extends under the status bar and the bar is painted
        // transparent. On KitKat the bar is made translucent instead. On older versions nothing
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static void hideNavigationBar(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // The new flag is added to the current ones, so flags set earlier are kept.
        int flags = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // With the sticky immersive flag, a swipe shows the bar only for a moment and it hides
            // again.
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(flags);
    }

    public static void overridePageTransition(Activity activity) {
        // This must be called right after startActivity or finish to affect that transition.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Makes the list as high as its first maxItems rows, so at most that many show at once.
     */
    public static void setListViewHeight(ListView listView, int maxItems) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // Each counted row is built with no recycled view and measured with no size limit. For 3
        // rows of 100 px, maxItems 5 and 2 px dividers, the height is 300 + 2 × 2 = 304 px. An
        // empty adapter gives height 0.
        int count = Math.min(adapter.getCount(), maxItems);
        int height = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        // The list must already have layout params, so it must already be added to a parent.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(count - 1, 0);
        listView.setLayoutParams(params);
    }

    public static void openWebPage(Context context, String title, String url) {
        // Uses the same "title" and "openurl" extras as the news list's item click.
        Intent intent = new Intent(context, DetailWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("openurl", url);
        context.startActivity(intent);
    }

    /**
     * Ends the session: the token is cleared, every screen hears ACTION_LOGOUT and the login
     * screen opens in a new task.
     */
    public static void logout(Activity activity) {
        // The session is cleared before the broadcast, so receivers already see the logged-out
        // state.
        UserSession.getInstance().logout();
        activity.sendBroadcast(new Intent(ACTION_LOGOUT).setPackage(activity.getPackageName()));
        Intent intent = new Intent(activity, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes the task's current screens, so the login
        // screen becomes the only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * A failed answer: its desc is shown, and a "tokenFail" or "userFail" sign ends the session.
     */
    public static void handleFailure(Activity activity, JsonResult<?> result) {
        // result.verify must not be null here, because its desc is shown before the sign is
        // checked.
        ToastUtils.show(result.verify.desc);
        if ("tokenFail".equals(result.verify.sign) || "userFail".equals(result.verify.sign)) {
            logout(activity);
        }
    }

    public static void exitApp(Activity activity) {
        // Other screens close when they receive the broadcast. The calling screen finishes itself.
        activity.sendBroadcast(new Intent(ACTION_EXIT_APP).setPackage(activity.getPackageName()));
        activity.finish();
    }

    /**
     * After a login: the screens left under the given one (login, register, find password) close.
     */
    public static void onUserLogin(Activity activity) {
        // Every screen in the stack except the given one is finished.
        finishOthers(activity);
    }

    public static void notifyUserInfoChanged(Activity activity) {
        refreshUserInfo(activity);
    }

    /**
     * Reloads the current user from the server and keeps the answer with the local token, gesture
     * flag, login time and approval right; then every screen hears ACTION_REFRESH.
     */
    public static void refreshUserInfo(Activity activity) {
        // Only the application context is kept, so the request callback does not hold on to the
        // screen.
        final Context context = activity.getApplicationContext();
        new UserService(new HttpOnNextListener() {
            @Override
            public void onResponse(String result, String method) {
                JsonResult<UserInfo> res = JsonUtils.parseResult(result, UserInfo.class);
                UserInfo current = UserSession.getInstance().getUserInfo();
                // The answer is ignored when the user has logged out or switched to another user
                // while the request was running.
                if (!"success".equals(res.verify.sign) || res.data == null || current == null
                        || res.data.getId() != current.getId()) {
                    return;
                }
                // The server's token is kept when it sends one. The other three values always come
                // from the local copy.
                if (res.data.getToken() == null) res.data.setToken(current.getToken());
                res.data.setIsGestureOpened(current.getIsGestureOpened());
                res.data.setLastLoginTime(current.getLastLoginTime());
                res.data.setHasApplyPermission(current.getHasApplyPermission());
                UserSession.getInstance().saveUserInfo(res.data);
                context.sendBroadcast(new Intent(ACTION_REFRESH).setPackage(context.getPackageName()));
            }

            @Override
            public void onError(ApiException e) {
            }
        }, null).getUserInfo();
    }

    /** 格式化文件大小, e.g. "0B", "512.00B", "1.50KB", "2.25MB". */
    public static String formatSize(long size) {
        // Zero and negative sizes both give "0B".
        if (size <= 0) return "0B";
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) return df.format(size) + "B";
        // Each unit is tried in turn. For example, 1536 is 1.5 × 1024, which gives "1.50KB". The
        // bounds fit in an int: 1024³ is 1073741824.
        if (size < 1024 * 1024) return df.format(size / 1024.0) + "KB";
        if (size < 1024 * 1024 * 1024) return df.format(size / (1024.0 * 1024)) + "MB";
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /** Bytes of all files under the folder; 0 for a missing one. */
    public static long getFolderSize(File folder) {
        if (folder == null || !folder.exists()) return 0;
        if (folder.isFile()) return folder.length();
        long size = 0;
        // A folder that cannot be listed counts as 0 bytes.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) size += getFolderSize(f);
        }
        return size;
    }

    public static long getFileSize(String path) {
        File file = new File(path);
        // A missing path, or a path that is a folder, gives 0.
        return file.isFile() ? file.length() : 0;
    }

    public static File getCacheFolder(Context context) {
        return context.getCacheDir();
    }

    public static File getFilesFolder(Context context) {
        return context.getFilesDir();
    }

    public static void clearCacheFolder(Context context) {
        clearFolder(getCacheFolder(context));
    }

    public static void clearFilesFolder(Context context) {
        clearFolder(getFilesFolder(context));
    }

    /** Deletes everything inside the folder and keeps the folder. */
    public static void clearFolder(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Subfolders are emptied first, because a folder with files in it cannot be deleted.
            // Deletion failures are ignored.
            if (f.isDirectory()) clearFolder(f);
            f.delete();
        }
    }

    public static boolean fileExists(String path) {
        // A folder at the path counts as missing.
        return path != null && new File(path).isFile();
    }

    public static void deleteFile(String path) {
        if (path != null) new File(path).delete();
    }

    /**
     * A new, not yet written, JPEG path in the app's external cache (the internal cache when there
     * is no external storage).
     */
    public static File createImageFile(Context context) {
        // getExternalCacheDir returns null when shared storage is unavailable, which is why the
        // internal cache is used as the fallback.
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        dir = new File(dir, "images");
        dir.mkdirs();
        // The name comes from the current millisecond, so two calls within the same millisecond
        // return the same path.
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public static void openGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the camera. With fullSize the photo is written to path; otherwise the camera returns
     * only a thumbnail in the result.
     */
    public static void openCamera(Activity activity, String path, int requestCode, boolean fullSize) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (fullSize) {
            File file = new File(path);
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // These grants let the camera app write to, and read from, the content address.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void saveStreamToFile(InputStream in, String path) throws IOException {
        // Only the output stream is closed here. The caller still owns the input stream and must
        // close it.
        OutputStream out = new FileOutputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Writes src to dst as a JPEG of at most maxKb kilobytes (the quality is lowered step by step;
     * images wider or higher than 1600 px are scaled down first).
     */
    public static void compressImage(String src, String dst, int maxKb) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        options.inSampleSize = 1;
        // The sample size doubles until the longer side fits within 1600 px. A 4000×3000 image
        // tries 1 (4000), then 2 (2000), then 4 (1000), so it is decoded at about 1000×750. If the
        // bounds could not be read, the loop stops at once and decoding returns null.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1600) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) throw new IOException("cannot decode " + src);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        // The quality goes 90, 80, and so on down to 10, then stops even if the image is still too
        // large, so the output can exceed maxKb. A maxKb of 200 means a limit of 204800 bytes.
        while (bytes.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        // The bitmap is freed before writing, because the JPEG bytes are already held in memory.
        bitmap.recycle();
        OutputStream out = new FileOutputStream(dst);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
    }
}
