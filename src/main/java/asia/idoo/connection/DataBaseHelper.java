/*
 * Opens the app's SQLite database at version 1 and builds its one table, notis, on the first open;
 * createDataBase forces that open by getting a writable database, which runs onCreate when needed,
 * and then closes it.
 */
package asia.idoo.connection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "warningme.db";
	private static final int DB_VERSION = 1;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Tạo csdl với bảng notis
	 */
	public void createDataBase() throws IOException {
		SQLiteDatabase db = this.getWritableDatabase();
		db.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the primary key, so a second row with the same id breaks the constraint.
		db.execSQL("CREATE TABLE notis (id TEXT PRIMARY KEY, name TEXT, address TEXT, "
				+ "cate_code TEXT, time TEXT, lat TEXT, lng TEXT, count INTEGER, "
				+ "ordering INTEGER, create_time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
