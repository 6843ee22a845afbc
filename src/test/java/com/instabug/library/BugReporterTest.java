package com.instabug.library;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import asia.idoo.warningme.R;
import asia.idoo.warningme.SplashScreenActivity;

import com.android.volley.NetworkDispatcher;
import com.instabug.library.db.DBCommand;
import com.instabug.library.dialog.InstabugFrameAnimationDialog;
import com.instabug.library.model.BugReport;
import com.instabug.library.network.UploadCacheService;
import com.instabug.library.view.AnnotationView;
import com.instabug.library.view.SlidingLayer;
import com.instabug.wrapper.impl.v10.InstabugAnnotationActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.alertserver.AlertServer;
import stubs.reportserver.ReportServer;

/** The bug reporter, from the app's start (IdooApplication) to the stand-in report server. */
@RunWith(RobolectricTestRunner.class)
public class BugReporterTest {

    private Application app;
    /**
     * Set by startApp; annotate pauses it before opening the annotation screen, and the tutorial
     * test resumes it.
     */
    private ActivityController<SplashScreenActivity> splash;

    @Before
    public void setUp() throws InterruptedException {
        AlertServer.ensureStarted();
        ReportServer.ensureStarted();
        // Reports from earlier tests are dropped, so each test's first report is at index 0.
        ReportServer.clear();
        app = RuntimeEnvironment.getApplication();
        // let the start's look into the (empty) cache finish: background tasks run one after another
        CountDownLatch done = new CountDownLatch(1);
        // A no-op task queued after the start-up work runs only once that work is done, so its
        // latch reaching zero within 10 s marks that point.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Delivers to the main thread whatever the finished task posted.
        shadowOf(Looper.getMainLooper()).idle();
        // With the cache empty the start-up launches no upload service, so runUploads later sees
        // only starts made by the test itself.
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }

    @Test
    public void uncaughtCrashIsCachedThenUploadedAndLeavesTheCache() throws Exception {
        // crashOnThread returns only after the uncaught handler has run, so the report is already
        // cached here.
        crashOnThread("worker-7");
        List<BugReport> cached = DBCommand.getBugReportsCache(app);
        assertEquals(1, cached.size());
        assertEquals("crash", cached.get(0).getBugDetails().getString("type"));

        // The crash only records a service start; runUploads actually runs the service.
        runUploads();
        waitFor(() -> DBCommand.getBugReportsCache(app).isEmpty());
        ReportServer.Report report = ReportServer.reports().get(0);
        // The body names the crashing thread; the attachment carries the exception as JSON,
        // including its cause's message.
        assertEquals("worker-7", new JSONObject(report.body).getString("thread"));
        JSONObject error = new JSONObject(new String(report.files.get("attachment"), UTF_8)).getJSONObject("error");
        assertEquals("boom", error.getString("message"));
        assertTrue(error.getJSONObject("cause").getString("exception").contains("disk full"));
        // After the upload the cached attachment file is deleted along with the cache row.
        assertFalse(new File(cached.get(0).getFilePath()).exists());
    }

    @Test
    public void aFailedAttachmentKeepsTheReportAndOnlyItIsSentAgain() throws Exception {
        crashOnThread("worker-9");
        File file = new File(DBCommand.getBugReportsCache(app).get(0).getFilePath());
        // Moving the attachment file away makes its upload fail while the report body can still be
        // sent.
        File away = new File(file.getPath() + ".away");
        assertTrue(file.renameTo(away));
        runUploads();
        // sent becomes 1 but fileUploaded stays 0: the report stays cached, and the server
        // received a body without files.
        waitFor(() -> DBCommand.getBugReportsCache(app).get(0).getSent() == 1);
        assertEquals(0, DBCommand.getBugReportsCache(app).get(0).getFileUploaded());
        assertTrue(ReportServer.reports().get(0).files.isEmpty());

        assertTrue(away.renameTo(file));
        // A fresh service run finishes the report: the server still holds one report, which now
        // carries the attachment.
        Robolectric.buildService(UploadCacheService.class).create().startCommand(0, 1);
        waitFor(() -> DBCommand.getBugReportsCache(app).isEmpty());
        assertEquals(1, ReportServer.reports().size());
        assertTrue(new String(ReportServer.reports().get(0).files.get("attachment"), UTF_8).contains("worker-9"));
    }

