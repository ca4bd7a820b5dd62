/*
 * Lists the stored location messages, newest first, and lets the user view one, show it on the
 * map, delete it or delete them all. On open, cleanUpDB prunes the locationmsg table to its newest
 * MAXMESSAGES rows, then updateList builds two index-aligned arrays: the row ids, and display
 * strings that pair a locator name (looked up by telnum in locators) with the message time. A tap
 * or long press opens a context menu, and the adapter position maps back to a database id through
 * locationsIDs. Each delete goes through a confirmation dialog and ends by rebuilding the list.
 */
package fi.jalvera.easygo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationMessageList extends ListActivity {

	/**
	 * Number of newest rows, ordered by aika, that cleanUpDB keeps; rows past this count are
	 * deleted when the screen opens.
	 */
	final int MAXMESSAGES = 25;
	/**
	 * Display strings for the list, index-aligned with locationsIDs: entry i is shown for the row
	 * whose _id is locationsIDs[i].
	 */
	String[] locations;
	LocationMessageSQLHelper locationsData;
	LocatorSQLHelper locatorData;
	int[] locationsIDs;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.locationmessagelist);
        setTitle("Sijaintiviestit");
        // Pruning runs before updateList so the list is built only from the rows that remain.
        cleanUpDB();
        updateList();
    }
    
    /**
     * Walks the rows newest first and deletes every row after the first MAXMESSAGES. Example: with
     * 30 rows the count check passes, rows 1 to 25 are skipped and rows 26 to 30, the five oldest,
     * are deleted; with 25 rows or fewer nothing is touched. The arrays allocated here are
     * replaced by updateList.
     */
    private void cleanUpDB() {
    	locationsData = new LocationMessageSQLHelper(this);
        SQLiteDatabase db = locationsData.getReadableDatabase();
        String[] columns	= { "_id" };    
	 	Cursor cursor = db.query("locationmsg", columns, null, null, null, null, "aika DESC");
	 	locationsIDs = new int[cursor.getCount()];
	 	locations = new String[cursor.getCount()];
	 	int db_id = 0;
	 	int tmpCount = 0;
	 	if(cursor.getCount()>MAXMESSAGES) {
	 		while(cursor.moveToNext()) {
		 		db_id = cursor.getInt(0);
		 		if(++tmpCount>MAXMESSAGES) {
		 			db.delete("locationmsg", "_id="+db_id, null);
		 		}
		 	}
		}
	 	cursor.close();
        locationsData.close();
        locationsData = null;
    }
    
    /**
     * Rebuilds both arrays from locationmsg, newest first, and installs a new adapter. It runs on
     * open and after every delete, so it also re-registers the click listener and context menu
     * each time. The database work runs under the activity's monitor, so two calls cannot fill the
     * arrays at the same time.
     */
    private void updateList() {
    	int tmpCount = 0;
    	
    	// SYNCRONIZE ALL CODE BELOW!
    	synchronized (this) {
    	
	    	// LOCATORS TABLE 
    		locatorData = new LocatorSQLHelper(this);
	    	SQLiteDatabase ldb = locatorData.getReadableDatabase();
	        String[] lcolumns	= { "name" };    
	    	
	        // LOCATIONMSG TABLE
	        locationsData = new LocationMessageSQLHelper(this);
	        SQLiteDatabase db = locationsData.getReadableDatabase();
	        String[] columns	= { "_id", "aika", "telnum", "tyyppi" };    
		 	Cursor cursor = db.query("locationmsg", columns, null, null, null, null, "aika DESC");
		 	locationsIDs = new int[cursor.getCount()];
		 	locations = new String[cursor.getCount()];
		 	
		 	int db_id = 0;
		 	Date tmpDate;
		 	String tmpName;
		 	String tmpTelnum;
		 	while(cursor.moveToNext()) {
		 		db_id = cursor.getInt(0);
		 		// tmpCount is the shared index, which keeps locationsIDs and locations aligned row
		 		// by row.
		 		locationsIDs[tmpCount] = db_id;
		 		tmpDate = new Date(cursor.getLong(1)); 
		 		tmpTelnum = cursor.getString(2);
		 		
		 		// LOOK LOCATOR NAME FROM 'LOCATORS'
		 		Cursor lcursor = ldb.query("locators", lcolumns, "telnum=?", new String[]{ tmpTelnum }, null, null, null);
		 		tmpName = null;
	            // A name is taken only when exactly one locators row has this exact telnum; zero
	            // or several matches leave tmpName null.
	            if(lcursor.getCount()==1) {
	            	lcursor.moveToFirst();
	            	tmpName = lcursor.getString(0);
	            }
		 		lcursor.close();
		 		
		 		// Falls back to the phone number when there is no single match or the stored name
		 		// is empty.
		 		if(tmpName==null || tmpName.equals("")) {
		 			tmpName = tmpTelnum;
		 		}
		 		
		 		// Each entry is two lines: the name, then aika (milliseconds) formatted as
		 		// dd.MM.yy HH:mm in the device's time zone.
		 		locations[tmpCount] = tmpName+"\n"+ new SimpleDateFormat("dd.MM.yy HH:mm").format(tmpDate);
		 		tmpCount++;	    		
		 	}
		 	cursor.close();
	        locationsData.close();
	        locationsData = null;
	        
	        // LOCATORS TABLE
	        locatorData.close();
	        locatorData = null;
    	
    	}
    	
 		// ArrayAdapter gives each row an id equal to its position, which onContextItemSelected
 		// uses as the index into locationsIDs.
 		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, locations));
        
 		ListView lv = getListView();
 		lv.setTextFilterEnabled(true);	 	
	 	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	 		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	 			// A plain tap opens the same context menu as a long press.
	 			view.showContextMenu();
	 	    }
	 	});
	 	
	 	this.registerForContextMenu(lv);
	 	
	 	getListView().invalidateViews();
	 	getListView().postInvalidate();
    }
    
    public void removeFromDBConfirm(final int db_id) {
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Haluatko varmasti poistaa sijaintiviestin?")
        	   .setCancelable(true)
        	   .setPositiveButton("Kyllä", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int id) {
        	        	removeFromDB(db_id);
        	        }
        	   })
        	   .setNegativeButton("Ei", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           }
		    });
        
    	AlertDialog alert = builder.create();
        alert.show();
        
    }
    
    /**
     * Deletes one row by _id through its own helper instance, then rebuilds the list so the
     * removed entry disappears.
     */
    private void removeFromDB(int db_id) {
    	LocationMessageSQLHelper locationsData = new LocationMessageSQLHelper(this);
        SQLiteDatabase db = locationsData.getWritableDatabase();
        db.delete("locationmsg", "_id="+db_id, null);
        locationsData.close();
        updateList();
    }
    
    public void removeAllFromDBConfirm() {
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Haluatko varmasti poistaa kaikki sijaintiviestit?")
        	   .setCancelable(true)
        	   .setPositiveButton("Kyllä", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int id) {
        	        	removeAllFromDB();
        	        }
        	   })
        	   .setNegativeButton("Ei", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           }
		    });
        
    	AlertDialog alert = builder.create();
        alert.show();
        
    }
    
    private void removeAllFromDB() {
    	LocationMessageSQLHelper locationsData = new LocationMessageSQLHelper(this);
        SQLiteDatabase db = locationsData.getWritableDatabase();
        // A null where clause deletes every row of locationmsg.
        db.delete("locationmsg", null, null);
        locationsData.close();
        updateList();
    }
    
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Item ids 1 to 4 are the cases handled in onContextItemSelected; all four are offered for
        // every row.
        menu.add(0, 1, 0, "Näytä tiedot");
        menu.add(0, 2, 0, "Näytä kartalla");
        menu.add(0, 3, 0, "Poista");
        menu.add(0, 4, 0, "Poista kaikki");
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	
        switch (item.getItemId()) {
	        case 1:
	        	Intent tempintent2 = new Intent(getApplicationContext(), LocationMessageView.class);
	        	// info.id is the adapter position, mapped here to the row's _id.
	        	tempintent2.putExtra("ID", locationsIDs[(int)info.id]);
	            startActivity(tempintent2);
	            return true;
	        case 2:
	        	Intent tempintent = new Intent();
	        	// Returns the row's _id to the calling activity as a result extra and closes this
	        	// list.
	        	tempintent.putExtra("SHOWLOCATIONMESSAGEONMAP", locationsIDs[(int)info.id]);
	            setResult(RESULT_OK, tempintent);
	            finish();
	            return true;
	        case 3:
	        	removeFromDBConfirm(locationsIDs[(int)info.id]);
	            return true;
	        case 4:
	        	removeAllFromDBConfirm();
	            return true;
	    }
	    return super.onContextItemSelected(item);
    }
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
	 	super.onCreateOptionsMenu(menu);
	 	// Reuses item id 4, so the options menu and the context menu lead to the same
	 	// confirm-then-delete-all path.
	 	menu.add(0, 4, 0, "Poista kaikki");
	 	return true;
    }
									
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case 4: 
			removeAllFromDBConfirm();
			break;
		}

		// Returns true for any item, including ids not handled here.
		return true;
	}	
}
