// Stand-in for the Instabug SDK's DeleteScreenshotTask: removes the screenshot file in the background.
package com.instabug.library.db.AsyncTasks;

import android.os.AsyncTask;

import java.io.File;

public class DeleteScreenshotTask extends AsyncTask<String, Void, Boolean> {

    @Override
    protected Boolean doInBackground(String... paths) {
        return paths[0] != null && new File(paths[0]).delete();
    }
}
