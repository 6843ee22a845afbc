/*
 * Drives the main screen under Robolectric against a shared alert server, checking the notice
 * list, the about panel and the settings panel. Each test reports notices from other devices at a
 * random far-away spot, then starts the activity with a simulated GPS fix there and asserts on
 * views, toasts and the map's markers and circles. Interaction goes through click and drag, which
 * feed real events to the activity. The run, await and start helpers let the app's background
 * threads progress while the main looper is advanced in 50 ms slices. The fields screen, act and
 * map are set by start and read by every later helper, so start must come first in each test.
 */
package asia.idoo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import asia.idoo.entity.NoticeEntity;
import asia.idoo.utils.PreferenceUtils;
import asia.idoo.warningme.R;
import asia.idoo.warningme.SlidingMainActivity;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.alertserver.AlertServer;

/** The notice list, the about panel and the settings panel, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuPanelsTest {
	/**
	 * Kept so a test can recreate the activity; act must then be replaced with the new instance.
	 */
	private ActivityController<SlidingMainActivity> screen;
	private SlidingMainActivity act;
	/**
	 * Taken from the map fragment in start; markers, circles, camera and UI settings are asserted
	 * on it.
	 */
	private GoogleMap map;

	/**
	 * Two notices reported before start give two markers and a list count of 3, one more than the
	 * notices, so the row lookups go through position rather than fixed indexes.
	 */
	@Test
	public void listShowsReloadsSelectsAndCloses() throws Exception {
		double lat = spot(), lng = spot();
		JSONObject police = report(1, lat + 0.001, lng);
		JSONObject jam = report(2, lat, lng + 0.002);
		start(lat, lng);
		await(() -> map.getMarkers().size() == 2);

		click(R.id.btnImgeNotice);
		ListView list = (ListView) act.findViewById(R.id.listView);
		await(() -> list.getCount() == 3);
		assertTrue(list.isShown());
		assertFalse(act.findViewById(R.id.content_frame).isShown());
		assertRow(list, police, "Công an(1 người cảnh báo)", R.color.notice_police);
		assertRow(list, jam, "Kẹt xe(1 người cảnh báo)", R.color.notice_jam);

		// a short pull does nothing; a long one reloads from the server and shows loading until done
		JSONObject accident = report(3, lat - 0.001, lng);
		// A 60 px pull in 6 steps of 10 px stays below the reload distance, so after 300 ms the
		// count is still 3 and no loading row is visible.
		drag(list, 0, 60, 6);
		run(300);
		assertFalse(texts(list).contains("Đang tải…"));
		assertEquals(3, list.getCount());
		// A 300 px pull (six 50 px steps) starts a reload, and the loading text is visible at
		// once, before any looper time passes.
		drag(list, 0, 300, 6);
		assertTrue(texts(list).contains("Đang tải…"));
		await(() -> list.getCount() == 4);
		assertRow(list, accident, "Tai nạn(1 người cảnh báo)", R.color.notice_accident);
		// The loading row must be gone after the reload's result has been shown for a while, not
		// only when the new row appears.
		run(2100);
		assertFalse(texts(list).contains("Đang tải…"));

		// a tap on a row selects that notice's marker on the map and closes the menu
		int p = position(list, jam.getString("id"));
		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted from the adapter position p.
		list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
		run(200);
		assertTrue(act.findViewById(R.id.content_frame).isShown());
		assertEquals(18f, map.getCameraZoom(), 0.01);
		assertEquals(jam.getDouble("lat"), map.getCameraTarget().latitude, 0.001);
		assertEquals(jam.getDouble("lng"), map.getCameraTarget().longitude, 0.001);
		// The info window must belong to the tapped notice, checked by its address among the
		// window's visible texts.
		assertTrue(texts(map.getInfoWindow()).contains(jam.getString("address")));

		// back button, then a left swipe (a vertical one does not count), return to the map
		click(R.id.btnImgeNotice);
		click(R.id.btn_noticeBack);
		assertTrue(act.findViewById(R.id.content_frame).isShown());
		click(R.id.btnImgeNotice);
		ListView again = (ListView) act.findViewById(R.id.listView);
		await(() -> again.getCount() == 4);
		// This drag is purely vertical (dx 0), so the menu must stay open.
		drag(again, 0, -250, 3);
		run(300);
		assertFalse(act.findViewById(R.id.content_frame).isShown());
		// A 250 px leftward drag closes the menu.
		drag(again, -250, 0, 3);
		run(300);
		assertTrue(act.findViewById(R.id.content_frame).isShown());
		// Three markers now: the notice reported after start reached the map through the pull
		// reload.
		assertEquals(3, map.getMarkers().size());
	}

	/**
	 * A refused reload must leave both the list (2 rows for one notice) and the single marker
	 * unchanged, and it must still clear the loading row.
	 */
	@Test
	public void aPullThatTheServerRefusesKeepsTheListAndTheMap() throws Exception {
		double lat = spot(), lng = spot();
		report(1, lat, lng);
		start(lat, lng);
		await(() -> map.getMarkers().size() == 1);
		click(R.id.btnImgeNotice);
		ListView list = (ListView) act.findViewById(R.id.listView);
		await(() -> list.getCount() == 2);
		// Replacing the stored auth key makes the server reject the reload request.
		PreferenceUtils.saveString("AUTH_KEY", "unknown-device");
		drag(list, 0, 300, 6);
		assertTrue(texts(list).contains("Đang tải…"));
		run(2100);
		assertFalse(texts(list).contains("Đang tải…"));
		assertEquals(2, list.getCount());
		assertEquals(1, map.getMarkers().size());
	}

	/**
	 * Recreating the activity rebuilds its views and menus, so the panels' buttons must be wired
	 * again on the new instance.
	 */
	@Test
	public void panelsWorkOnAMainScreenThatTheSystemRestores() throws Exception {
		start(spot(), spot());
		// act must point at the recreated activity, or click would look up views on the destroyed
		// one.
		act = screen.recreate().get();
		run(300);
		click(R.id.btnImgeNotice);
		assertFalse(act.findViewById(R.id.content_frame).isShown());
		click(R.id.btn_noticeBack);
		assertTrue(act.findViewById(R.id.content_frame).isShown());
		act.getSm().showSecondaryMenu();
		run(200);
		click(R.id.btnAboutBack);
		assertTrue(act.findViewById(R.id.content_frame).isShown());
	}

	/**
	 * The secondary menu holds the about panel with the app version text.
	 */
	@Test
	public void aboutShowsVersionAndCloses() throws Exception {
		start(spot(), spot());
		act.getSm().showSecondaryMenu();
		run(200);
		TextView version = (TextView) act.findViewById(R.id.tvt_version_app);
		assertTrue(version.isShown());
		assertEquals("1.0", version.getText().toString());
		click(R.id.btnAboutBack);
		assertTrue(act.findViewById(R.id.content_frame).isShown());

		act.getSm().showSecondaryMenu();
		run(200);
		View body = act.findViewById(R.id.linearBodyAboutUs);
		// A leftward drag on the open about panel leaves it open; only the rightward drag below
		// closes it.
		drag(body, -200, 0, 3);
		run(200);
		assertFalse(act.findViewById(R.id.content_frame).isShown());
		drag(body, 200, 0, 3);
		run(200);
		assertTrue(act.findViewById(R.id.content_frame).isShown());
	}

	/**
	 * Checks that the range chosen in settings is stored and then used for the next load's circle
	 * and notices.
	 */
	@Test
	public void settingsRangeIsSavedAndUsedByTheNextLoad() throws Exception {
		double lat = spot(), lng = spot();
		report(1, lat + 0.018, lng); // about 2 km north
		start(lat, lng);
		// At the default 1 km range the circle has radius 1000 m and the notice about 2 km away
		// yields no marker.
		await(() -> map.getCircles().size() == 1);
		assertEquals(1000, map.getCircles().get(0).getRadius(), 0.1);
		assertEquals(0, map.getMarkers().size());

		click(R.id.btnImageSetting);
		View body = act.findViewById(R.id.linearBodySetting);
		assertTrue(body.isShown());
		// Map scrolling is turned off while the settings panel is open and back on once it closes.
		assertFalse(map.getUiSettings().isScrollGesturesEnabled());
		SeekBar range = (SeekBar) act.findViewById(R.id.seekSettingRange);
		assertEquals(0, range.getProgress());
		// Progress 0 matches the default 1 km and progress 2 gives 3 km, both in the label and in
		// the IN_RANGE preference.
		range.setProgress(2);
		assertEquals("3 km", ((TextView) act.findViewById(R.id.txtSettingRange)).getText().toString());
		assertEquals(3, PreferenceUtils.getInt("IN_RANGE", 1));
		// The second tap on the settings button closes the panel; 600 ms covers the close.
		click(R.id.btnImageSetting);
		run(600);
		assertFalse(body.isShown());
		assertTrue(map.getUiSettings().isScrollGesturesEnabled());

		click(R.id.btnMyRefresh);
		await(() -> map.getMarkers().size() == 1);
		// The newest circle is the last one added, and its 3000 m radius now takes in the 2 km
		// notice.
		assertEquals(3000, map.getCircles().get(map.getCircles().size() - 1).getRadius(), 0.1);
	}

	/**
	 * Billing in this environment refuses the purchase and the Facebook login fails, and each
	 * failure must show its toast.
	 */
	@Test
	public void removeAdsIsRefusedAndLoginFails() throws Exception {
		start(spot(), spot());
		// The billing service is bound asynchronously; the remove-ads button is only tested once
		// it is there.
		await(() -> act.getmIABService() != null);
		click(R.id.btnImageSetting);
		assertTrue(act.findViewById(R.id.linearBodySetting).isShown());
		assertFalse(act.findViewById(R.id.linearLayoutNoticeShareFb).isShown());

		click(R.id.btnSettingRemoveAds);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(200);
		assertEquals("Không thể mua gói bỏ quảng cáo lúc này", ShadowToast.getTextOfLatestToast());

		click(R.id.btnSettingLogin);
		assertEquals("Đăng nhập Facebook không thành công", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(act.findViewById(R.id.linearBodySetting)).contains("Đăng nhập Facebook"));
		// The share section is hidden when settings open and visible after the failed login
		// attempt.
		assertTrue(act.findViewById(R.id.linearLayoutNoticeShareFb).isShown());

		click(R.id.btnSettingClose);
		run(600);
		assertFalse(act.findViewById(R.id.linearBodySetting).isShown());
		assertTrue(map.getUiSettings().isScrollGesturesEnabled());
	}

	/** A place of its own (far from other tests' notices on the shared alert server). */
	private static double spot() {
		// Math.random() is in [0, 1), so the result lies in (-80, -50]; used for both latitude and
		// longitude, so two tests rarely pick nearby places.
		return -50 - 30 * Math.random();
	}

	/** Another device reports category cate at lat,lng on the alert-server stand-in; gives the notice. */
	private static JSONObject report(int cate, double lat, double lng) throws Exception {
		// A fresh device ID per report makes each report come from a different device, as the
		// server's per-notice report count expects.
		AlertServer.ensureStarted();
		String key = get("api/device?deviceID=" + UUID.randomUUID()).getString("deviceAuthKey");
		// The lat and lng go into the query unescaped; doubles only contain digits, a minus sign,
		// a period and possibly an exponent.
		return get("api/node?deviceAuthKey=" + key + "&cateID=" + cate + "&lat=" + lat + "&lng=" + lng)
				.getJSONObject("notice");
	}

	/**
	 * Reads the whole reply as UTF-8 and parses it as one JSON object; the stream is closed by
	 * try-with-resources even when parsing fails.
	 */
	private static JSONObject get(String path) throws Exception {
		try (InputStream in = new URL("https://api.alerts.example/" + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The main screen with GPS on at lat,lng and the store's billing service. */
	private void start(double lat, double lng) throws Exception {
		// The billing bind intent is answered by BillingServiceStandIn, so the activity's billing
		// connection succeeds.
		AlertServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn());
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// The fix is simulated before the activity is built, so the screen finds a last known
		// location at once.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// setup() runs the activity through create, start and resume.
		screen = Robolectric.buildActivity(SlidingMainActivity.class).setup();
		act = screen.get();
		map = ((SupportMapFragment) act.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// 300 ms lets the first location-based load begin.
		run(300);
	}

	/**
	 * Builds a fresh row view from the adapter, so it works whether or not the row is on screen.
	 */
	private void assertRow(ListView list, JSONObject notice, String title, int color) throws Exception {
		int p = position(list, notice.getString("id"));
		View row = list.getAdapter().getView(p, null, list);
		List<String> texts = texts(row);
		assertTrue(texts.toString(), texts.contains(title));
		assertTrue(texts.contains(notice.getString("address")));
		// Characters 11 to 15 of the notice's time string must appear as a text of their own.
		assertTrue(texts.contains(notice.getString("time").substring(11, 16)));
		int shown = ((ColorDrawable) row.findViewById(R.id.notice_type).getBackground()).getColor();
		// The type strip's background must be a ColorDrawable in exactly the category's color.
		assertEquals(act.getResources().getColor(color), shown);
		assertNotNull(((android.widget.ImageView) row.findViewById(R.id.notice_icon)).getDrawable());
	}

	/**
	 * Rows with a null item are skipped; if no row carries the notice's ID the test fails with
	 * that ID in the message.
	 */
	private static int position(ListView list, String noticeId) {
		for (int p = 0; p < list.getCount(); p++) {
			Object item = list.getItemAtPosition(p);
			if (item != null && ((NoticeEntity) item).getNoticeId().equals(noticeId)) {
				return p;
			}
		}
		throw new AssertionError("no row for notice " + noticeId);
	}

	private void click(int id) throws Exception {
		// performClick returns false when the view has no click listener, so an unwired button
		// fails here.
		assertTrue(act.findViewById(id).performClick());
		run(200);
	}

	/** A finger put down on the view, moved by dx,dy in steps of 16 ms, then lifted, through the window. */
	private void drag(View view, int dx, int dy, int steps) throws Exception {
		// The gesture is centred on the view horizontally and starts 20 px below its top; for dx
		// -250 it runs from centre + 125 to centre - 125.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f - dx / 2f, y = at[1] + 20;
		long down = SystemClock.uptimeMillis();
		View root = act.getWindow().getDecorView();
		// Events go to the window's root, so parents such as the sliding menu can intercept them
		// as with a real finger.
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= steps; i++) {
			// The offsets use integer division: dy 300 in 6 steps gives 50, 100, …, 300, and dx
			// -250 in 3 steps gives -83, -166, -250.
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * i, MotionEvent.ACTION_MOVE,
					x + dx * i / steps, y + dy * i / steps, 0));
		}
		// The up event repeats the last move's time, so no extra delay changes the fling speed.
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * steps, MotionEvent.ACTION_UP,
				x + dx, y + dy, 0));
	}

	/**
	 * Collects the texts of visible views depth-first; an invisible or gone group hides all its
	 * children even if they are visible.
	 */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				out.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					out.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return out;
	}

	/**
	 * Gives up after 200 rounds of 50 ms, about 10 s, then fails on the last check.
	 */
	private void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			run(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Lets the app's threads work while the main looper runs what they post. */
	private static void run(long millis) throws Exception {
		// Each slice sleeps for real time, so background threads can run, then advances the main
		// looper's clock by the same 50 ms; millis is rounded up to a multiple of 50, e.g. 120
		// gives three slices, and 0 gives none.
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
