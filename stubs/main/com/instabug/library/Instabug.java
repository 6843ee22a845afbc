// Stand-in for the Instabug SDK core: starts the reporter (crash handler, shake capture, uploads), caches reports, holds its settings.
package com.instabug.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import com.instabug.library.db.AsyncTasks.GetCachedBugsTask;
import com.instabug.library.db.DBCommand;
import com.instabug.library.dialog.InstabugFrameAnimationDialog;
import com.instabug.library.model.BugReport;
import com.instabug.library.network.UploadCacheService;
import com.instabug.library.util.LL;
import com.instabug.library.util.ScreenshotProcessor;
import com.instabug.library.util.crash.IBUncaughtExceptionHandler;
import com.instabug.wrapper.impl.v10.InstabugAnnotationActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class Instabug {

    public interface OnSendBugReportListener {
        void onBugReportSent(boolean isSuccessful, String message);
    }

    /** Acceleration, in g, above which a sensor reading counts as a shake. */
    static final float SHAKE_THRESHOLD = 2.5f;

    private static Instabug instance;

    private final Context context;
    private Activity topActivity;
    private long lastShake = -1;

    private Instabug(Context context) {
        this.context = context;
    }

    public static Instabug getInstance() {
        return instance;
    }

    /** Installs the crash handler, sends what is cached, and opens the annotation screen on a shake. */
    public static void initialize(Application app) {
        // This stub takes no app token; Instabug's initialize is given the application and the
        // app's token.
        final Instabug reporter = new Instabug(app);
        instance = reporter;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (!(previous instanceof IBUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new IBUncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    super.uncaughtException(thread, ex);
                    if (previous != null) previous.uncaughtException(thread, ex);
                }
            });
        }
        app.registerActivityLifecycleCallbacks(reporter.new ShakeWatcher());
        // Reports left from an earlier run (a crash ends the process before they are sent) go now.
        new GetCachedBugsTask(app) {
            @Override
            protected void onPostExecute(ArrayList<BugReport> cached) {
                if (cached != null && !cached.isEmpty()) reporter.startUpload();
            }
        }.execute();
    }

    public void reportCrash(String crashJson, Thread thread, Throwable ex) {
        try {
            File file = new File(dir(), "crash_" + System.currentTimeMillis() + ".json");
            write(file, crashJson.getBytes("UTF-8"));
            JSONObject details = details("crash");
            details.put("title", ex.toString());
            details.put("thread", thread.getName());
            DBCommand.insertBugReport(context, new BugReport(details, null, file.getPath()));
            startUpload();
        } catch (Exception e) {
            LL.e("Instabug", "Crash not cached: " + e);
        }
    }

    public void reportBug(final Bitmap screenshot, final String comment, final String email, final OnSendBugReportListener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    File png = new File(dir(), "report_" + System.currentTimeMillis() + ".png");
                    OutputStream out = new FileOutputStream(png);
                    screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    JSONObject details = details("bug");
                    details.put("comment", comment);
                    details.put("email", email);
                    DBCommand.insertBugReport(context, new BugReport(details, png.getPath(), null));
                    return true;
                } catch (Exception e) {
                    LL.e("Instabug", "Report not cached: " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (ok) startUpload();
                listener.onBugReportSent(ok, ok ? "Report queued" : "Report could not be saved");
            }
        }.execute();
    }

    private void startUpload() {
        context.startService(new Intent(context, UploadCacheService.class));
    }

    private File dir() {
        File dir = new File(context.getFilesDir(), "instabug");
        dir.mkdirs();
        return dir;
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private JSONObject details(String type) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", type);
        o.put("app", context.getPackageName());
        o.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("reportedAt", System.currentTimeMillis());
        return o;
    }

    // Settings read by the annotation screen.

    public boolean isCommentRequired() {
        // The settings from here on are fixed values in this stub, while Instabug lets the app set
        // them.
        return true;
    }

    public boolean isEmailRequired() {
        return false;
    }

    public boolean isEmailEnabled() {
        return true;
    }

    public String getDefaultEmail() {
        return null;
    }

    public String getCommentHint() {
        return text("instabug_comment_hint");
    }

    public String getEmailHint() {
        return text("instabug_email_hint");
    }

    public String getCommentRequiredError() {
        return text("instabug_comment_required");
    }

    public String getIncorrectEmailError() {
        return text("instabug_email_incorrect");
    }

    public String getPleaseWaitMessage() {
        return text("instabug_please_wait");
    }

    public String getAnnotationActivityTitle() {
        return text("instabug_annotation_title");
    }

    private String text(String name) {
        return context.getString(id(context, name, "string"));
    }

    private static int id(Context c, String name, String type) {
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    public Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void showAnimatedTutorial(Context c) {
        new InstabugFrameAnimationDialog(c, id(c, "instabug_tutorial_animation", "drawable"),
                id(c, "instabug_tutorial_text", "string")).show();
    }

    /** Keeps the resumed activity and listens to the accelerometer while one is shown. */
    private class ShakeWatcher implements Application.ActivityLifecycleCallbacks, SensorEventListener {

        private SensorManager sensors() {
            return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            topActivity = activity;
            SensorManager sm = sensors();
            sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (topActivity == activity) {
                topActivity = null;
                sensors().unregisterListener(this);
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            long now = SystemClock.elapsedRealtime();
            // One capture for one shake: readings within a second of the last capture are ignored,
            // as are shakes over the annotation screen itself.
            if (g < SHAKE_THRESHOLD || (lastShake >= 0 && now - lastShake < 1000)
                    || topActivity == null || topActivity instanceof InstabugAnnotationActivity) {
                return;
            }
            lastShake = now;
            final Activity activity = topActivity;
            new ScreenshotProcessor(activity, null) {
                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    if (file != null) {
                        activity.startActivity(new Intent(activity, InstabugAnnotationActivity.class)
                                .putExtra("SNAPSHOT_FILE_PATH", file.getAbsolutePath()));
                    }
                }
            }.execute();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
