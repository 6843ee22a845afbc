// Stand-in for cwac-wakeful's WakefulIntentService: takes a partial wake lock, then starts the service.
package com.commonsware.cwac.wakeful;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class WakefulIntentService {
	// the service started here is not ours to change, so the lock lets go by itself
	private static final long LOCK_TIMEOUT = 60 * 1000;
	private static PowerManager.WakeLock lockStatic;

	public static void sendWakefulWork(Context ctxt, Intent i) {
		getLock(ctxt.getApplicationContext()).acquire(LOCK_TIMEOUT);
		ctxt.startService(i);
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"com.commonsware.cwac.wakeful.WakefulIntentService");
		}
		return lockStatic;
	}
}
