/*
 * Builds the settings panel once its view exists: each control is loaded from PreferenceUtils and
 * writes back on every change, while the login, remove-ads and close buttons reach the
 * MapMainFragment found in the hosting activity's content frame. Facebook login runs through the
 * active Session, and its statusCallback publishes a share left pending in AppSettings. closeAD
 * starts the billing purchase flow through the activity's billing service.
 */
package asia.idoo.fragment;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import asia.idoo.constants.AppSettings;
import asia.idoo.utils.PreferenceUtils;
import asia.idoo.warningme.R;
import asia.idoo.warningme.SlidingMainActivity;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

/**
 * Settings panel over the map: range (IN_RANGE, 1-5 km), ringtone (MODE_RINGTONE), Facebook
 * login/logout with the pending share, remove ads.
 */
public class SettingFragment extends Fragment {
	/**
	 * The hosting activity; every fragment lookup, toast, login and billing call goes through it.
	 */
	private SlidingMainActivity act;
	private Button btnLogin;

	public SettingFragment(SlidingMainActivity mainActivity) {
		act = mainActivity;
	}

	/** A fragment that the system restores comes back through this; MapMainFragment then replaces it. */
	public SettingFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The seek bar runs 0-4 for 1-5 km.
		final TextView txtRange = (TextView) getView().findViewById(
				R.id.txtSettingRange);
		SeekBar seekRange = (SeekBar) getView().findViewById(
				R.id.seekSettingRange);
		// An unset range defaults to 1 km; a saved 3 puts the bar at 2.
		int range = PreferenceUtils.getInt(AppSettings.IN_RANGE, 1);
		txtRange.setText(getString(R.string.setting_range_km, range));
		seekRange.setProgress(range - 1);
		// The listener is attached after setProgress, so setting the initial position does not
		// save it again.
		seekRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Saves on every step, during a drag too: progress 4 stores 5.
				PreferenceUtils.saveInt(AppSettings.IN_RANGE, progress + 1);
				txtRange.setText(getString(R.string.setting_range_km,
						progress + 1));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		CheckBox cbxRingtone = (CheckBox) getView().findViewById(
				R.id.cbxSettingRingtone);
		// The ringtone stays on until the user unchecks it; here too the listener is attached
		// after the initial state is set.
		cbxRingtone.setChecked(PreferenceUtils.getBool(
				AppSettings.MODE_RINGTONE, true));
		cbxRingtone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PreferenceUtils.saveBool(AppSettings.MODE_RINGTONE, isChecked);
			}
		});

		btnLogin = (Button) getView().findViewById(R.id.btnSettingLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickLogin();
			}
		});
		updateLoginButton();

		getView().findViewById(R.id.btnSettingRemoveAds).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getMapFragment().dialogConfirm().show();
					}
				});

		getView().findViewById(R.id.btnSettingClose).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Order: map gestures come back on, then the panel is hidden, then the
						// map's own views are shown again.
						MapMainFragment mFrag = getMapFragment();
						mFrag.enableGoogleMap(true);
						mFrag.hideSetting();
						mFrag.visibleView();
					}
				});
	}

	private MapMainFragment getMapFragment() {
		// The cast assumes the content frame holds MapMainFragment.
		return (MapMainFragment) act.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
	}

	private void updateLoginButton() {
		btnLogin.setText(Session.getActiveSession().isOpened() ? R.string.setting_logout
				: R.string.setting_login);
	}

	/**
	 * Logs out when a session is open, otherwise starts the login. The result comes to
	 * statusCallback.
	 */
	public void onClickLogin() {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			// The cached token is cleared as well, so the next openActiveSession cannot reuse it.
			session.closeAndClearTokenInformation();
			updateLoginButton();
			getMapFragment().updateNoticeFB();
		} else {
			// Passing true lets the SDK show its login UI; the outcome arrives later in
			// statusCallback, not here.
			Session.openActiveSession(act, true, statusCallback);
		}
	}

	/**
	 * After a login, the share MapMainFragment left pending (IS_POST, ADDRESS_NOTICE, NUM_NOTICE)
	 * is published. A failed login drops it.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (session.isOpened()) {
				if (AppSettings.IS_POST) {
					// Cleared before publishing, so another open-state callback cannot share the
					// same notice twice.
					AppSettings.IS_POST = false;
					publishFeedDialogFB(PreferenceUtils.getString(
							AppSettings.ADDRESS_NOTICE, ""),
							PreferenceUtils.getInt(AppSettings.NUM_NOTICE, 0));
				}
			} else if (exception != null) {
				// A session that closes without an exception keeps the pending share.
				AppSettings.IS_POST = false;
				Toast.makeText(act, R.string.setting_login_failed,
						Toast.LENGTH_LONG).show();
			}
			// Runs on every state change, whether or not the login worked.
			updateLoginButton();
			getMapFragment().updateNoticeFB();
		}
	};

	/**
	 * Shares a notice of category num (1 police, 2 accident, 3 jam, 0 other) at address.
	 */
	public void publishFeedDialogFB(String address, int num) {
		Bundle params = new Bundle();
		params.putString("name", getString(R.string.warning_me));
		// Picks entry num of share_notice and formats address into it; num 3 selects the fourth
		// string, and num must fall within the array.
		params.putString("description", String.format(getResources()
				.getStringArray(R.array.share_notice)[num], address));
		new WebDialog.FeedDialogBuilder(act, Session.getActiveSession(),
				params).setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				// Any result without a post_id, such as a dialog closed without posting, shows the
				// failure toast.
				boolean posted = error == null && values != null
						&& values.getString("post_id") != null;
				Toast.makeText(act, posted ? R.string.share_done
						: R.string.share_failed, Toast.LENGTH_SHORT).show();
			}
		}).build().show();
	}

	/**
	 * Asks billing for the remove-ads item and opens its purchase screen. When billing is not
	 * bound or refuses, a toast says it can't be bought.
	 */
	public void closeAD() {
		try {
			// Billing API version 3, product warningme_remove_ads of type inapp, with the device's
			// AUTH_KEY as payload; any exception here ends in the toast below.
			Bundle buyIntentBundle = act.getmIABService().getBuyIntent(3,
					act.getPackageName(), "warningme_remove_ads", "inapp",
					PreferenceUtils.getString(AppSettings.AUTH_KEY, ""));
			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable("BUY_INTENT");
			// RESPONSE_CODE 0 lets the purchase screen open; its result returns to the activity's
			// onActivityResult with request code 1001.
			if (buyIntentBundle.getInt("RESPONSE_CODE") == 0
					&& pendingIntent != null) {
				act.startIntentSenderForResult(pendingIntent.getIntentSender(),
						1001, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(act, R.string.setting_cannot_buy, Toast.LENGTH_LONG)
				.show();
	}
}
