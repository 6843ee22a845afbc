// Stand-in for the Facebook SDK session (a sign-in service): the session stays closed and opening it reports a failed login.
package com.facebook;

import android.app.Activity;

public class Session {
	private static final Session ACTIVE = new Session();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return ACTIVE;
	}

	public static void openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		callback.call(ACTIVE, SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Facebook login is not available"));
	}

	public boolean isOpened() {
		return false;
	}

	public void closeAndClearTokenInformation() {
		// never opened, so there is no token to clear
	}
}
