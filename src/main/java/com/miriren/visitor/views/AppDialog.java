package com.miriren.visitor.views;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * The app's dialog: a Dialog with the given theme that can refuse the back key and can resize for
 * the soft keyboard.
 */
public class AppDialog extends Dialog {

    public AppDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** Whether the back key cancels the dialog (it does by default). */
    public void setCancelOnBack(boolean cancelOnBack) {
        setCancelable(cancelOnBack);
    }

    /** When true the window shrinks above the soft keyboard, so input fields stay visible. */
    public void setAdjustResize(boolean adjustResize) {
        getWindow().setSoftInputMode(adjustResize ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
    }
}
