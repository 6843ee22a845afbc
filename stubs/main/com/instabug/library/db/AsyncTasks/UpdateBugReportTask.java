// Stand-in for the Instabug SDK's UpdateBugReportTask: writes a report's upload flags to the cache in the background.
package com.instabug.library.db.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.instabug.library.db.DBCommand;
import com.instabug.library.model.BugReport;

public class UpdateBugReportTask extends AsyncTask<BugReport, Void, Boolean> {

    private final Context context;

    public UpdateBugReportTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(BugReport... bugs) {
        return DBCommand.updateBugReport(context, bugs[0]);
    }
}
