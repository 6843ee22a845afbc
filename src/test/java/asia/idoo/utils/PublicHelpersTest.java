package asia.idoo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Parcel;

import asia.idoo.api.HttpRequestApi;
import asia.idoo.api.HttpRequestListener;
import asia.idoo.constants.AppSettings;
import asia.idoo.draw.MarkerIconBitmap;
import asia.idoo.entity.NoticeEntities;
import asia.idoo.entity.NoticeEntity;
import asia.idoo.entity.ResourceEntities;
import asia.idoo.services.NotifyExpireDeal;
import asia.idoo.updater.commonsware.ConfirmationStrategy;
import asia.idoo.updater.commonsware.ImmediateConfirmationStrategy;
import asia.idoo.updater.commonsware.WakefulReceiver;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.alertserver.AlertServer;

/** The updater pieces and the public helpers. */
@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {
	/**
	 * Extra key under which the receiver looks for the command intent it should start; every
	 * command in the receiver test is wrapped under it.
	 */
	private static final String EXTRA_COMMAND = "com.commonsware.cwac.updater.EXTRA_COMMAND";
	private Application app;

	@Before
	public void setUp() {
		AlertServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void wakefulReceiverStartsOnlyThisPackagesCommand() {
		// Drops service starts recorded by earlier steps, so getNextStartedService sees only what
		// this receiver starts.
		shadowOf(app).clearStartedServices();
		WakefulReceiver receiver = new WakefulReceiver();
		// An intent with no command and one whose command names another package's component must
		// both start nothing, as the null check below confirms.
		receiver.onReceive(app, new Intent());
		Intent foreign = new Intent().setComponent(new ComponentName("com.other.app", "com.other.app.Updater"));
		receiver.onReceive(app, new Intent().putExtra(EXTRA_COMMAND, foreign));
		assertNull(shadowOf(app).getNextStartedService());

		// A command naming this app's NotifyExpireDeal service is started with its component
		// unchanged, and the receiver's wake lock is still held afterwards.
		Intent cmd = new Intent(app, NotifyExpireDeal.class);
		receiver.onReceive(app, new Intent().putExtra(EXTRA_COMMAND, cmd));
		assertEquals(cmd.getComponent(), shadowOf(app).getNextStartedService().getComponent());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void immediateStrategyConfirmsAndSurvivesParcel() {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(new ImmediateConfirmationStrategy(), 0);
		// Rewinds to the start so readParcelable reads what was just written; without it the read
		// would begin past the data.
		parcel.setDataPosition(0);
		ConfirmationStrategy back = parcel.readParcelable(getClass().getClassLoader());
		parcel.recycle();
		assertTrue(back instanceof ImmediateConfirmationStrategy);
		// The strategy returns true even when its second argument is null.
		assertTrue(back.confirm(app, null));
	}

	@Test
	public void markerIconGrowsForTheBadge() {
		Bitmap icon = Bitmap.createBitmap(42, 66, Bitmap.Config.ARGB_8888);
		// Pins the result for a 42×66 source and the argument 120: the rendered bitmap is 57×76,
		// larger than the source in both directions.
		Bitmap rendered = new MarkerIconBitmap(icon, 120, app.getResources()).renderIcon();
		assertEquals(57, rendered.getWidth());
		assertEquals(76, rendered.getHeight());
	}

	@Test
	public void resourceEntitiesKeepsOnePerNoticeId() {
		ResourceEntities store = ResourceEntities.getInstance();
		// The store is a process-wide singleton, so it is emptied first to keep entries from other
		// tests out of the count.
		store.clearNoticeEntity();
		store.addNoticeEnity(new NoticeEntities("7", "cong_an", "Công an", "2014-06-01 08:05:33", 21, 105, "A", 1));
		// Same notice id "7" as the first entry, so it is not added: three adds leave two entries,
		// and index 0 still holds the first one's category code.
		store.addNoticeEnity(new NoticeEntities("7", "ket_xe", "Kẹt xe", "2014-06-01 09:00:00", 21, 105, "B", 2));
		store.addNoticeEnity(new NoticeEntities("8", "tai_nan", "Tai nạn", "2014-06-01 09:00:00", 21, 105, "C", 1));
		assertEquals(2, ResourceEntities.getInstance().getNoticeEntities().size());
		assertEquals("cong_an", store.getNoticeEntities().get(0).getNoticeCateCode());
		store.clearNoticeEntity();
		assertTrue(store.getNoticeEntities().isEmpty());
	}

	@Test
	public void hourMinuteAndNoticeJson() throws Exception {
		// Only hour and minute of the time part are kept: 08:05:33 becomes "08:05".
		assertEquals("08:05", HelperUtils.getHourMinString("2014-06-01 08:05:33"));
		NoticeEntity notice = new NoticeEntity("9", "ket_xe", "Kẹt xe", "2014-06-01 08:05:33", 21.5, 105.25, "Hà Nội", 3);
		// toString yields JSON whose keys are read back below; the double longitude survives
		// exactly, so the delta is 0.
		JSONObject json = new JSONObject(notice.toString());
		assertEquals("Hà Nội", json.getString("noticeAddress"));
		assertEquals("ket_xe", json.getString("noticeCateCode"));
		assertEquals(105.25, json.getDouble("noticeLng"), 0);
		assertEquals(3, json.getInt("noticeSum"));
	}

	@Test
	public void donateSendsTheDeviceKey() throws Exception {
		// With no device key saved yet the server answers code 1; after registering and saving the
		// key it answers 0.
		assertEquals(1, donate().getInt("code"));

		HttpRequestApi reg = new HttpRequestApi(app, AppSettings.API.REG_DEVICE);
		reg.addParam("deviceID", "donor");
		reg.addParam("deviceType", "android");
		// Registers the device directly through the API and stores the returned key as AUTH_KEY,
		// the preference whose presence changes the next answer.
		PreferenceUtils.saveString("AUTH_KEY", reg.doRequest().getString("deviceAuthKey"));
		// A donate with no listener; since requests run in turn, the listener-backed donate that
		// follows gets its reply only after this one.
		ServerUtils.donate(app, null);
		assertEquals(0, donate().getInt("code"));
	}

	/** Donates with a listener and runs the main looper until its reply (requests run in turn). */
	private JSONObject donate() throws InterruptedException {
		// Single-element array so the anonymous listener can hand its result back to this method.
		final JSONObject[] reply = new JSONObject[1];
		ServerUtils.donate(app, new HttpRequestListener<JSONObject>() {
			public void onPreExecute() {
			}

			public void onPostExecute(JSONObject result) {
				reply[0] = result;
			}
		});
		// At most 200 rounds of 50 ms, about 10 s: the real sleep lets the request thread work,
		// and idling the main looper delivers onPostExecute. Returns null if no reply came in
		// time.
		for (int i = 0; i < 200 && reply[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return reply[0];
	}
}
