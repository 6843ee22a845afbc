// Stand-in for the Instabug SDK's DBCommand: the report cache, one SQLite table with the upload flags.
package com.instabug.library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.instabug.library.model.BugReport;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class DBCommand {

    private static final String TABLE = "bug_reports";

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "instabug.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, bug_id INTEGER,"
                    + " details TEXT, photo_path TEXT, file_path TEXT, sent INTEGER, file_uploaded INTEGER,"
                    + " photo_uploaded INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static synchronized void insertBugReport(Context context, BugReport bug) {
        SQLiteDatabase db = new Helper(context).getWritableDatabase();
        try {
            ContentValues v = values(bug);
            v.put("details", bug.getBugDetails().toString());
            v.put("photo_path", bug.getPhotoPath());
            v.put("file_path", bug.getFilePath());
            bug.setId(db.insert(TABLE, null, v));
        } finally {
            db.close();
        }
    }

    public static synchronized ArrayList<BugReport> getBugReportsCache(Context context) {
        SQLiteDatabase db = new Helper(context).getReadableDatabase();
        ArrayList<BugReport> list = new ArrayList<BugReport>();
        Cursor c = db.query(TABLE, new String[]{"_id", "bug_id", "details", "photo_path", "file_path", "sent",
                "file_uploaded", "photo_uploaded"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                BugReport bug = new BugReport(new JSONObject(c.getString(2)), c.getString(3), c.getString(4));
                bug.setId(c.getLong(0));
                bug.setBugID(c.getLong(1));
                bug.setSent(c.getInt(5));
                bug.setFileUploaded(c.getInt(6));
                bug.setPhotoUploaded(c.getInt(7));
                list.add(bug);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
            db.close();
        }
        return list;
    }

    public static synchronized boolean updateBugReport(Context context, BugReport bug) {
        SQLiteDatabase db = new Helper(context).getWritableDatabase();
        try {
            return db.update(TABLE, values(bug), "_id = ?", new String[]{Long.toString(bug.getId())}) == 1;
        } finally {
            db.close();
        }
    }

    public static synchronized boolean deleteBugReport(Context context, BugReport bug) {
        SQLiteDatabase db = new Helper(context).getWritableDatabase();
        try {
            return db.delete(TABLE, "_id = ?", new String[]{Long.toString(bug.getId())}) == 1;
        } finally {
            db.close();
        }
    }

    private static ContentValues values(BugReport bug) {
        ContentValues v = new ContentValues();
        v.put("bug_id", bug.getBugID());
        v.put("sent", bug.getSent());
        v.put("file_uploaded", bug.getFileUploaded());
        v.put("photo_uploaded", bug.getPhotoUploaded());
        return v;
    }
}
