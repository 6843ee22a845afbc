// Stand-in for the Facebook SDK session states: only the one the stand-in session reports.
package com.facebook;

public enum SessionState {
	CLOSED_LOGIN_FAILED
}
