/*
 * Runs SlidingMainActivity under Robolectric against the AlertServer test server: reports from
 * other devices are posted over HTTP, the activity is started with a simulated fix, and the tests
 * wait on the map's markers, circles and camera while the app's own threads talk to the server.
 * run alternates real sleeps with main-looper time, and await repeats it until a condition holds.
 * All tests share one server, so each picks a random longitude and a fresh ANDROID_ID; the static
 * notice counters are zeroed so each test counts from nothing.
 */
package asia.idoo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import asia.idoo.constants.AppSettings;
import asia.idoo.dao.DaoNotices;
import asia.idoo.entity.NoticeEntity;
import asia.idoo.services.GPSTracker;
import asia.idoo.utils.PreferenceUtils;
import asia.idoo.warningme.R;
import asia.idoo.warningme.SlidingMainActivity;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.alertserver.AlertServer;

/** The map screen (load, buttons, long press, reports, info window) on the alert-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	private ActivityController<SlidingMainActivity> screen;
	private SlidingMainActivity act;
	private GoogleMap map;
	private LocationManager lm;
	private double lng; // each test on an empty stretch of the shared server

	@Before
	public void setUp() {
		AlertServer.ensureStarted();
		// Gives a longitude between -120 and 120 with four decimals: a random 0.25 gives -600000 /
		// 1e4 = -60.0.
		lng = Math.round(-1200000 + 2400000 * Math.random()) / 1e4; // four decimals, as a phone reports
		AppSettings.NUMBER_NOTICE = 0;
		AppSettings.NUMBER_NOTICE_MAIN = 0;
		Application app = RuntimeEnvironment.getApplication();
		// a device of its own, so no other test's reports cool this one down on the server
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
		lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// GPS counts as on, so the app does not ask to turn it on; the gps-off test switches it
		// off itself.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void loadShowsTheServerNoticesAroundTheFix() throws Exception {
		double lat = 16.05;
		// At about 111 km per degree of latitude, 0.00213° is some 240 m north; 0.003° of
		// longitude at this latitude is about 320 m.
		JSONObject police = report(1, lat + 0.00213, lng); // seven significant digits
		report(2, lat, lng + 0.003);
		report(3, lat + 0.03, lng); // 3 km away: out of the 1 km range
		start(lat, lng);
		await(() -> map.getMarkers().size() == 2);
		assertEquals(2, new DaoNotices(act).getAll().size());
		// 1000 m is the default 1 km range; the camera settles at zoom 14.7, centred on the fix.
		assertEquals(1000, map.getCircles().get(0).getRadius(), 0.1);
		assertEquals(lat, map.getCircles().get(0).getCenter().latitude, 1e-9);
		assertEquals(14.7f, map.getCameraZoom(), 0.01);
		assertEquals(lng, map.getCameraTarget().longitude, 1e-9);
		assertEquals("2", text(R.id.txtViewNotisNumber));
		assertTrue(act.findViewById(R.id.linearLayoutNotis).isShown());
		Marker m = marker(police.getString("id"));
		assertEquals("Công an", m.getTitle());
		run(1600); // the drop ends with the icon's bottom centre on its point
		assertEquals(1f, m.getAnchorV(), 0.001);
		// nudged apart: the newest notice 0.00012° south, the next 0.00012° east (equal times keep the server's order)
		boolean newest = new DaoNotices(act).getAll().get(0).getNoticeId().equals(police.getString("id"));
		// Only one of the two notices is moved on each axis, so the check reads which one was
		// stored first to know which offset applies to police.
		assertEquals(police.getDouble("lat") - (newest ? 0.00012 : 0), m.getPosition().latitude, 1e-12);
		assertEquals(police.getDouble("lng") + (newest ? 0 : 0.00012), m.getPosition().longitude, 1e-12);
		assertFalse(act.findViewById(R.id.linearLayoutNoticeLoading).isShown());
	}

	@Test
	public void gpsOffAsksForGpsAndNoFixStartsTheTracker() throws Exception {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		open();
		// With GPS off, opening the screen shows the turn-on-GPS dialog, identified by its title.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bật GPS", shadowOf(dialog).getTitle().toString());
		act.finish();

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		open();
		// GPS is on but no fix is known yet: a GPSTracker is registered for GPS, and no range
		// circle is drawn until a fix arrives and refresh is pressed.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).stream()
				.anyMatch(l -> l instanceof GPSTracker));
		assertTrue(map.getCircles().isEmpty());
		shadowOf(lm).simulateLocation(fix(16.10, lng));
		click(R.id.btnMyRefresh);
		await(() -> map.getCircles().size() == 1);
	}

	@Test
	public void buttonsZoomCentreAndReloadButNotUnderTheSettings() throws Exception {
		double lat = 16.15;
		start(lat, lng);
		await(() -> map.getCircles().size() == 1);
		click(R.id.btnZoomIn);
		// Each zoom button moves one level from 14.7.
		assertEquals(15.7f, map.getCameraZoom(), 0.01);
		click(R.id.btnZoomOut);
		click(R.id.btnZoomOut);
		assertEquals(13.7f, map.getCameraZoom(), 0.01);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1, 1), 9)); // the user pans away
		click(R.id.btnMyLocation);
		// My location centres on the fix at zoom 15, whatever the camera showed before.
		assertEquals(15f, map.getCameraZoom(), 0.01);
		assertEquals(lat, map.getCameraTarget().latitude, 1e-9);
		report(2, lat + 0.001, lng);
		click(R.id.btnMyRefresh);
		await(() -> map.getMarkers().size() == 1);

		click(R.id.btnImageSetting);
		report(3, lat - 0.001, lng);
		click(R.id.btnZoomIn);
		click(R.id.btnMyRefresh);
		// With the settings panel open, zoom and refresh have no effect: the zoom stays at the
		// 14.7 left by the last load, and the new report is not fetched.
		run(1000);
		assertEquals(14.7f, map.getCameraZoom(), 0.01);
		assertEquals(1, map.getMarkers().size());
	}

	@Test
	public void longPressLoadsAroundThePressedPoint() throws Exception {
		double lat = 16.25;
		start(lat, lng);
		await(() -> map.getCircles().size() == 1);
		JSONObject far = report(1, lat + 0.2, lng + 0.001);
		// The long press is 0.2° north, some 22 km away and far outside the 1 km around the fix,
		// yet its notice loads while the circle stays centred on the fix and the zoom at 14.7.
		map.performLongClick(new LatLng(lat + 0.2, lng));
		await(() -> map.getMarkers().size() == 1);
		assertEquals(far.getString("id"), new DaoNotices(act).getAll().get(0).getNoticeId());
		assertEquals(lat + 0.2, map.getMarkers().get(0).getPosition().latitude, 0.001);
		assertEquals(lat, map.getCircles().get(0).getCenter().latitude, 1e-9);
		assertEquals(14.7f, map.getCameraZoom(), 0.01);
	}

	@Test
	public void reportsSendTheirCategoryAndLockTheirButtonForTwoMinutes() throws Exception {
		double lat = 16.35;
		start(lat, lng);
		await(() -> map.getCircles().size() == 1);
		int[] buttons = { R.id.btnImgeNoticePolice, R.id.btnImageNoticeJam, R.id.btnImgeNoticeAccident };
		int[] countdowns = { R.id.txtCACountDown, R.id.txtKXCountDown, R.id.txtTNCountDown };
		String[] toasts = { "công an", "kẹt xe", "tai nạn" }, codes = { "cong_an", "ket_xe", "tai_nan" };
		Dialog prompt = null;
		for (int i = 0; i < 3; i++) {
			assertTrue(act.findViewById(buttons[i]).performClick());
			int n = i + 1;
			// n is a separate final copy because the lambda cannot capture the changing loop
			// variable.
			await(() -> map.getMarkers().size() == n);
			// Row 0 of the DAO is the report just sent.
			NoticeEntity sent = new DaoNotices(act).getAll().get(0);
			assertEquals(codes[i], sent.getNoticeCateCode());
			Marker m = marker(sent.getNoticeId());
			// flies in from the south (the first one races the bubble's fade-out on the test clock)
			assertTrue(i == 0 || m.getPosition().latitude < lat - 0.01);
			run(1500);
			// After the 1.5 s flight the marker sits at the fix latitude.
			assertEquals(lat, m.getPosition().latitude, 0.0001);
			assertEquals("Bạn đã cảnh báo " + toasts[i], ShadowToast.getTextOfLatestToast());
			// The two-minute lock shows as a countdown that reads 01:mm while more than a minute
			// remains.
			assertTrue(text(countdowns[i]).matches("01:[0-5][0-9]"));
			if (i == 0) {
				// not logged in: the share prompt, whose box stops it for good
				prompt = ShadowDialog.getLatestDialog();
				assertTrue(prompt.isShowing());
				((CheckBox) prompt.findViewById(R.id.cbx_setting_flag_show_dialog)).setChecked(true);
				prompt.dismiss();
			}
		}
		// The same dialog is still the latest, so the second and third reports did not prompt
		// again, and the checkbox stored IS_SHOW_POPUP_SHARE_FACEBOOK.
		assertSame(prompt, ShadowDialog.getLatestDialog());
		assertTrue(PreferenceUtils.getBool(AppSettings.IS_SHOW_POPUP_SHARE_FACEBOOK, false));

		// the phone is turned: the same screen goes on with its map, markers and countdowns
		Configuration turned = new Configuration(act.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		turned.screenWidthDp = turned.screenHeightDp;
		turned.screenHeightDp = act.getResources().getConfiguration().screenWidthDp;
		// assertSame shows that the configuration change does not recreate the activity.
		screen.configurationChange(turned);
		assertSame(act, screen.get());
		run(500);
		assertEquals(3, map.getMarkers().size());
		assertTrue(text(R.id.txtCACountDown).matches("01:[0-5][0-9]"));

		ShadowToast.reset();
		click(R.id.btnImgeNoticePolice);
		// Clicking a locked button shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		// 121 s outlasts the 120 s lock; the lock ends with TIME_CA_CLICK reset to 0, and the
		// button sends again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertFalse(act.findViewById(R.id.linearLayoutCACountDown).isShown());
		assertEquals(0, PreferenceUtils.getLong("TIME_CA_CLICK", -1));
		ShadowToast.reset();
		click(R.id.btnImgeNoticePolice);
		assertTrue(ShadowToast.showedToast("Bạn đã cảnh báo công an"));
	}

	@Test
	public void infoWindowShowsTheNoticeAndItsTapStartsTheLogin() throws Exception {
		double lat = 16.45;
		JSONObject jam = report(2, lat + 0.001, lng);
		start(lat, lng);
		await(() -> map.getMarkers().size() == 1);
		Marker m = map.getMarkers().get(0);
		map.performMarkerClick(m);
		List<String> shown = texts(map.getInfoWindow());
		assertTrue(shown.toString(), shown.contains("Kẹt xe (1 người cảnh báo)"));
		assertTrue(shown.contains(jam.getString("address")));
		// substring(11, 16) takes HH:mm from a time in yyyy-MM-dd HH:mm:ss form.
		assertTrue(shown.contains(jam.getString("time").substring(11, 16)));

		map.performInfoWindowClick(m);
		assertEquals(jam.getString("address"), PreferenceUtils.getString(AppSettings.ADDRESS_NOTICE, ""));
		// Tapping the window stores the address and category number 3 (jam) for sharing, then
		// tries the Facebook login, which fails here.
		assertEquals(3, PreferenceUtils.getInt(AppSettings.NUM_NOTICE, 0));
		assertEquals("Đăng nhập Facebook không thành công", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cooldownResumesAfterARestartAndAMinus2ReplyUnlocksAtOnce() throws Exception {
		double lat = 16.55;
		// A jam report 45 s ago leaves 75 s of its two-minute lock, so the countdown reads 01:1x.
		PreferenceUtils.saveLong("TIME_KX_CLICK", System.currentTimeMillis() - 45000);
		start(lat, lng);
		await(() -> map.getCircles().size() == 1);
		assertTrue(act.findViewById(R.id.linearLayoutKXCountDown).isShown());
		assertTrue(text(R.id.txtKXCountDown).matches("01:[01][0-9]"));
		click(R.id.btnImageNoticeJam);
		assertNull(ShadowToast.getTextOfLatestToast());

		// this device already reported police here: the server answers -2
		String key = PreferenceUtils.getString(AppSettings.AUTH_KEY, "");
		get("api/node?deviceAuthKey=" + key + "&cateID=1&lat=" + lat + "&lng=" + lng);
		click(R.id.btnImgeNoticePolice);
		// The rejection shows the failure toast and starts no lock, so the next police click is
		// sent.
		await(() -> ShadowToast.showedToast("Không thể gửi được cảnh báo của bạn!\r\nVui lòng thử lại lần nữa."));
		assertFalse(act.findViewById(R.id.linearLayoutCACountDown).isShown());
		assertEquals(0, PreferenceUtils.getLong("TIME_CA_CLICK", -1));
		ShadowToast.reset();
		click(R.id.btnImgeNoticePolice);
		assertTrue(ShadowToast.showedToast("Bạn đã cảnh báo công an"));

		// 45 + 76 = 121 s after the saved click, past the 120 s lock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(76));
		assertFalse(act.findViewById(R.id.linearLayoutKXCountDown).isShown());
	}

	@Test
	public void badgeCountsNewNoticesUntilTheListIsOpened() throws Exception {
		double lat = 16.65;
		report(1, lat + 0.001, lng);
		report(2, lat - 0.001, lng);
		start(lat, lng);
		await(() -> map.getMarkers().size() == 2);
		assertEquals("2", text(R.id.txtViewNotisNumber));
		click(R.id.btnMyRefresh);
		await(() -> map.getMarkers().size() == 2);
		// Reloading the same two notices does not raise the badge.
		assertEquals("2", text(R.id.txtViewNotisNumber));
		click(R.id.btnImgeNotice);
		// Opening the notice list hides the badge; showContent closes the menu before the next
		// load, which then counts only the one new notice.
		assertFalse(act.findViewById(R.id.linearLayoutNotis).isShown());
		act.getSm().showContent();
		report(3, lat, lng + 0.001);
		click(R.id.btnMyRefresh);
		await(() -> map.getMarkers().size() == 3);
		assertEquals("1", text(R.id.txtViewNotisNumber));
		assertTrue(act.findViewById(R.id.linearLayoutNotis).isShown());
	}

	@Test
	public void infoWindowCapsAt99AndCategoriesPickIconsAndNumbers() throws Exception {
		double lat = 16.75;
		start(lat, lng);
		await(() -> map.getCircles().size() == 1);
		String[] codes = { "cong_an", "ket_xe", "tai_nan" };
		int[] sums = { 150, 99, 7 }, numbers = { 1, 3, 2 };
		int[] icons = { R.drawable.icon_police, R.drawable.icon_jam, R.drawable.icon_accident };
		int[] colors = { R.color.notice_police, R.color.notice_jam, R.color.notice_accident };
		String[] counts = { "(Hơn 99 người cảnh báo)", "(99 người cảnh báo)", "(7 người cảnh báo)" };
		DaoNotices dao = new DaoNotices(act);
		for (int i = 0; i < 3; i++) {
			// Notices saved straight into the local table are drawn on the next reload.
			dao.saveEntity(new NoticeEntity("map" + i, codes[i], "N" + i, "2014-06-01 0" + i + ":30:00",
					lat, lng + i * 0.001, "Addr " + i, sums[i]));
		}
		click(R.id.btnMyRefresh);
		await(() -> map.getMarkers().size() == 3);
		for (int i = 0; i < 3; i++) {
			Marker m = marker("map" + i);
			Bitmap icon = m.getIcon().getBitmap();
			// Each marker icon is 21 px wide, and pixel (1, 31) carries the category's colour.
			assertEquals(21, icon.getWidth());
			assertEquals(act.getResources().getColor(colors[i]), icon.getPixel(1, 31));
			map.performMarkerClick(m);
			View window = map.getInfoWindow();
			// 150 is shown with the capped 99 wording, while 99 and 7 are shown as they are.
			assertTrue(texts(window).contains("N" + i + " " + counts[i]));
			assertTrue(texts(window).contains("0" + i + ":30"));
			ImageView iv = (ImageView) window.findViewById(R.id.noticeIcon);
			assertEquals(icons[i], shadowOf(iv.getDrawable()).getCreatedFromResId());
			map.performInfoWindowClick(m);
			// cong_an maps to 1, ket_xe to 3 and tai_nan to 2 in NUM_NOTICE.
			assertEquals(numbers[i], PreferenceUtils.getInt(AppSettings.NUM_NOTICE, 0));
		}
	}

	/** Another device reports category cate at lat,lng on the alert-server stand-in; gives the notice. */
	private static JSONObject report(int cate, double lat, double lng) throws Exception {
		// A new device for each report, so the server's per-device limits never block it; the
		// reply's notice object is returned to the test.
		String key = get("api/device?deviceID=" + UUID.randomUUID()).getString("deviceAuthKey");
		return get("api/node?deviceAuthKey=" + key + "&cateID=" + cate + "&lat=" + lat + "&lng=" + lng)
				.getJSONObject("notice");
	}

	private static JSONObject get(String path) throws Exception {
		// Reads the whole reply as UTF-8 and parses it as one JSON object; the stream is closed
		// either way.
		try (InputStream in = new URL("https://api.alerts.example/" + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static Location fix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Stamped with the current time, like a fresh fix.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** The main screen, as the splash screen opens it, with the device at lat,lng. */
	private void start(double lat, double lng) throws Exception {
		shadowOf(lm).simulateLocation(fix(lat, lng));
		open();
	}

	private void open() throws Exception {
		// Binds the billing intent to a test billing service, so the activity's billing connection
		// succeeds.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn());
		// setup runs create, start, resume and visible; run(300) then lets start-up work reach the
		// looper.
		screen = Robolectric.buildActivity(SlidingMainActivity.class).setup();
		act = screen.get();
		map = ((SupportMapFragment) act.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		run(300);
	}

	private Marker marker(String noticeId) throws Exception {
		for (Marker m : map.getMarkers()) {
			// Each marker's snippet is JSON that carries its noticeId.
			if (new JSONObject(m.getSnippet()).getString("noticeId").equals(noticeId)) {
				return m;
			}
		}
		throw new AssertionError("no marker for notice " + noticeId);
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		assertTrue(act.findViewById(id).performClick());
		run(400);
	}

	/**
	 * Collects the text of every TextView, depth first, the view itself before its children.
	 */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	private void await(BooleanSupplier done) throws Exception {
		// At most 200 rounds of 50 ms, about 10 s; the final assert then reports a timeout as a
		// failure.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			run(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Lets the app's threads work while the main looper runs what they post. */
	private static void run(long millis) throws Exception {
		// Real sleeps give the AsyncTask and network threads time, and each 50 ms step then runs
		// what they posted; run(1600) makes 32 steps.
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
