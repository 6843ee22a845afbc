/*
 * Takes a screenshot of the top activity as an AsyncTask. onPreExecute runs on the UI thread and
 * draws the activity's decor view into an RGB_565 bitmap. If a dialog is showing, its decor view
 * is drawn on top at the dialog's screen position. doInBackground then crops the status bar off
 * the top and saves a PNG under the app's files directory, returning that File, or null when
 * writing fails. The task must be started through execute so that onPreExecute fills the fields
 * doInBackground reads. onPostExecute then clears the activity, dialog and view references.
 */
package com.instabug.library.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotProcessor extends AsyncTask<Void, Void, File> {

    private Activity mActivity;
    private View mainView;
    private Dialog mDialog;
    private View dialogView;
    private Bitmap mainBitmap;
    private Bitmap dialogBitmap;
    private Bitmap extraBitmap;
    private int width;
    private int[] dialogLocation;
    private int height;
    private int statusBarHeight;
    private View mapView;

    public ScreenshotProcessor(Activity topActivity, Dialog dialog) {
        this.mActivity = topActivity;
        this.mDialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.mainView = mActivity.getWindow().getDecorView();
        // dialogView and dialogLocation are set only for a showing dialog, and a null dialogView
        // later skips the dialog overlay.
        if (this.mDialog != null && this.mDialog.isShowing()) {
            this.dialogView = this.mDialog.getWindow().getDecorView();
            this.dialogLocation = new int[2];
            this.dialogView.getLocationOnScreen(this.dialogLocation);
        }

        Point size = new Point();
        WindowManager w = mActivity.getWindowManager();
        // Display.getSize needs API 13, so older devices read the width and height from the
        // Display directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            w.getDefaultDisplay().getSize(size);
        } else {
            Display d = w.getDefaultDisplay();
            size.x = d.getWidth();
            size.y = d.getHeight();
        }
        width = size.x;
        height = size.y;
        statusBarHeight = 0;


        boolean fullscreen =(mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        boolean notFullscreenForced =(mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0;

        // statusBarHeight stays 0 when FLAG_FULLSCREEN is set without FLAG_FORCE_NOT_FULLSCREEN.
        // It also stays 0 on tablets and when the system dimen is missing, because getIdentifier
        // returns 0.
        if(fullscreen && !notFullscreenForced) {
            // Do nothing if fullscreen
        } else {
            int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0 && !InstabugUtils.isTablet(mActivity)) {
                statusBarHeight = mActivity.getResources().getDimensionPixelSize(resourceId);
            }
        }

        // The bitmap matches the decor view's size, and RGB_565 stores 2 bytes per pixel with no
        // alpha; createBitmap throws if the view has not been laid out and has zero width or
        // height.
        this.mainBitmap = Bitmap.createBitmap(this.mainView.getWidth(), this.mainView.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(this.mainBitmap);
        this.mainView.draw(c);

        if (this.dialogView != null) {
            this.dialogBitmap = Bitmap.createBitmap(this.dialogView.getWidth(), this.dialogView.getHeight(), Bitmap.Config.RGB_565);
            Canvas c2 = new Canvas(this.dialogBitmap);
            this.dialogView.draw(c2);
            // getLocationOnScreen gives screen coordinates, which are used directly as offsets
            // within the decor view's bitmap.
            c.drawBitmap(this.dialogBitmap, this.dialogLocation[0], this.dialogLocation[1], new Paint());
        }

    }

    @Override
    protected File doInBackground(Void... voids) {
            // For example, a 1080x1920 capture with a 75 px status bar becomes a 1080x1845 bitmap
            // starting at row 75.
            Bitmap b = Bitmap.createBitmap(mainBitmap, 0, statusBarHeight, mainBitmap.getWidth(), mainBitmap.getHeight() - statusBarHeight);
            File snapshot = saveSnapshotToDisk(b);
            return snapshot;
    }

    private File saveSnapshotToDisk(Bitmap snapshot) {
        File mediaStorageDir = new File(mActivity.getFilesDir(), "instabug");
        mediaStorageDir.mkdirs();
        // Unique names come from the current time in milliseconds plus the activity's class name
        // relative to its package, such as bug_<millis>_MainActivity.png.
        File file = new File(mediaStorageDir, "bug_" + System.currentTimeMillis() + "_" + mActivity.getLocalClassName() + ".png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            LL.d("Image Path", file.getAbsolutePath());
            // PNG is lossless, so the quality value of 100 has no effect.
            snapshot.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            // Recycling happens only after the file is written and closed, and a failure while
            // recycling still returns the written file.
            try {
                if (mainBitmap != null && !mainBitmap.isRecycled()) {
                    mainBitmap.recycle();
                }

                if (dialogBitmap != null && !dialogBitmap.isRecycled()) {
                    dialogBitmap.recycle();
                }

                if (extraBitmap != null && !extraBitmap.isRecycled()) {
                    extraBitmap.recycle();
                }
                return file;
            } catch (Exception e) {
                return file;
            }

        } catch (FileNotFoundException e) {
            LL.e("Instabug", "File not found: " + e.getMessage());
        } catch (IOException e) {
            LL.e("Instabug", "Error accessing file: " + e.getMessage());
        }
        // Reached only when opening or writing the file throws, so the caller receives null.
        return null;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // Runs on the UI thread after the save so the finished task holds no reference to the
        // activity or its views.
        this.mActivity = null;
        this.mDialog = null;
        this.mainView = null;
        this.dialogView = null;
    }
}
