package com.miriren.visitor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app from the shell (README "Start"; not part of the test run): the server stand-in, then the
 * manifest's launcher activity with the launcher intent, moved on to the login screen; prints each screen.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in at " + server.getBaseUrl());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        print(screen);
        Intent next = null;
        for (int i = 0; i < 20 && next == null; i++) {
            advance(500); // the splash delays
            next = shadowOf(app()).getNextStartedActivity();
        }
        assertNotNull("the launcher screen opened nothing", next);
        screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        for (int i = 0; i < 150 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20); // the screen's first requests (the update check) answer
            idle();
        }
        print(screen);
    }

    /** The screen's class and the texts of its shown TextViews (buttons included), then an open dialog's. */
    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        texts(activity.getWindow().getDecorView(), "   ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   -- dialog");
            texts(dialog.getWindow().getDecorView(), "      ");
        }
    }

    private static void texts(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) System.out.println(indent + view.getClass().getSimpleName() + ": " + text.toString().replace("\n", "\n" + indent + "  "));
            else if (hint != null) System.out.println(indent + view.getClass().getSimpleName() + " (hint): " + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
