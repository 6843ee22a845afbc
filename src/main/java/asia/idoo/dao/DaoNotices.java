/*
 * Stores notices in the SQLite table notis and maps rows back to NoticeEntity objects, opening a
 * database handle inside each method. saveEntity looks the id up with getEntity to choose between
 * update and insert. A new row takes the next ordering from getLastOrdering and gets a create_time
 * stamp. deleteEntityByIDs removes the listed ids, then prunes rows stamped ten or more minutes
 * ago.
 */
package asia.idoo.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import asia.idoo.connection.DataBaseHelper;
import asia.idoo.entity.NoticeEntity;

import java.util.ArrayList;
import java.util.List;

public class DaoNotices extends DataBaseHelper {

	// TABLE
	final String TABLE = "notis";
	final String KEY = "id";
	final String NAME = "name";
	final String ADDRESS = "address";
	final String CATE_CODE = "cate_code";
	final String TIME = "time";
	final String LAT = "lat";
	final String LNG = "lng";
	final String COUNT = "count";
	final String ORDERING = "ordering";

	public DaoNotices(Context context) {
		super(context);
	}

	public List<NoticeEntity> getAll() {
		List<NoticeEntity> entities = new ArrayList<NoticeEntity>();
		SQLiteDatabase sqlite = this.getWritableDatabase();

		// Newest time first; the ordering column is selected but not passed to the entity.
		Cursor objCursor = sqlite.query(TABLE, new String[] { KEY, NAME,
				ADDRESS, CATE_CODE, TIME, LAT, LNG, COUNT, ORDERING }, null,
				null, null, null, TIME + " desc", null);

		if (objCursor.moveToFirst()) {
			do {
				// Arguments come from columns in this order: id, cate_code, name, time, lat, lng,
				// address, count. Lat, lng and count are read as strings and parsed, so a null or
				// non-numeric value throws.
				entities.add(new NoticeEntity(objCursor.getString(0), objCursor
						.getString(3), objCursor.getString(1), objCursor
						.getString(4), Double.parseDouble(objCursor.getString(5)),
						Double.parseDouble(objCursor.getString(6)), objCursor
								.getString(2), Integer.parseInt(objCursor
								.getString(7))));
			} while (objCursor.moveToNext());
		}

		objCursor.close();
		sqlite.close();

		return entities;
	}

	public int getLastOrdering() {
		SQLiteDatabase sqlite = this.getWritableDatabase();
		// Only the row with the highest ordering is fetched (limit 1).
		Cursor objCursor = sqlite.query(TABLE, new String[] { ORDERING }, null,
				null, null, null, ORDERING + " desc", "1");
		int ordering = 0;
		if (objCursor != null) {
			if (objCursor.moveToFirst()) {
				ordering = Integer.parseInt(objCursor.getString(0));
			}
		}
		objCursor.close();
		sqlite.close();

		// Result is the highest stored value plus one: an empty table yields 1, and a highest
		// value of 7 yields 8.
		ordering = ordering + 1;
		return ordering;
	}

	public NoticeEntity getEntity(String id) {
		NoticeEntity entity = null;
		SQLiteDatabase sqlite = this.getReadableDatabase();

		Cursor objCursor = sqlite.query(TABLE, new String[] { KEY, NAME,
				ADDRESS, CATE_CODE, TIME, LAT, LNG, COUNT, ORDERING }, KEY
				+ "=?", new String[] { String.valueOf(id) }, null, null, null,
				null);

		if (objCursor != null) {
			if (objCursor.moveToFirst()) {
				entity = new NoticeEntity(objCursor.getString(0), objCursor
						.getString(3), objCursor.getString(1),
						objCursor.getString(4), Double.parseDouble(objCursor
								.getString(5)), Double.parseDouble(objCursor
								.getString(6)), objCursor.getString(2),
						Integer.parseInt(objCursor.getString(7)));
			}
			objCursor.close();
			sqlite.close();
		}
		return entity;
	}

	public String saveEntity(NoticeEntity entity) {
		// The lookup decides the branch. An update keeps the stored ordering and create_time,
		// while an insert sets both.
		NoticeEntity ent = getEntity(entity.getNoticeId());

		ContentValues value = new ContentValues();
		value.put(KEY, entity.getNoticeId());
		value.put(NAME, entity.getNoticeName());
		value.put(ADDRESS, entity.getNoticeAddress());
		value.put(CATE_CODE, entity.getNoticeCateCode());
		value.put(TIME, entity.getNoticeTime());
		value.put(LAT, entity.getNoticeLat());
		value.put(LNG, entity.getNoticeLng());
		value.put(COUNT, entity.getNoticeSum());

		if (ent != null) {
			SQLiteDatabase sqlite = this.getWritableDatabase();
			sqlite.update(TABLE, value, KEY + " = ?",
					new String[] { String.valueOf(entity.getNoticeId()) });
			sqlite.close();
		} else {
			// getLastOrdering runs before the insert so the new row gets the highest value plus
			// one.
			value.put(ORDERING, getLastOrdering());
			SQLiteDatabase sqlite = this.getWritableDatabase();
			sqlite.insert(TABLE, null, value);
			sqlite.close();
			// Get time system
			SQLiteDatabase db = this.getWritableDatabase();
			// create_time is set by a second statement after the insert; the ten-minute prune in
			// deleteEntityByIDs depends on this stamp.
			db.execSQL("update notis set create_time = datetime('now', 'localtime') where id = ?",
					new Object[] { entity.getNoticeId() });
			db.close();// Closing database connection
		}
		return entity.getNoticeId();
	}

	public int updateContact(NoticeEntity entity) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(LAT, entity.getNoticeLat());
		values.put(LNG, entity.getNoticeLng());

		// updating row
		return db.update(TABLE, values, KEY + " = ?",
				new String[] { String.valueOf(entity.getNoticeId()) });
	}

	public int getEntityCount() {
		String countQuery = "SELECT  * FROM " + TABLE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		// Count is taken from a cursor over every row rather than from SQL COUNT.
		int n = cursor.getCount();
		cursor.close();
		db.close();

		return n;
	}

	public void deleteEntityByIDs(String ids) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (!(ids.isEmpty() || ids.equals(""))) {
			// One bound placeholder per comma-separated id
			String[] idArray = ids.split(",", -1);
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < idArray.length; i++) {
				if (i > 0) {
					placeholders.append(", ");
				}
				placeholders.append("?");
			}
			String fmt = "DELETE FROM " + TABLE + " WHERE " + KEY + " IN (%s);";

			// For "a,b" this runs DELETE FROM notis WHERE id IN (?, ?); with both ids bound as
			// arguments.
			db.execSQL(String.format(fmt, placeholders), idArray);
			
			db.close();
		}

		//Delete 10p before current time
		SQLiteDatabase dbP = this.getWritableDatabase();
        // Runs whether or not any ids were given, removing every row whose create_time is at least
        // ten minutes before local now.
        dbP.execSQL("DELETE FROM notis WHERE create_time <= datetime('now', 'localtime', '-10 minutes');");
        dbP.close();
	}
	
	public void deleteEntity() {
		SQLiteDatabase db = this.getWritableDatabase();
		
        // Clears every row, so the next insert gets ordering 1 from getLastOrdering.
        db.execSQL("DELETE FROM " + TABLE);
        db.close();
	}
	
	
	public void deleteEntity(NoticeEntity entity) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE, KEY + " = ?", new String[] { String.valueOf(entity.getNoticeId()) });
		db.close();
	}
}
