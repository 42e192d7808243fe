// Stand-in for the Crittercism crash reporter: the served artifact has no init(Context, String,
// JSONObject). It sends nothing and only logs.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Crittercism {
    private Crittercism() {
    }

    public static void init(Context context, String appId, JSONObject config) {
        Log.d("Crittercism", "init " + appId + " " + config);
    }
}
