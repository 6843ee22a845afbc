/*
 * Tests the background alert service NotifyExpireDeal, which keeps a web socket to the alert
 * server and turns pushed notices into a stored row, a notification with vibration and an overlay
 * head started as NotificationHeadService. Reports from fresh "other" devices are posted over HTTP
 * while simulated GPS fixes move this device. startAlerts builds the service and waits for its
 * socket, awaitStored polls the local notices database, and heads drains the started-service
 * queue. Each test gets its own device ID and destroys the service in tearDown.
 */
package asia.idoo.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import asia.idoo.api.HttpRequestListener;
import asia.idoo.connection.DataBaseHelper;
import asia.idoo.constants.AppSettings;
import asia.idoo.dao.DaoNotices;
import asia.idoo.entity.NoticeEntity;
import asia.idoo.utils.PreferenceUtils;
import asia.idoo.utils.ServerUtils;
import asia.idoo.warningme.R;
import asia.idoo.warningme.SlidingMainActivity;
import asia.idoo.warningme.SplashScreenActivity;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.maps.model.LatLng;
import com.koushikdutta.async.http.WebSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import stubs.alertserver.AlertServer;

/** A report by another device near this one, pushed over the alert server's socket. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAlertsTest {
	/**
	 * The place every test's device is at until fix moves it.
	 */
	private static final double LAT = 10.7769, LNG = 106.7009;
	private static final String TEXT = "Bạn có 1 cảnh báo mới!";
	private Application app;
	private ServiceController<NotifyExpireDeal> alerts;
	/**
	 * Head-service intents in the order started; kept across heads() calls because draining the
	 * queue removes them.
	 */
	private final List<Intent> heads = new ArrayList<Intent>();
	/**
	 * Counts fixes so each one gets a later time, which makes successive fixes at the same instant
	 * distinct.
	 */
	private long fixes;

	@Before
	public void setUp() {
		AlertServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		// a device of its own: no other test's socket shares its key
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix(LAT, LNG);
	}

	@After
	public void tearDown() {
		// Destroying the service closes its socket and location updates, so they don't outlive the
		// test.
		if (alerts != null) alerts.destroy();
	}

	/**
	 * Runs the whole start path, from splash to main screen to service, then checks that a
	 * duplicate push raises nothing while a changed time raises again.
	 */
	@Test
	public void reportNearbyRaisesOverlayNotificationAndStoredNotice_sameNoticeAgainNothing() throws Exception {
		// The user opens the app: splash registers, the main screen loads the map and starts the service
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn());
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		final Intent[] main = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				main[0] = shadowOf(app).getNextStartedActivity();
				return main[0] != null;
			}
		});
		assertEquals(SlidingMainActivity.class.getName(), main[0].getComponent().getClassName());
		Robolectric.buildActivity(SlidingMainActivity.class, main[0]).setup();
		settle();
		Intent service;
		// Skips services started before the alert service, such as the billing bind, until the
		// NotifyExpireDeal intent turns up.
		do {
			service = shadowOf(app).getNextStartedService();
		} while (service.getComponent() == null
				|| !NotifyExpireDeal.class.getName().equals(service.getComponent().getClassName()));
		startAlerts(service);

		// two devices report police 110 m away within one second: one notice, the second push unchanged
		while (System.currentTimeMillis() % 1000 > 200) Thread.sleep(10);
		JSONObject first = report(1, LAT + 0.001, LNG), again = report(1, LAT + 0.0011, LNG);
		assertEquals(first.getString("id"), again.getString("id"));
		assertEquals(first.getString("time"), again.getString("time"));
		JSONObject later = report(3, LAT, LNG + 0.001);
		// Waiting for the later notice gives time for the two police pushes before it to be
		// handled.
		awaitStored(later);

		// Two heads: the police notice and the accident; the second police push with the same time
		// raised none.
		assertEquals(2, heads().size());
		assertEquals(TEXT, heads().get(0).getStringExtra("text"));
		NoticeEntity police = new DaoNotices(app).getEntity(first.getString("id"));
		assertEquals("cong_an", police.getNoticeCateCode());
		assertEquals("Công an", police.getNoticeName());
		assertEquals(first.getString("time"), police.getNoticeTime());
		assertEquals(first.getInt("sum"), police.getNoticeSum());

		Notification note = notification();
		assertEquals("Warning Me", shadowOf(note).getContentTitle());
		assertEquals(TEXT, shadowOf(note).getContentText());
		// The sound must point to a raw resource of the app, and its first four bytes must read
		// RIFF.
		assertEquals("android.resource://asia.idoo.warningme/2131230722", note.sound.toString());
		assertEquals("raw", app.getResources().getResourceTypeName(2131230722));
		InputStream wav = app.getResources().openRawResource(2131230722);
		byte[] riff = new byte[4];
		wav.read(riff);
		wav.close();
		assertEquals("RIFF", new String(riff, "US-ASCII"));
		assertTrue(shadowOf(vibrator()).isVibrating());
		assertArrayEquals(new long[] { 0, 50, 50, 50, 50, 50, 125, 125, 50, 125, 50, 125, 125, 50, 50, 50, 50, 50, 250 },
				shadowOf(vibrator()).getPattern());

		// a report in a later second changes the notice's time: raised and stored again
		Thread.sleep(1000);
		JSONObject changed = report(1, LAT + 0.0009, LNG);
		awaitStored(changed);
		assertEquals(3, heads().size());
		// The stored row is updated in place under the same ID with the new count.
		assertEquals(changed.getInt("sum"), new DaoNotices(app).getEntity(first.getString("id")).getNoticeSum());
	}

	@Test
	public void headShowsTextMovesByTitle_dismissAndOpenApp() throws Exception {
		// With no intent, startAlerts first reports the device's place to the server itself.
		startAlerts(null);
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));

		JSONObject jam = report(2, LAT + 0.001, LNG);
		awaitStored(jam);
		NotificationHeadService service = Robolectric.buildService(NotificationHeadService.class, heads().get(0))
				.create().startCommand(0, 1).get();
		// The head is the last view added to the window manager.
		View head = windows.getViews().get(windows.getViews().size() - 1);
		assertEquals(TEXT, ((TextView) head.findViewById(R.id.notification_content)).getText().toString());
		View title = head.findViewById(R.id.notification_title);
		// A drag on the title from 100,100 to 130,160 moves the window by the finger's offset,
		// giving x 30 and y 60.
		title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		title.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 160, 0));
		assertEquals(30, ((WindowManager.LayoutParams) head.getLayoutParams()).x);
		assertEquals(60, ((WindowManager.LayoutParams) head.getLayoutParams()).y);

		// Dismiss cancels the notification, stops the vibration, removes the head and stops the
		// service without opening the app.
		head.findViewById(R.id.btn_notification_dismiss).performClick();
		assertNull(notification());
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertFalse(windows.getViews().contains(head));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(app).getNextStartedActivity());

		JSONObject accident = report(3, LAT - 0.003, LNG);
		awaitStored(accident);
		// A new head for the second stored notice, this time left through the open-app button.
		service = Robolectric.buildService(NotificationHeadService.class, heads().get(1)).create().startCommand(0, 1).get();
		head = windows.getViews().get(windows.getViews().size() - 1);
		head.findViewById(R.id.btn_notification_open_app).performClick();
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
		// The splash is started from a service, so the intent must carry FLAG_ACTIVITY_NEW_TASK.
		assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(notification());
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertFalse(windows.getViews().contains(head));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void secondStartKeepsOneSocket_stepsAddingUpOver250mSendTheNewPlace_destroyCloses() throws Exception {
		startAlerts(null);
		// The second start must reuse the socket; if it opened another, its client would join
		// during the sleep.
		alerts.startCommand(0, 2); // the main screen is opened again
		Thread.sleep(500); // a second socket, were one opened, would connect meanwhile
		// steps of 122 m: the third one is 367 m from where the device joined
		for (int i = 0; i <= 5; i++) fix(LAT + 0.0011 * i, LNG);
		assertEquals(367, NotifyExpireDeal.distance(new LatLng(LAT, LNG), new LatLng(LAT + 0.0033, LNG)), 1);
		Thread.sleep(500); // lets a client_update reach the server

		// 723 m from where the device joined, 1090 m from the place sent: out of its 1 km range
		JSONObject old = report(1, LAT - 0.0065, LNG);
		// 1312 m from where the device joined, 945 m from the place sent
		JSONObject ahead = report(3, LAT + 0.0118, LNG);
		awaitStored(ahead);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The old notice lies beyond the 1 km range of the place sent, so it must never be stored,
		// and only the notice ahead raises a head.
		assertNull(new DaoNotices(app).getEntity(old.getString("id")));
		assertEquals(1, heads().size());

		// The socket is read from the private mWebSocket field before destroy, so it can be
		// checked afterwards.
		WebSocket socket = ReflectionHelpers.getField(alerts.get(), "mWebSocket");
		alerts.destroy();
		// Cleared so tearDown doesn't destroy the service a second time.
		alerts = null;
		assertFalse(socket.isOpen());
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void ringtoneOffNotifiesWithoutSound() throws Exception {
		// Ringtone mode off must drop the notification's sound while keeping text and vibration.
		PreferenceUtils.saveBool(AppSettings.MODE_RINGTONE, false);
		startAlerts(null);
		JSONObject jam = report(2, LAT, LNG - 0.003);
		awaitStored(jam);
		assertEquals(TEXT, shadowOf(notification()).getContentText());
		assertNull(notification().sound);
		assertTrue(shadowOf(vibrator()).isVibrating());
	}

	/** Starts the service once the app is registered and the server knows where the device is. */
	private void startAlerts(Intent intent) throws Exception {
		// With no intent, the database is created as on first run and the server is told the
		// device's place through liveNotices; a null result keeps the wait going.
		if (intent == null) {
			new DataBaseHelper(app).createDataBase(); // as the splash does on the first run
			final boolean[] loaded = { false };
			ServerUtils.liveNotices(app, new HttpRequestListener<JSONObject>() {
				public void onPreExecute() {
				}

				public void onPostExecute(JSONObject result) {
					loaded[0] = result != null;
				}
			}, LAT, LNG);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return loaded[0];
				}
			});
		}
		alerts = Robolectric.buildService(NotifyExpireDeal.class, intent).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The socket field is set once the service has connected; reflection is used
				// because the field is private.
				return ReflectionHelpers.getField(alerts.get(), "mWebSocket") != null;
			}
		});
		Thread.sleep(300); // the client_update sent just before reaches the server
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Another device reports at the point; returns the notice in the server's reply. */
	private JSONObject report(int cate, double lat, double lng) throws Exception {
		// Each report comes from a newly registered device, so the server counts it as another
		// reporter.
		String key = post("api/device", "deviceID=other-" + UUID.randomUUID() + "&deviceType=android")
				.getString("deviceAuthKey");
		JSONObject reply = post("api/node", "deviceAuthKey=" + key + "&lat=" + lat + "&lng=" + lng + "&cateID=" + cate);
		// Code 0 in the reply marks an accepted report; anything else fails here rather than in a
		// later wait.
		assertEquals(0, reply.getInt("code"));
		return reply.getJSONObject("notice");
	}

	private JSONObject post(String path, String body) throws Exception {
		// setDoOutput makes HttpURLConnection send a POST with the body below; the form values are
		// written unescaped.
		HttpURLConnection conn = (HttpURLConnection) new URL(AppSettings.API_SERVER + path).openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getInputStream();
		String reply = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return new JSONObject(reply);
	}

	private void fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Adding the counter gives each fix a later time, even when two are made in the same
		// millisecond.
		location.setTime(System.currentTimeMillis() + (++fixes));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling the main looper hands the fix to the service's location listener.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the device has stored the notice as the server last sent it. */
	private void awaitStored(final JSONObject notice) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				NoticeEntity stored = new DaoNotices(app).getEntity(notice.getString("id"));
				// A stored row with an older time doesn't count, so the wait also covers updates
				// to an existing notice.
				return stored != null && stored.getNoticeTime().equals(notice.getString("time"));
			}
		});
	}

	/** The overlay starts the service pushed notices asked for, in order. */
	private List<Intent> heads() {
		Intent intent;
		// Drains the whole started-service queue; intents for other services are dropped and can't
		// be read afterwards.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null
					&& NotificationHeadService.class.getName().equals(intent.getComponent().getClassName())) heads.add(intent);
		}
		return heads;
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1235);
	}

	private Vibrator vibrator() {
		return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/** Runs the main looper while the app's background requests finish (AsyncTask runs them in order). */
	private void settle() throws Exception {
		// Each round idles the main looper, then queues a latch on AsyncTask's serial executor,
		// which runs it only after every task queued before it; three rounds cover tasks queued
		// from an earlier task's result.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			assertTrue(done.await(20, TimeUnit.SECONDS));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 15 s, idling the main looper before each check so posted
		// results are handled.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call()) return;
			} catch (RuntimeException busy) {
				// the service's thread may hold the database a moment
			}
			// Only a RuntimeException from the check is retried; an AssertionError or a checked
			// exception ends the wait at once.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
