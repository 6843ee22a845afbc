package asia.idoo.warningme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.alertserver.AlertServer;
import stubs.reportserver.ReportServer;

/**
 * The start: Robolectric hosts the app as a phone would. It starts the stand-in servers, gives the
 * device a network, a GPS fix (-Dfix=lat,lng) and the store's billing service, launches the
 * manifest's launcher activity, then each activity and service the app itself starts, and saves
 * every screen reached under target/start/ as a PNG while printing its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	/**
	 * Output folder taken from the start.out property, with target/start as the default.
	 */
	private final File out = new File(System.getProperty("start.out", "target/start"));
	/**
	 * Running count used as the file name prefix, so the saved screens sort in the order they were
	 * reached.
	 */
	private int screens = 0;

	@Test
	public void start() throws Exception {
		AlertServer.ensureStarted();
		ReportServer.ensureStarted();
		Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn());
		// The property holds latitude and longitude separated by a comma; the default applies when
		// it is unset.
		String[] fix = System.getProperty("fix", "21.0285,105.8542").split(",");
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(fix[0]));
		location.setLongitude(Double.parseDouble(fix[1]));
		location.setTime(System.currentTimeMillis());
		// Delivers the fix to the app through the location manager.
		shadowOf(lm).simulateLocation(location);
		out.mkdirs();

		// The same intent a launcher would use; it is null if the package has no launcher
		// activity, and then the loop never runs.
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (next != null) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			// Cleared so the inner loop stops once it finds a start, and the outer loop ends when
			// none comes.
			next = null;
			// Up to 20 waits of 500 ms, each taking one recorded activity start; starts in other
			// packages, such as settings screens, are only logged.
			for (int i = 0; i < 20 && next == null; i++) {
				run(500);
				Intent started = shadowOf(app).getNextStartedActivity();
				if (started != null && started.getComponent() != null
						&& started.getComponent().getPackageName().equals(app.getPackageName())) {
					next = started;
				} else if (started != null) {
					System.out.println("[start] outside the app: " + started);
				}
				// Services started meanwhile are run, so their work can lead to the next screen.
				startServices(app);
			}
			// Saved after the wait, so the image shows what loaded in the meantime.
			save(activity);
		}
	}

	private void startServices(Application app) throws Exception {
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			// Implicit service intents carry no component and cannot be turned into a class, so
			// they are skipped.
			if (service.getComponent() == null) {
				continue;
			}
			System.out.println("[start] service " + service.getComponent().getShortClassName());
			// Built with its own intent, then created and given one start command.
			Robolectric.buildService(Class.forName(service.getComponent().getClassName())
					.asSubclass(Service.class), service).create().startCommand(0, 1);
		}
	}

	/** Lets the app's threads work while the main looper runs what they post. */
	private void run(long millis) throws InterruptedException {
		// Real time passes for the app's threads while the looper's clock advances in the same 50
		// ms steps.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private void save(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so a view that is not yet laid out still
		// gets a 1×1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Gives names such as 1-SplashScreenActivity.png.
		File file = new File(out, (++screens) + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("[start] screen " + activity.getClass().getSimpleName() + " -> " + file);
		printTexts(root);
	}

	private void printTexts(View view) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out, and groups are walked depth-first in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[start]   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
