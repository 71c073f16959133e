// Stand-in for MVPArms' ArmsUtils: start an activity, show a short text.
package com.jess.arms.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public final class ArmsUtils {
    private static Application app;
    private static Activity top;

    private ArmsUtils() {
    }

    /** Follows the activities of the application so that startActivity and snackbarText have one to work from. */
    public static void track(Activity activity) {
        if (activity == null) return;
        top = activity;
        if (app != null) return;
        app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { top = a; }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { top = a; }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { if (top == a) top = null; }
        });
    }

    /** Starts the intent from the top activity, or from the application as a new task. */
    public static void startActivity(Intent intent) {
        if (top != null) {
            top.startActivity(intent);
        } else {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Shows a short text. */
    public static void snackbarText(String text) {
        Context context = top != null ? top : app;
        // Shows a Toast, where MVPArms' snackbarText shows a Snackbar.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
