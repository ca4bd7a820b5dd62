/*
 * Stores the license state in one row of a SQLite table with username, session, validto and level
 * columns. checkDB forces the table to hold exactly one row, resetting it to empty strings and
 * zeros when the count is anything else; the getters read that row only when exactly one exists,
 * and the setters update every row without a filter. Each method opens the database and closes it
 * before returning, so no handle is kept between calls.
 */
package fi.jalvera.easygo.licensing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LicensingSQLHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "licensing.db";
	private static final int DATABASE_VERSION = 1;
	
	public static final String TABLE = "licensing";
	public static final String USERNAME = "username";
	public static final String SESSION = "session";
	public static final String VALIDTO = "validto";
	public static final String LEVEL = "level";
	
	public LicensingSQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The not null constraints on username and session mean setUsername and setSession cannot
		// store null; callers use empty strings instead.
		String sql = "create table " + TABLE + "( " +
				"_id integer primary key autoincrement, " +
				USERNAME + " text not null, " + 
				SESSION + " text not null, " + 
				VALIDTO + " integer, " +
				LEVEL + " integer);";
		Log.d("EventsData", "onCreate: " + sql);
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < newVersion)
		{		
			String sql = "";
			Log.d("EventsData", "onUpgrade\t: " + sql);
			if (sql != null)
			{
				db.execSQL(sql);
			}
		}
	}
	
	public void checkDB() {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] columns = {USERNAME};
		Cursor cursor = db.query(TABLE, columns, null, null, null, null, null);
		// Zero rows, as right after onCreate, or more than one row both lead to a full reset; an
		// existing single row is left untouched.
		if( cursor.getCount() != 1 )
		{
			String sql = "DELETE FROM " + TABLE;
			db.execSQL(sql);
			sql = "INSERT INTO " + TABLE + " (username, session, validto, level) VALUES (\"\", \"\", 0, 0)";
			db.execSQL(sql);
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * Same reset as checkDB but unconditional, discarding any saved username, session and level.
	 */
	public void clearDB() {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "DELETE FROM " + TABLE;
		db.execSQL(sql);
		sql = "INSERT INTO " + TABLE + " (username, session, validto, level) VALUES (\"\", \"\", 0, 0)";
		db.execSQL(sql);
		db.close();
	}
	
	public synchronized String getUsername() {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] columns = {USERNAME};
		Cursor cursor = db.query(TABLE, columns, null, null, null, null, null);
		String tmpUsername = null;
		// With zero or several rows null is returned, which LicensingManager.login treats like an
		// empty username.
		if( cursor.getCount() == 1 )
		{
			cursor.moveToFirst();
			tmpUsername = cursor.getString(0);
			cursor.close();
			db.close();
		}
		else
		{
			cursor.close();
			db.close();
		}
		return tmpUsername;
	}
	
	public synchronized void setUsername( String username ) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(USERNAME, username);
		// No where clause, so the value goes to every row; with no row present nothing is written.
		db.update(TABLE, values, null, null);
		db.close();
	}
	
	public boolean isValid() {
		
		// to be implemented
		
		return false;
	}
	
	public String getSession() {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] columns = {SESSION};
		Cursor cursor = db.query(TABLE, columns, null, null, null, null, null);
		String tmpSession = null;
		if( cursor.getCount() == 1 )
		{
			cursor.moveToFirst();
			tmpSession = cursor.getString(0);
			cursor.close();
			db.close();
		}
		else
		{
			cursor.close();
			db.close();
		}
		return tmpSession;
	}
	
	public void setSession( String session ) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(SESSION, session);
		db.update(TABLE, values, null, null);
		db.close();
	}
	
	public int getLevel() {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] columns = {LEVEL};
		Cursor cursor = db.query(TABLE, columns, null, null, null, null, null);
		// -1 marks a missing or duplicated row, since a stored level starts at 0.
		int tmpLevel = -1;
		if( cursor.getCount() == 1 )
		{
			cursor.moveToFirst();
			tmpLevel = cursor.getInt(0);
			cursor.close();
			db.close();
		}
		else
		{
			cursor.close();
			db.close();
		}
		return tmpLevel;
	}
	
	public void setLevel( int level ) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(LEVEL, level);
		db.update(TABLE, values, null, null);
		db.close();
	}
	
}
