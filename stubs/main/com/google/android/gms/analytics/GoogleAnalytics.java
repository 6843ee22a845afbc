// Stand-in for Google Analytics: one instance per process that makes trackers; hits stay in memory.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** Ends the activity's session; the stand-in has nothing to flush. */
    public void reportActivityStop(Activity activity) {
    }
}
