// Stand-in for the Facebook SDK feed dialog (a page of the sign-in service): the stand-in session is never open, so showing it reports an error.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Session session;
	private final OnCompleteListener listener;

	WebDialog(Session session, OnCompleteListener listener) {
		this.session = session;
		this.listener = listener;
	}

	public void show() {
		if (!session.isOpened() && listener != null) {
			listener.onComplete(null, new FacebookException("Attempted to use a session that was not open"));
		}
	}

	public static class FeedDialogBuilder {
		private final Session session;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.session = session;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, listener);
		}
	}
}
