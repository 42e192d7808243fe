// Stand-in for Google Analytics v2 (com.google.analytics.tracking.android), which no registry
// serves: events are only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d("Tracker", trackingId + " event " + category + " / " + action + " / " + label + " / " + value);
    }
}