    @Test
    public void aSecondRunWhileTheFirstIsSendingPostsNothingAgainAndAddsNoQueue() throws Exception {
        crashOnThread("worker-6");
        // Two start commands back to back, the second arriving while the first is still sending.
        Robolectric.buildService(UploadCacheService.class).create().startCommand(0, 1).startCommand(0, 2);
        waitFor(() -> DBCommand.getBugReportsCache(app).isEmpty());
        // An extra half second, so that any duplicate post would reach the server before the
        // count.
        Thread.sleep(500);
        assertEquals(1, ReportServer.reports().size());
        assertEquals(1, ReportServer.reports().get(0).files.size());
        // Volley's default request queue starts four network dispatcher threads, so a count of
        // four means the second run created no further queue.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    @Test
    public void offlineReportsStayCachedUntilOnline() throws Exception {
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored later in the test.
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the crash is cached but nothing is sent.
        shadowOf(network).setActiveNetworkInfo(null);
        crashOnThread("worker-8");
        runUploads();
        // Gives the upload thread real time to run, then lets the main looper run what it posted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        List<BugReport> cached = DBCommand.getBugReportsCache(app);
        assertEquals(1, cached.size());
        assertEquals(0, cached.get(0).getSent());
        assertTrue(ReportServer.reports().isEmpty());

        shadowOf(network).setActiveNetworkInfo(online);
        // Back online, a new service run sends the waiting report.
        Robolectric.buildService(UploadCacheService.class).create().startCommand(0, 1);
        waitFor(() -> DBCommand.getBugReportsCache(app).isEmpty());
        assertEquals(1, ReportServer.reports().size());
    }

    @Test
    public void shakeOpensTheAnnotationScreenOnTheScreenshot() {
        startApp();
        // The annotation screen receives the screenshot's file path as an extra, and the file
        // already exists when the screen starts.
        Intent intent = shake();
        File png = new File(intent.getStringExtra("SNAPSHOT_FILE_PATH"));
        assertTrue(png.exists());
        InstabugAnnotationActivity annotation = annotate(intent).get();
        AnnotationView view = annotation.findViewById(R.id.annotation_view);
        // The screenshot covers the whole window, so the loaded bitmap is as wide as the splash's
        // decor view.
        assertEquals(splash.get().getWindow().getDecorView().getWidth(),
                ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void leavingBeforeTheScreenshotLoadsDeletesItWithoutACrash() throws Exception {
        startApp();
        Intent intent = shake();
        // The splash pauses first, as it does when the annotation screen covers it.
        splash.pause();
        CountDownLatch gate = new CountDownLatch(1), done = new CountDownLatch(1);
        // Blocks the serial executor, so background work the annotation screen queues cannot run
        // before the screen is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // The screen is set up and torn down while its loading work is still held back.
        Robolectric.buildActivity(InstabugAnnotationActivity.class, intent).setup().pause().stop().destroy();
        gate.countDown();
        // Runs only after everything queued earlier, so its latch shows the held-back work has
        // finished; idling then delivers that work's results.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The screenshot file is deleted, and the late result does not crash the app.
        assertFalse(new File(intent.getStringExtra("SNAPSHOT_FILE_PATH")).exists());
    }

    @Test
    public void tutorialShowsOnTheFirstAnnotationOnly() {
        startApp();
        ActivityController<InstabugAnnotationActivity> first = annotate(shake());
        // The first annotation shows the animated tutorial dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof InstabugFrameAnimationDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        first.pause().stop().destroy();
        // Brings the splash back as the top activity so the next shake captures it.
        splash.resume();

        // Two seconds of looper time let the splash's scheduled callbacks run before the second
        // shake.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        annotate(shake());
        // Across both annotations the tutorial dialog was shown only once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof InstabugFrameAnimationDialog).count());
    }

    @Test
    public void sendWithoutTheRequiredCommentOpensTheComposerAndSendsNothing() {
        startApp();
        InstabugAnnotationActivity annotation = annotate(shake()).get();
        // Done with an empty comment: the composer layer opens, a toast says a comment is
        // required, the screen stays, and nothing is cached or started.
        shadowOf(annotation).clickMenuItem(R.id.menu_annotation_done);
        assertTrue(((SlidingLayer) annotation.findViewById(R.id.composer_sliding_layer)).isOpened());
        assertEquals(app.getString(R.string.instabug_comment_required), ShadowToast.getTextOfLatestToast());
        assertFalse(annotation.isFinishing());
        assertTrue(DBCommand.getBugReportsCache(app).isEmpty());
        assertTrue(shadowOf(app).getNextStartedService() == null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs: real bitmaps, loaded from the screenshot file
    public void sendWithCommentReachesTheServerWithTheScreenshot() throws Exception {
        startApp();
        InstabugAnnotationActivity annotation = annotate(shake()).get();
        // Opens the colour picker and chooses red; the brush preview then shows the red colour
        // resource.
        annotation.findViewById(R.id.button_pick_color).performClick();
        annotation.findViewById(R.id.color_red_button).performClick();
        assertEquals(app.getColor(R.color.ig_red),
                ((ColorDrawable) annotation.findViewById(R.id.brush_stroke).getBackground()).getColor());
        AnnotationView view = annotation.findViewById(R.id.annotation_view);
        // Down, move and up draw one stroke on the screenshot.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 60, 40);
        touch(view, MotionEvent.ACTION_UP, 80, 90);
        ((EditText) annotation.findViewById(R.id.text_composer)).setText("Bản đồ không hiện");
        ((EditText) annotation.findViewById(R.id.user_email)).setText("lan@example.com");

        shadowOf(annotation).clickMenuItem(R.id.menu_annotation_done);
        // Sending finishes the screen and records an upload service start, which runUploads then
        // runs.
        waitFor(annotation::isFinishing);
        runUploads();
        waitFor(() -> DBCommand.getBugReportsCache(app).isEmpty());

        ReportServer.Report report = ReportServer.reports().get(0);
        JSONObject body = new JSONObject(report.body);
        assertEquals("bug", body.getString("type"));
        assertEquals("Bản đồ không hiện", body.getString("comment"));
        assertEquals("lan@example.com", body.getString("email"));
        byte[] png = report.files.get("image");
        // The image part begins with the first four bytes of the PNG signature, so the screenshot
        // is sent as a PNG.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    private void startApp() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Registers an accelerometer so getDefaultSensor finds one for the app's shake detection.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // setup creates, starts and resumes the splash and makes it visible, so it is the activity
        // the shake is delivered over.
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
    }

    /** Shakes the device over the top activity and returns the annotation screen's intent it starts. */
    private Intent shake() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Sends one accelerometer event with a strong reading to every registered listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{31f, 4f, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            // Other activity starts recorded in the meantime are consumed and skipped; waitFor
            // fails if the annotation screen is not started within about 15 s.
            if (i != null && InstabugAnnotationActivity.class.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private ActivityController<InstabugAnnotationActivity> annotate(Intent intent) {
        // The splash pauses as the annotation screen comes to the front.
        splash.pause();
        ActivityController<InstabugAnnotationActivity> c = Robolectric.buildActivity(InstabugAnnotationActivity.class, intent).setup();
        AnnotationView view = c.get().findViewById(R.id.annotation_view);
        // The screenshot loads into the view in the background, so this waits until it is set and
        // the view is shown, then gives the main looper 100 ms more.
        waitFor(() -> view.getDrawable() != null && view.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return c;
    }

    private static void touch(AnnotationView view, int action, float x, float y) {
        // Down time and event time are both 0 and no meta state is set.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void crashOnThread(String name) throws InterruptedException {
        // The exception goes to the thread's uncaught handler; its cause carries the second
        // message that the crash test finds in the attachment.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom", new java.io.IOException("disk full"));
        }, name);
        t.start();
        // join returns only after the handler has run, because the handler runs on the dying
        // thread itself.
        t.join();
    }

    /** Runs the upload services the app started (Robolectric only records a start) until each has handled its intent. */
    private void runUploads() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Other started services are skipped.
            if (!UploadCacheService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // Built with the recorded intent so the service gets the same extras; the wait lasts
            // until the service stops itself.
            UploadCacheService service = Robolectric.buildService(UploadCacheService.class, intent).create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 300 rounds of 50 ms, about 15 s; each round idles the main looper so posted
        // results land.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test if the condition is still false when the rounds run out.
        assertTrue(condition.getAsBoolean());
    }
}
