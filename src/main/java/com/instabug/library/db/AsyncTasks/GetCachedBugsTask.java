/*
 * Reads the cached bug reports through DBCommand on an AsyncTask background thread and returns the
 * list, or null when the read throws.
 */
package com.instabug.library.db.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.instabug.library.db.DBCommand;
import com.instabug.library.model.BugReport;

import java.util.ArrayList;

public class GetCachedBugsTask extends AsyncTask<Void, Void, ArrayList<BugReport>> {

    private Context context;

    public GetCachedBugsTask(Context context){
        this.context = context;
    }

    @Override
    protected ArrayList<BugReport> doInBackground(Void... params) {
        try {
            return DBCommand.getBugReportsCache(context);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // An AsyncTask instance runs only once, so clearing the field after the read loses
            // nothing and the finished task no longer holds the Context.
            context = null;
        }
        return null;
    }
}
