/*
 * Stores beacons in one SQLite table whose _id is the beacon's own id. open must run first,
 * because every other method uses the writable database it fetches. Callers then add new ids,
 * update known ones, can mark every row disabled, and read all rows back as a Cursor.
 */
package com.lanvitix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's beacons, kept in SQLite and keyed by the beacon's id.
 */
public class DBBeaconsAdapter extends SQLiteOpenHelper {

	private static final String TABLE = "beacons";
	/**
	 * Null until open is called.
	 */
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context ctx) {
		super(ctx, "beacons.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY makes the caller's id the row id, so each id can appear only once.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
				+ "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		db = getWritableDatabase();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// Applies to every row, since there is no where clause; booleans are stored as 1 or 0, so
		// enabled becomes 0.
		values.put("enabled", false);
		db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		return db.query(TABLE, null, null, null, null, null, null);
	}

	public void addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String redirectUrl, String distance, int timeout) {
		// An id already in the table makes the insert fail and return -1 rather than throw;
		// existing rows need updateBeacon.
		db.insert(TABLE, null, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout));
	}

	public void updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String redirectUrl, String distance, int timeout) {
		// Matches on _id only; an id with no row changes nothing and adds nothing.
		db.update(TABLE, values(id, enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout),
				"_id = ?", new String[] { String.valueOf(id) });
	}

	private static ContentValues values(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
