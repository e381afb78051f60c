/*
 * Maps one row of the SQLite "notification" table to and from a plain object: getContentValues
 * builds the column map that save writes, and loadFrom reads a cursor whose column order must
 * match the SELECT in loadNotifications. Static helpers count rows, find the newest "created"
 * value and delete rows. cleanNotifications chains getLastCreatedTime and deleteOlderThan, so the
 * retention window is counted back from the newest stored row, not from the current clock. Intents
 * are stored in the "intent" blob column as marshalled Parcel bytes through intentToByteArray and
 * byteArrayToIntent.
 */
package com.taldetra.mob.android.scheduler.db.model;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;

public class Notification {
	private long id;
	private String title;
	private String text;
	private byte[] intent;
	private String notificationType;
	private long groupId;
	private long time;
	private String bgColor;
	private String mainIcon;
	private String smallIcon;

	public long save(SQLiteDatabase db) {
		return insert(db);
	}

	private long insert(SQLiteDatabase db) {
		ContentValues cv = getContentValues();
		try {
			// A constraint violation is caught and reported as -1, so callers see the same value
			// either way and no exception escapes.
			return db.insertOrThrow("notification", "_id", cv);
		} catch (SQLiteConstraintException ce) {
			Log.w("taldetra-scheduler", "already inserted", ce);
			return -1;
		}
	}

	public static ArrayList<Notification> loadNotifications(SQLiteDatabase db) {
		Cursor c = null;
		ArrayList<Notification> results = new ArrayList<Notification>();

		try {
			String sql = "SELECT _id, title, text, intent, notification_type, bg_color, main_icon_path, small_icon_path, created, group_id FROM notification ORDER BY created DESC";
			// A closed database yields an empty list instead of an exception from rawQuery.
			if (!db.isOpen()) {
				Log.e("taldetra-scheduler", "db is not open?!");
				return results;
			}
			c = db.rawQuery(sql, null);
			Log.e("taldetra-scheduler", sql +" -> count = " + c.getCount());
			// The do-while reads the current row before moving, so it must only start after
			// moveToFirst succeeded on a non-empty cursor.
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					Notification i = new Notification().loadFrom(c);
					results.add(i);
				} while (c.moveToNext());
			}
		} catch (Throwable e) {
			Log.e("notification-app", "Error trying to load all items", e);
			return results;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return results;
	}

	public static int cleanNotifications(SQLiteDatabase db, int keepNotificationOfNDays) {
		// A value of -1 turns cleaning off and reports 0 deleted rows.
		if(keepNotificationOfNDays == -1){
			return 0;
		}
		long lastCreatedTime = getLastCreatedTime(db);
		// Example: newest created 10,000,000,000 and 2 days gives cutoff 10,000,000,000 -
		// 172,800,000 = 9,827,200,000; with 0 days only rows older than the newest one are
		// removed.
		long cutoff = lastCreatedTime - DateUtils.DAY_IN_MILLIS * keepNotificationOfNDays;

		return deleteOlderThan(db, cutoff);
	}

	public static long getLastCreatedTime(SQLiteDatabase db) {
		long result = 0;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT max(created) FROM notification", null);
			c.moveToFirst();
			// If the query throws, result stays 0.
			result = c.getLong(0);
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Error getLastCreatedTime", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}
	
	public static int getCount(SQLiteDatabase db) {
		int result = 0;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT count(1) FROM notification", null);
			c.moveToFirst();
			result = c.getInt(0);
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Error counting notifications", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	public static int deleteOlderThan(SQLiteDatabase db, long created) {
		Log.e("taldetra-scheduler", "Error deleting notifications older than[" + created+"]");
		int res = 0;
		try {
			// The comparison is strict, so rows whose created equals the cutoff survive.
			res = db.delete("notification", "created < " + created, null);
		} catch (Exception e1) {
			Log.e("taldetra-scheduler", "Error deleting notifications older than", e1);
		}
		return res;
	}

	public static int deleteById(SQLiteDatabase db, long id) {
		int res = 0;
		try {
			res = db.delete("notification", "_id = " + id, null);
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Error deleting single notification", e);
		}
		return res;
	}

	public static int deleteAll(SQLiteDatabase db) {
		int res = 0;
		try {
			res = db.delete("notification", null, null);
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Error deleting all notifications", e);
		}
		return res;
	}

	/**
	 * Indices follow the SELECT in loadNotifications, where created is 8 and group_id is 9, not
	 * the field order; returning this lets it chain after new Notification().
	 */
	public Notification loadFrom(Cursor c) {
		this.id = c.getLong(0);
		this.title = c.getString(1);
		this.text = c.getString(2);
		this.intent = c.getBlob(3);
		this.notificationType = c.getString(4);
		this.bgColor = c.getString(5);
		this.mainIcon = c.getString(6);
		this.smallIcon = c.getString(7);
		this.time = c.getLong(8);
		this.groupId = c.getLong(9);
		return this;
	}

	private ContentValues getContentValues() {
		// id is not put, so the database assigns _id on insert.
		ContentValues cv = new ContentValues();
		cv.put("text", text);
		cv.put("title", title);
		cv.put("created", time);
		cv.put("intent", intent);
		cv.put("bg_color", bgColor);
		cv.put("main_icon_path", mainIcon);
		cv.put("small_icon_path", smallIcon);
		cv.put("notification_type", getNotificationType());
		cv.put("group_id", getGroupId());
		return cv;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;	
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setIntent(byte[] intent) {
		this.intent = intent;
	}

	public long getId() {
		return this.id;
	}

	public String getText() {
		return this.text;
	}

	public String getTitle() {
		return this.title;
	}

	public byte[] getIntent() {
		return this.intent;
	}

	public long getGroupId() {
		return this.groupId;
	}

	public long getTime() {
		return time;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getMainIcon() {
		return mainIcon;
	}

	public String getSmallIcon() {
		return smallIcon;
	}

	public String getNotificationType() {
		return notificationType;
	}

	public void setMainIcon(String mainIcon) {
		this.mainIcon = mainIcon;
	}

	public void setSmallIcon(String smallIcon) {
		this.smallIcon = smallIcon;
	}

	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}
	
	public static byte[] intentToByteArray(Intent intent) {
		// writeValue writes a type tag before the Intent, so the bytes can only be read back with
		// readValue; marshall is called before recycle returns the Parcel to the pool.
		Parcel p = Parcel.obtain();
		p.writeValue(intent);
		byte[] bytes =p.marshall();
		p.recycle();
		return bytes;
	}
	
	public static Intent byteArrayToIntent(byte[] bytes) {
		Parcel p = Parcel.obtain();
		p.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the read position at the end, so it must be reset to 0 or readValue
		// would find no data; the cast throws if the bytes held another type.
		p.setDataPosition(0);
		Object temp  = p.readValue(Intent.class.getClassLoader());
		p.recycle();
		return (Intent) temp;
	}

}
