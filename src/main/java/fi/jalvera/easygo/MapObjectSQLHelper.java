/*
 * Opens, and on first use creates, the "mapobjects.db" database, which stores one row per map
 * object with its GUID, timestamp, type, name, group name and x and y coordinates.
 */
package fi.jalvera.easygo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class MapObjectSQLHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "mapobjects.db";
	private static final int DATABASE_VERSION = 6;

	public static final String TABLE = "mapobjects";

	public static final String GUID = "guid";
	public static final String TIMESTAMP = "timestamp";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String GROUPNAME = "groupname";
	public static final String X = "x";
	public static final String Y = "y";

	public MapObjectSQLHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db)
	{
		String sql = "create table " + TABLE + "( " + BaseColumns._ID + " integer primary key autoincrement, "
				+ GUID + " text not null, " + TIMESTAMP + " integer, "
				+ TYPE + " integer, " + NAME + " text not null, " + GROUPNAME + " text not null, "
				+ X + " integer, " + Y + " integer);";
		db.execSQL(sql);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < newVersion)
		{
			String sql = null;

			// Upgrading from a version below 6 empties the table but keeps its schema; from
			// version 6 on, no statement runs, so the stored rows stay.
			if (oldVersion < 6)
			{
				sql = "DELETE FROM " + TABLE;
			}
			
			Log.d("EventsData", "onUpgrade\t: " + sql);
			if (sql != null)
			{
				db.execSQL(sql);
			}
		}
	}
}
