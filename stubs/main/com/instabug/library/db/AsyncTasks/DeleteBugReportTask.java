// Stand-in for the Instabug SDK's DeleteBugReportTask: drops a finished report and its files from the cache.
package com.instabug.library.db.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.instabug.library.db.DBCommand;
import com.instabug.library.model.BugReport;

import java.io.File;

public class DeleteBugReportTask extends AsyncTask<BugReport, Void, Boolean> {

    private final Context context;

    public DeleteBugReportTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(BugReport... bugs) {
        BugReport bug = bugs[0];
        if (bug.getPhotoPath() != null) new File(bug.getPhotoPath()).delete();
        if (bug.getFilePath() != null) new File(bug.getFilePath()).delete();
        return DBCommand.deleteBugReport(context, bug);
    }
}
