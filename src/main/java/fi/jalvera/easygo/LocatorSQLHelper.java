/*
 * Opens, and on first use creates, the "locators.db" database, which holds one row per locator
 * device with its name, phone number, IMEI and tracking settings. Other code, such as
 * LocatorParser, reads it through the public column-name constants.
 */
package fi.jalvera.easygo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class LocatorSQLHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "locators.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already have the
	 * database.
	 */
	private static final int DATABASE_VERSION = 6;

	public static final String TABLE = "locators";

	public static final String TYPE = "type";
	public static final String OPER = "oper";
	public static final String NAME = "name";
	public static final String IMEI = "imei";
	/**
	 * LocatorParser matches this column by suffix, so stored numbers may keep any prefix.
	 */
	public static final String TELNUM = "telnum";
	public static final String CONNTYPE = "conntype";
	public static final String TRCSTATE = "trcstate";
	public static final String GPSSETTING = "gpssetting";
	public static final String ISADMIN = "isadmin";
	public static final String INTERVALSEC = "intervalsec";
	public static final String INTERVALMIN = "intervalmin";
	public static final String DURATIONMIN = "durationmin";

	public LocatorSQLHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db)
	{
		// Columns left out of an insert take the defaults given here: gpssetting 0, intervalsec 0,
		// intervalmin 1 and durationmin 300.
		String sql = "create table " + TABLE + "( " + BaseColumns._ID + " integer primary key autoincrement, "
				+ TYPE + " integer, " + NAME + " text not null, " + CONNTYPE + " integer, " + IMEI + " text not null, "
				+ TELNUM + " text not null, " + OPER + " integer, " 
				+ TRCSTATE + " integer, " + ISADMIN + " integer, " + GPSSETTING + " integer DEFAULT 0, " +
				INTERVALSEC + " integer DEFAULT 0, " + INTERVALMIN + " integer DEFAULT 1, " + DURATIONMIN + " integer DEFAULT 300);";
		Log.d("EventsData", "onCreate: " + sql);
		db.execSQL(sql);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < newVersion)
		{
			String sql = null;

			// Every version increase drops the table with all its rows and rebuilds it empty
			// through onCreate.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);


			Log.d("EventsData", "onUpgrade\t: " + sql);
			if (sql != null)
			{
				db.execSQL(sql);
			}
		}
	}
}
