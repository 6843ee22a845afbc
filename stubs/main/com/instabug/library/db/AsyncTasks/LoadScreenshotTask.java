// Stand-in for the Instabug SDK's LoadScreenshotTask: decodes the screenshot file in the background.
package com.instabug.library.db.AsyncTasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

public class LoadScreenshotTask extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... paths) {
        return BitmapFactory.decodeFile(paths[0]);
    }
}
