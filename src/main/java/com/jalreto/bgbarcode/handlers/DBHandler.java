/*
 * Stores a scan history in one SQLite table, "history", in history.db. The helper opens the
 * database lazily: the first getWritableDatabase or getReadableDatabase call runs onCreate, or
 * runs onUpgrade if the version has risen. Rows are added one at a time and deleted by id. Queries
 * hand back open cursors whose columns are read through the public KEY_ constants.
 */
package com.jalreto.bgbarcode.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DBHandler extends SQLiteOpenHelper {
	public static final String KEY_ID = "id";
	public static final String KEY_PRODUCT_NAME = "name";
	public static final String KEY_PRODUCT_CODE = "code";
	public static final String KEY_PRODUCT_CODE_TYPE = "type";
	public static final String KEY_PRODUCT_DATE = "date";
	public static final String KEY_PRODUCT_VALID = "valid";
	// Logcat tag
	private static final String LOG = "DatabaseHelper";
	// Database Version
	private static final int DATABASE_VERSION = 1;
	// Database Name
	private static final String DATABASE_NAME = "history.db";
	// Table Names
	private static final String TABLE_HISTORY = "history";
	// Table Create Statements
	private static final String CREATE_TABLE_HISTORY = "CREATE TABLE "
			+ TABLE_HISTORY + " (" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_PRODUCT_NAME + " TEXT," + KEY_PRODUCT_CODE + " TEXT,"
			+ KEY_PRODUCT_CODE_TYPE + " TEXT," + KEY_PRODUCT_DATE + " TEXT,"
			+ KEY_PRODUCT_VALID + " TEXT)";

	/**
	 * Nothing is opened here; the database file is created or upgraded only when a method first
	 * asks for it.
	 */
	public DBHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e(LOG, "DB handler onCreate");
		db.execSQL(CREATE_TABLE_HISTORY);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e(LOG, "DB handler onUpgrade");
		// Upgrading drops the table, so every stored history row is lost before the empty table is
		// rebuilt.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
		onCreate(db);
	}

	public void addEntry(String name, String code, String type, String date, String valid) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_PRODUCT_NAME, name);
		values.put(KEY_PRODUCT_CODE, code);
		values.put(KEY_PRODUCT_CODE_TYPE, type);
		values.put(KEY_PRODUCT_DATE, date);
		values.put(KEY_PRODUCT_VALID, valid);

		// The only constraint is the id primary key, which is not supplied, so SQLite assigns a
		// new id and the same code can be stored many times. The insert result is not returned, so
		// a failure is not reported to the caller.
		db.insertWithOnConflict(TABLE_HISTORY, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	public Cursor getEntry(String code){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_HISTORY + " WHERE "
				+ KEY_PRODUCT_CODE + " = ?";
		Log.e(LOG, selectQuery);
		// The code is bound as a parameter rather than spliced into the SQL; a null code becomes
		// the text "null" through String.valueOf.
		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(code) });
		return c;
	}

	public void deleteEntry(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// An id that matches no row deletes nothing and raises no error.
		db.delete(TABLE_HISTORY, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	public Cursor getAllEntries() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_HISTORY;
		Log.e(LOG, selectQuery);
		// The cursor covers every row in no guaranteed order, and the caller must close it.
		Cursor c = db.rawQuery(selectQuery, null);
		return c;
	}

}
