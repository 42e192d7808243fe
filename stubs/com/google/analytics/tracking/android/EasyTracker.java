// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android), which no registry
// serves: it only logs.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        Log.d("EasyTracker", "context " + context);
    }

    /**
     * Google Analytics v2 sends a screen-view hit here; this class sends nothing.
     */
    public void activityStart(Activity activity) {
        Log.d("EasyTracker", "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d("EasyTracker", "stop " + activity.getClass().getSimpleName());
    }
}
