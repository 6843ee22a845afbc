package asia.idoo.warningme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import asia.idoo.constants.AppSettings;
import asia.idoo.fragment.AboutFragment;
import asia.idoo.fragment.ListNoticeFragment;
import asia.idoo.fragment.MapMainFragment;
import asia.idoo.services.NotifyExpireDeal;
import asia.idoo.utils.PreferenceUtils;

import com.android.vending.billing.BillingServiceStandIn;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.alertserver.AlertServer;

/** The splash registers and hands over; the main screen, its billing check and exit. */
@RunWith(RobolectricTestRunner.class)
public class SplashMainTest {
	private Application app;

	@Before
	public void setUp() {
		AlertServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/** Runs the main looper while the app's threads work, until the app starts an activity. */
	private Intent waitForStartedActivity(long millis) throws InterruptedException {
		// Wall-clock deadline, since the app's own threads run in real time; each round also
		// advances the main looper's clock by 50 ms so posted and delayed callbacks fire. Returns
		// the first activity started, or null once the deadline passes.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				return started;
			}
		}
		return null;
	}

	@Test
	public void firstStartRegistersDeviceAndOpensMainScreen() throws Exception {
		SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		TextView status = (TextView) splash.findViewById(R.id.txtStatus);
		// Read before idling so the check below can show that the status text changed while
		// loading.
		String before = status.getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(before.startsWith("Đang tải"));
		// After 500 ms of looper time the status has moved on from its initial loading text.
		assertNotEquals(before, status.getText().toString());

		// Allows up to 10 s for registration to finish and the splash to start the main screen; a
		// null result would fail at getComponent.
		Intent next = waitForStartedActivity(10000);
		assertEquals(SlidingMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(PreferenceUtils.getBool("CREATED_DB", false));
		assertTrue(PreferenceUtils.getBool("REG_DEVICE", false));
		assertFalse(PreferenceUtils.getString("AUTH_KEY", "").isEmpty());
		// Read with a default of true, so this passes only if false was actually stored: with no
		// purchase the ads stay on.
		assertFalse(PreferenceUtils.getBool(AppSettings.isCloseAd, true));
	}

	@Test
	public void offlineStartShowsReminderAndStays() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the splash shows the reminder dialog at once instead of loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		AlertDialog reminder = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Nhắc nhở", shadowOf(reminder).getTitle().toString());

		// The positive button opens the Wi-Fi settings screen, after which the splash starts
		// nothing of its own for 4 s.
		reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertNull(waitForStartedActivity(4000));

		// The same dialog's negative button finishes the splash.
		reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void mainScreenHoldsItsPartsAndExitsOnlyOnAccept() {
		SlidingMainActivity main = Robolectric.setupActivity(SlidingMainActivity.class);
		// Each of the three frames holds its own fragment; at start only the content frame is
		// shown and the menu frame stays hidden.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapMainFragment);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof ListNoticeFragment);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two) instanceof AboutFragment);
		assertTrue(main.findViewById(R.id.content_frame).isShown());
		assertFalse(main.findViewById(R.id.menu_frame).isShown());
		assertTrue(PreferenceUtils.getBool(AppSettings.APP_RUNNING, false));
		Intent service;
		boolean alertsStarted = false;
		// Drains every recorded service start, since others may come first; the flag is set when
		// any of them names NotifyExpireDeal.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			alertsStarted |= new ComponentName(app, NotifyExpireDeal.class).equals(service.getComponent());
		}
		assertTrue(alertsStarted);

		// The first back press answered with the negative button keeps the activity; a second back
		// press opens a new dialog, and its positive button finishes it.
		main.onBackPressed();
		AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Chấp nhận", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void adsStayUnlessTheRemoveAdsPurchaseIsAdded() {
		BillingServiceStandIn store = new BillingServiceStandIn();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		SlidingMainActivity main = Robolectric.setupActivity(SlidingMainActivity.class);
		// Delivers the service connection to the activity before its state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isIABConnected());
		assertFalse(main.isAdsRemoved());

		// Each isPaidAds call re-reads the purchases: an unrelated product leaves ads on, and only
		// the remove-ads product id turns them off.
		store.addPurchase("another_item");
		main.isPaidAds();
		assertFalse(main.isAdsRemoved());
		store.addPurchase("warningme_remove_ads");
		main.isPaidAds();
		assertTrue(main.isAdsRemoved());
	}
}
