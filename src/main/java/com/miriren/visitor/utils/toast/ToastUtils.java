package com.miriren.visitor.utils.toast;

import android.widget.Toast;

import com.miriren.visitor.MyApplication;

/**
 * Short toasts on the application context, so fragments and network callbacks can show them too.
 */
public class ToastUtils {

    public static void show(int resId) {
        show(MyApplication.getAppContext().getString(resId));
    }

    public static void show(String text) {
        Toast.makeText(MyApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }
}
