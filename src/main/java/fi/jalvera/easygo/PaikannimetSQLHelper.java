/*
 * Creates and upgrades a local SQLite table of place names with word, definition and integer
 * coordinate columns. onCreate builds the table on first open. onUpgrade empties it whenever the
 * stored version is lower than DATABASE_VERSION.
 */
package fi.jalvera.easygo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class PaikannimetSQLHelper extends SQLiteOpenHelper {
	public static final String TABLE = "paikannimet";
	public static final String WORD = "word";
	public static final String DEFINITION = "definition";
	public static final String XCOORD = "xcoord";
	public static final String YCOORD = "ycoord";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int DATABASE_VERSION = 8; 
	private static final String DATABASE_NAME = "paikannimet.db";
	
	public PaikannimetSQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is an autoincrement primary key; word and definition are required, and the
		// coordinates may be null.
		final String DICTIONARY_TABLE_CREATE = "create table "
				+ TABLE + "( " + BaseColumns._ID
				+ " integer primary key autoincrement, "
				+ WORD + " text not null, "
				+ DEFINITION + " text not null, "
				+ XCOORD + " integer, "
				+ YCOORD + " integer);";
		db.execSQL(DICTIONARY_TABLE_CREATE);
		
		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade deletes every row but keeps the table and its columns as they were.
		if (oldVersion < newVersion) {
			String sql = "DELETE FROM paikannimet";
			Log.d("EventsData", "onUpgrade\t: " + sql);
			if (sql != null) {
				db.execSQL(sql);	
			}
		}		
	}
}
