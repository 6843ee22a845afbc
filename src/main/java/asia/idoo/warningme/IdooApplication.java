/*
 * Keeps the application context in a static field from onCreate onward, starts Instabug there, and
 * hands out one Analytics tracker per TrackerName.
 */
package asia.idoo.warningme;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.instabug.library.Instabug;

import java.util.HashMap;

public class IdooApplication extends Application {
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	private static Context mContext;

	public enum TrackerName {
		APP_TRACKER
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		Instabug.initialize(this);
	}

	/**
	 * Null until the application's onCreate has run.
	 */
	public static Context getContext() {
		return mContext;
	}

	/**
	 * Creates the tracker on the first request and reuses it after that; synchronized so two
	 * threads can't both create one for the same name.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
