/*
 * Opens and creates the SQLite file that holds the locationmsg table, and publishes the table and
 * column names for other code to use. onCreate builds the table with an autoincrement _id, integer
 * tyyppi and aika, and text columns viesti, telnum and imei that must not be null.
 */
package fi.jalvera.easygo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class LocationMessageSQLHelper extends SQLiteOpenHelper {
    
	private static final String DATABASE_NAME = "locationmsg.db";
    private static final int DATABASE_VERSION = 2;
    
    public static final String TABLE = "locationmsg";
    public static final String TELNUM = "telnum";
    public static final String TYPE = "tyyppi";
    public static final String MESSAGE = "viesti";
    public static final String DATE = "aika";
    public static final String IMEI = "imei";
    
    public LocationMessageSQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
            String sql = "create table " + TABLE + "( "
            				+ BaseColumns._ID + " integer primary key autoincrement, "
            				+ TYPE + " integer, "
            				+ MESSAGE + " text not null, "
            				+ TELNUM + " text not null, "
            				+ IMEI + " text not null, "
            				+ DATE + " integer"
            				+ ");";
            Log.d("EventsData", "onCreate: " + sql);
            db.execSQL(sql);
        
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {

    	if (oldVersion < newVersion) {
        	
    		String sql = null;
	
	
	    	// Moving up from version 1 only empties the table and leaves its schema as it is; an
	    	// upgrade from any other older version runs no statement.
	    	if (oldVersion == 1) {
	        	sql = "DELETE FROM "+TABLE;
	        }
	        
	        
	    	Log.d("EventsData", "onUpgrade\t: " + sql);
	        if (sql != null) {
	            db.execSQL(sql);
	    	}
    	}
    }
}
