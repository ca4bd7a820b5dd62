/*
 * Shows the rows of the "locators" SQLite table as a filterable list and lets the user pick an
 * action for one of them. updateList reads every row into parallel arrays, binds the names to an
 * ArrayAdapter, and offers to add a locator when the table is empty. A click or long press opens a
 * context menu whose items depend on the row's type, isadmin, conntype and trcstate values. Most
 * items put an action code, the connection type, the row's _id and its telnum into a result
 * Intent, set RESULT_OK and finish. Edit, remove, settings and the "Lisää uusi" options item stay
 * on this screen, and the first three reload the list afterwards.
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
import android.widget.ListAdapter;
import android.widget.ListView;

public class  LocatorList extends ListActivity {

	
	/**
	 * These arrays run in parallel and are indexed by the place in the unfiltered list, so
	 * element i of each one belongs to the same row. updateList rebuilds all of them together.
	 */
	String[] locators;
	String[] locatorTELNUMs;
	int[] locatorIDs;
	int[] locatorTRCSTATEs;
	int[] locatorCONNTYPEs;
	int[] locatorISADMINs;
	int[] locatorTYPEs;
	/**
	 * Helper used by updateList. It is reassigned on each reload and closed once the rows are
	 * read, while removeFromDB opens its own local helper instead of this one.
	 */
	LocatorSQLHelper locatorsData;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.locatorlist);
        setTitle("Paikannettavat laitteet");
        
        // The arrays must be filled before any menu can open, because every context menu handler
        // indexes them.
        updateList();
        
    }
    
    
    /**
     * Reloads the arrays and the adapter from the table. It runs from onCreate, after each delete
     * and on every activity result, so the arrays match the table as of the last of these calls.
     */
    private void updateList () {
    	// Counts the rows read and stays 0 for an empty table, which triggers the add-new prompt
    	// further down.
    	int tmpCount = 0;
        
    	synchronized(this) {
	    	locatorsData = new LocatorSQLHelper(LocatorList.this);
	        SQLiteDatabase db = locatorsData.getReadableDatabase(); 
	       
	        // The order here fixes the cursor indices used in the loop: 0 _id, 1 name, 2 trcstate,
	        // 3 conntype, 4 telnum, 5 isadmin, 6 type.
	        String [] columns = {
	        		"_id", 
	        		"name", 
	        		"trcstate", 
	        		"conntype",
	        		"telnum",
	        		"isadmin",
	        		"type"};
	        // With no selection, grouping or ordering, every row is returned in whatever order
	        // SQLite yields.
	        Cursor cursor = db.query("locators",
	        		columns, null, null, 
	        		null, null, null);
	        
	        // Every array is sized to the cursor's row count, so tmpCount is a valid index for
	        // each row read. With 3 rows each array has length 3, and tmpCount ends at 3.
	        locators = new String[cursor.getCount()];
	        locatorIDs = new int[cursor.getCount()];
	        locatorTRCSTATEs = new int[cursor.getCount()];
	        locatorCONNTYPEs = new int[cursor.getCount()];
	        locatorTELNUMs = new String[cursor.getCount()];
	        locatorISADMINs = new int[cursor.getCount()];
	        locatorTYPEs = new int[cursor.getCount()];
	        while (cursor.moveToNext()) {
	        	int id = cursor.getInt(0);
	        	String title = cursor.getString(1);
	        	int trcstate = cursor.getInt(2);
	        	int conntype = cursor.getInt(3);
	        	String telnum = cursor.getString(4);
	        	int isadmin = cursor.getInt(5);
	        	int type = cursor.getInt(6);
	        	locatorIDs[tmpCount] = id;
	        	locators[tmpCount] = title;
	        	locatorTRCSTATEs[tmpCount] = trcstate;
	        	locatorCONNTYPEs[tmpCount] = conntype;
	        	locatorTELNUMs[tmpCount] = telnum;
	        	locatorISADMINs[tmpCount] = isadmin;
	        	locatorTYPEs[tmpCount] = type;
	        	tmpCount++;
	        }
	        
	        // The cursor is closed before the helper that owns its database.
	        cursor.close();
	        
	        locatorsData.close();
        }
    	// The adapter is built over the locators array itself, so a row shown after filtering
    	// still holds the same String instance that sits in the array.
    	ListAdapter adapter = new ArrayAdapter<String>(this,
    			android.R.layout.simple_list_item_1, locators) {
    		// The id of a row is its index in the arrays, also in a filtered list, whose rows are
    		// the array's own strings.
    		@Override
    		public long getItemId(int position) {
    			// Matches by reference, so the instance found gives its array index. For example,
    			// filtering down to the third locator gives position 0 but id 2. If no instance
    			// matches, the visible position is returned.
    			String item = getItem(position);
    			for (int i = 0; i < locators.length; i++) {
    				if (locators[i] == item) {
    					return i;
    				}
    			}
    			return position;
    		}
    	};
        setListAdapter(adapter);
        
        ListView lv = getListView();
        // Typing filters the rows by name, which is why the menu handlers index the arrays by item
        // id rather than by position.
        lv.setTextFilterEnabled(true);
        
        // A plain click opens the same context menu as a long press
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	  @Override
        	  public void onItemClick(AdapterView<?> parent, View view,
        	    int position, long id) {
        		  // Passes the row's view, so the context menu info carries this row's id.
        		  view.showContextMenu();
        	  }
        	});

        // Registering makes long presses, and the showContextMenu call above, reach
        // onCreateContextMenu with an AdapterContextMenuInfo.
        registerForContextMenu(lv);
    	  
        // With no rows, the user is asked whether to add one. Kyllä opens the empty editor, and Ei
        // only closes the dialog.
        if (tmpCount == 0) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage("Paikannuslaitteita ei löytynyt. Haluatko lisätä uuden paikannuslaitteen?")
        	       .setPositiveButton("Kyllä", new DialogInterface.OnClickListener() {
        	           @Override
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   
        	        	   startEdit(-1);
        	        	   
        	           }
        	       })
        	       .setNegativeButton("Ei", new DialogInterface.OnClickListener() {
        	           @Override
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	       });
        	AlertDialog alert = builder.create();
        	alert.show();
        }
        
		// Redraws the rows so they reflect the newly set adapter.
		getListView().invalidateViews();
		getListView().postInvalidate();
        
    }	
    
    /**
     * tmpid is an index into the arrays. Nothing is deleted until "Kyllä" is pressed.
     */
    private void removeFromDBConfirm(final int tmpid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("Haluatko varmasti poistaa laitteen?")
    	       .setCancelable(true)
    	       .setPositiveButton("Kyllä", new DialogInterface.OnClickListener() {
    	           @Override
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   // The delete and reload run before the dialog is dismissed.
    	        	   removeFromDB(tmpid);
    	        	   dialog.dismiss();
    	           }
    	       })
    	       .setNegativeButton("Ei", new DialogInterface.OnClickListener() {
    	           @Override
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
        
		
    }
    
    /**
     * id is an index into the arrays and is mapped to the row's _id through locatorIDs. The
     * arrays are only rebuilt by the updateList call that follows the delete.
     */
    private void removeFromDB(int id) {
    			LocatorSQLHelper locatorsData = new LocatorSQLHelper(LocatorList.this);
			    SQLiteDatabase db = locatorsData.getWritableDatabase(); 
		  	    // The where clause is built from the numeric _id. For example, index 2 with
		  	    // locatorIDs[2] = 15 deletes the row where _id=15.
		  	    db.delete("locators", "_id=" + locatorIDs[id], null);
		  	    locatorsData.close();
		  	    
		  	  // Rebuilds the arrays so that indexes used after the delete match the shortened
		  	  // table.
		  	  updateList();
    }
    
    /**
     * -1 opens the editor empty with request code 1. Any other value is an index into the arrays
     * whose _id is passed as DB_ID with request code 0.
     */
    private void startEdit (int tmpid) {
    	
    	
    	if (tmpid != -1) {
			Intent intent = new Intent(LocatorList.this,
					LocatorEdit.class);
	    	
	    	intent.putExtra("DB_ID", locatorIDs[tmpid]);
	
	    	// The editor gets the row's _id, not its array index.
	    	startActivityForResult(intent, 0); 
		} else {
			Intent intent = new Intent(LocatorList.this,
					LocatorEdit.class);
			
			startActivityForResult(intent, 1);
		}
    }
    
    /**
     * Reloads for any request code and any result code, so the list is refreshed even when the
     * editor is left without saving.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        updateList();
	
    }

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// info.id is used as an array index. The adapter reports each item's id as its index in
		// the arrays.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Offered items depend on locator type, admin level, connection type and tracking state
		if (locatorTYPEs[(int)info.id] == 0) {
			
	    	// For type 0 with isadmin neither 1 nor 2: trcstate 3 offers only stop and call. Any
	    	// other trcstate offers locate, continuous tracking only when conntype is 1, then
	    	// call, edit and remove.
	    	if (locatorISADMINs[(int)info.id] != 1 && locatorISADMINs[(int)info.id] != 2) {
	    		
	    		if (locatorTRCSTATEs[(int)info.id] == 3) {
	    			menu.add(0, LocatorList.CONTEXTSTOPCONTINUOUSREC, 0, "Lopeta seuranta");
	    			menu.add(0, LocatorList.CONTEXTCALL, 0, "Soita paikantimeen");
	    		} else {
	    			menu.add(0, LocatorList.CONTEXTPAIKANNA, 0, "Paikanna");
	    			if (locatorCONNTYPEs[(int)info.id] == 1) {
	    				menu.add(0, LocatorList.CONTEXTCONTINUOUSREC, 0, "Jatkuva seuranta");
	    			}
	    			menu.add(0, LocatorList.CONTEXTCALL, 0, "Soita paikantimeen");
	    			menu.add(0, LocatorList.CONTEXTEDIT, 0, "Muokkaa");
	    			menu.add(0, LocatorList.CONTEXTREMOVE, 0, "Poista");
	    		}
	    	} else
	    	if (locatorTRCSTATEs[(int)info.id] == 1) {
	        	// For isadmin 1 or 2 with trcstate 1: stop, then a switch to second tracking only
	        	// for isadmin 2 with conntype 1, then call.
	        	menu.add(0, LocatorList.CONTEXTSTOPTRC, 0, "Lopeta seuranta");
	        	if (locatorISADMINs[(int)info.id] == 2) {
	        		if (locatorCONNTYPEs[(int)info.id] == 1) {
	        			menu.add(0, LocatorList.CONTEXTCHANGETRCSECONDS, 0, "Vaihda sekuntiseurantaan");
	        		}
	        	}
	        	menu.add(0, LocatorList.CONTEXTCALL, 0, "Soita paikantimeen");
	    	} else
	    	if (locatorTRCSTATEs[(int)info.id] == 2) {
	        	// With trcstate 2, the offered switch goes the other way, to minute tracking.
	        	menu.add(0, LocatorList.CONTEXTSTOPTRCSECONDS, 0, "Lopeta seuranta");
	        	menu.add(0, LocatorList.CONTEXTCHANGETRCMINUTE, 0, "Vaihda minuuttiseurantaan");
	        	menu.add(0, LocatorList.CONTEXTCALL, 0, "Soita paikantimeen");
	    	} else {
	    		// For any other trcstate: the "Jatkuva seuranta" entry maps to the second-tracking
	    		// id only for isadmin 2 with conntype 1, and to the minute id in every other case.
	    		// Reset appears only for isadmin 2.
	    		menu.add(0, LocatorList.CONTEXTPAIKANNA, 0, "Paikanna");
	    		if (locatorISADMINs[(int)info.id] == 2) {
	        		if (locatorCONNTYPEs[(int)info.id] == 1) {
	        			menu.add(0, LocatorList.CONTEXTCHANGETRCSECONDS, 0, "Jatkuva seuranta");
	        		} else {
	        			menu.add(0, LocatorList.CONTEXTCHANGETRCMINUTE, 0, "Jatkuva seuranta");
	        		}
	        	} else {
	        		menu.add(0, LocatorList.CONTEXTCHANGETRCMINUTE, 0, "Jatkuva seuranta");
	        	}
	    		menu.add(0, LocatorList.CONTEXTCALL, 0, "Soita paikantimeen");
	    		menu.add(0, LocatorList.CONTEXTEDIT, 0, "Muokkaa");
	    		menu.add(0, LocatorList.CONTEXTSETTINGS, 0, "Pääkäyttäjän asetukset");
	    		if (locatorISADMINs[(int)info.id] == 2) {
	    			menu.add(0, LocatorList.CONTEXTRESET, 0, "Uudelleenkäynnistys (reset)");
	    		}
	        	menu.add(0, LocatorList.CONTEXTREMOVE, 0, "Poista");
	    	}
		} else 
    	if (locatorTYPEs[(int)info.id] == 2) {
    		if (locatorCONNTYPEs[(int)info.id] == 1) {

    			// For type 2 with conntype 1 and isadmin neither 1 nor 2: stop continuous when
    			// trcstate is 3, continuous otherwise, then locate.
    			if (locatorISADMINs[(int)info.id] != 1 && locatorISADMINs[(int)info.id] != 2) {
            		
    	    		if (locatorTRCSTATEs[(int)info.id] == 3) {
    	    			menu.add(0, LocatorList.CONTEXTSTOPCONTINUOUSREC, 0, "Lopeta seuranta");
    	    		} else if (locatorCONNTYPEs[(int)info.id] == 1) {
    	    			menu.add(0, LocatorList.CONTEXTCONTINUOUSREC, 0, "Jatkuva seuranta");
    	    		}
	        		menu.add(0, LocatorList.CONTEXTPAIKANNA, 0, "Paikanna");
    			} else if (locatorTRCSTATEs[(int)info.id] == 1) {
    				menu.add(0, LocatorList.CONTEXTSTOPTRC, 0, "Lopeta seuranta");
    				menu.add(0, LocatorList.CONTEXTCHANGETRCSECONDS, 0, "Vaihda sekuntiseurantaan");
    			} else if (locatorTRCSTATEs[(int)info.id] == 2) {
    				menu.add(0, LocatorList.CONTEXTSTOPTRCSECONDS, 0, "Lopeta seuranta");
    				menu.add(0, LocatorList.CONTEXTCHANGETRCMINUTE, 0, "Vaihda minuuttiseurantaan");
    			} else {
    				menu.add(0, LocatorList.CONTEXTPAIKANNA, 0, "Paikanna");
    				menu.add(0, LocatorList.CONTEXTCHANGETRCSECONDS, 0, "Jatkuva seuranta");
    				menu.add(0, LocatorList.CONTEXTSETTINGS, 0, "Pääkäyttäjän asetukset");
    			}
	    	} else if (locatorISADMINs[(int)info.id] == 2) {
	    		if (locatorTRCSTATEs[(int)info.id] == 1) {
        			menu.add(0, LocatorList.CONTEXTSTOPCONTINUOUSREC, 0, "Lopeta seuranta");
        		} else {
        			menu.add(0, LocatorList.CONTEXTPAIKANNA, 0, "Paikanna");
        			menu.add(0, LocatorList.CONTEXTCONTINUOUSREC, 0, "Jatkuva seuranta");
        		}
	    	} else {
	    		menu.add(0, LocatorList.CONTEXTPAIKANNA, 0, "Paikanna");
	    	}
    		
    		// Each type 2 row ends with call, and edit and remove follow only when trcstate is 0.
    		menu.add(0, LocatorList.CONTEXTCALL, 0, "Soita paikantimeen");
    		if (locatorTRCSTATEs[(int)info.id] == 0) {
    			menu.add(0, LocatorList.CONTEXTEDIT, 0, "Muokkaa");
    			menu.add(0, LocatorList.CONTEXTREMOVE, 0, "Poista");
    		}
		} else {
			// Any type other than 0 and 2 gets the same four items, whatever the other fields
			// hold.
			menu.add(0, LocatorList.CONTEXTPAIKANNA, 0, "Paikanna");
        	menu.add(0, LocatorList.CONTEXTCALL, 0, "Soita paikantimeen");
        	menu.add(0, LocatorList.CONTEXTEDIT, 0, "Muokkaa");
        	menu.add(0, LocatorList.CONTEXTREMOVE, 0, "Poista");
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id comes from the adapter's getItemId, so it is an array index that stays valid
		// while the list is filtered.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// Result actions return ACTIONTYPE, CONNTYPE, LOCATORDBID (the _id) and LOCATORDTELNUM to
		// the caller, then finish with RESULT_OK.
		Intent tempintent = new Intent();
        switch (item.getItemId()) {
		case CONTEXTSTOPTRC:
			tempintent.putExtra("ACTIONTYPE", LocatorList.ACTIONSTOPTRC);
			tempintent.putExtra("CONNTYPE", locatorCONNTYPEs[(int)info.id]);
			tempintent.putExtra("LOCATORDBID", locatorIDs[(int)info.id]);
			tempintent.putExtra("LOCATORDTELNUM", locatorTELNUMs[(int)info.id]);
			
			setResult(RESULT_OK, tempintent);
			
			finish();
			break;
		case CONTEXTEDIT:
			startEdit( (int) info.id);
			break;
		case CONTEXTREMOVE:
			// Nothing is deleted here; the dialog decides.
			removeFromDBConfirm((int)info.id);
			break;
		case CONTEXTPAIKANNA:
			tempintent.putExtra("ACTIONTYPE", LocatorList.ACTIONPAIKANNA);
			tempintent.putExtra("CONNTYPE", locatorCONNTYPEs[(int)info.id]);
			tempintent.putExtra("LOCATORDBID", locatorIDs[(int)info.id]);
			tempintent.putExtra("LOCATORDTELNUM", locatorTELNUMs[(int)info.id]);
			
			setResult(RESULT_OK, tempintent);
			
			finish();
			break;
		case CONTEXTCALL:
			tempintent.putExtra("ACTIONTYPE", LocatorList.ACTIONCALL);
			tempintent.putExtra("CONNTYPE", locatorCONNTYPEs[(int)info.id]);
			tempintent.putExtra("LOCATORDBID", locatorIDs[(int)info.id]);
			tempintent.putExtra("LOCATORDTELNUM", locatorTELNUMs[(int)info.id]);
			
			setResult(RESULT_OK, tempintent);
			
			finish();
			break;
		case CONTEXTSTOPTRCSECONDS:
			tempintent.putExtra("ACTIONTYPE", LocatorList.ACTIONSTOPTRCSECONDS);
			tempintent.putExtra("CONNTYPE", locatorCONNTYPEs[(int)info.id]);
			tempintent.putExtra("LOCATORDBID", locatorIDs[(int)info.id]);
			tempintent.putExtra("LOCATORDTELNUM", locatorTELNUMs[(int)info.id]);
			
			setResult(RESULT_OK, tempintent);
			
			finish();
			break;
		case CONTEXTCHANGETRCSECONDS:
			tempintent.putExtra("ACTIONTYPE", LocatorList.ACTIONCHANGETRCTOSECONDS);
			tempintent.putExtra("CONNTYPE", locatorCONNTYPEs[(int)info.id]);
			tempintent.putExtra("LOCATORDBID", locatorIDs[(int)info.id]);
			tempintent.putExtra("LOCATORDTELNUM", locatorTELNUMs[(int)info.id]);
			
			setResult(RESULT_OK, tempintent);
			
			finish();
			
			break;
		case CONTEXTCHANGETRCMINUTE:
			tempintent.putExtra("ACTIONTYPE", LocatorList.ACTIONCHANGETRCTOMINUTE);
			tempintent.putExtra("CONNTYPE", locatorCONNTYPEs[(int)info.id]);
			tempintent.putExtra("LOCATORDBID", locatorIDs[(int)info.id]);
			tempintent.putExtra("LOCATORDTELNUM", locatorTELNUMs[(int)info.id]);
			
			setResult(RESULT_OK, tempintent);
			
			finish();
		
			break;
		case CONTEXTCONTINUOUSREC:
			tempintent.putExtra("ACTIONTYPE", LocatorList.ACTIONCONTINUOUSREC);
			tempintent.putExtra("CONNTYPE", locatorCONNTYPEs[(int)info.id]);
			tempintent.putExtra("LOCATORDBID", locatorIDs[(int)info.id]);
			tempintent.putExtra("LOCATORDTELNUM", locatorTELNUMs[(int)info.id]);
			
			setResult(RESULT_OK, tempintent);
			
			finish();
			break;
		case CONTEXTRESET:
			tempintent.putExtra("ACTIONTYPE", LocatorList.ACTIONRESET);
			tempintent.putExtra("CONNTYPE", locatorCONNTYPEs[(int)info.id]);
			tempintent.putExtra("LOCATORDBID", locatorIDs[(int)info.id]);
			tempintent.putExtra("LOCATORDTELNUM", locatorTELNUMs[(int)info.id]);
			
			setResult(RESULT_OK, tempintent);
			
			finish();
			break;
			
		case CONTEXTSETTINGS:
			// Admin settings start without a result, so returning from them does not reload the
			// list.
			Intent intent = new Intent(LocatorList.this,
					LocatorAdminSettings.class);
	    	
	    	intent.putExtra("DB_ID", locatorIDs[(int)info.id]);
	    	
	    	
	    	startActivity(intent);
			
		  break;
		case CONTEXTSTOPCONTINUOUSREC:
			tempintent.putExtra("ACTIONTYPE", LocatorList.ACTIONSTOPCONTINUOUSREC);
			tempintent.putExtra("CONNTYPE", locatorCONNTYPEs[(int)info.id]);
			tempintent.putExtra("LOCATORDBID", locatorIDs[(int)info.id]);
			tempintent.putExtra("LOCATORDTELNUM", locatorTELNUMs[(int)info.id]);
			
			setResult(RESULT_OK, tempintent);
			
			finish();
		  break;
		default:
			// Ids not listed here go to the superclass, whose return value is passed on.
			return super.onContextItemSelected(item);
		}
		return true;
	}
    
    /**
     * Options menu id. It shares the value 6 with CONTEXTSTOPTRC, but the two are handled in
     * separate callbacks.
     */
    static final private int MENU_ITEM = 6;
    
    /**
     * Context menu item ids, set in onCreateContextMenu and switched on in onContextItemSelected.
     */
    static final private int CONTEXTPAIKANNA = 1;
    static final private int CONTEXTCHANGETRCMINUTE = 2;
    static final private int CONTEXTCHANGETRCSECONDS = 3;
    static final private int CONTEXTEDIT = 4;
    static final private int CONTEXTREMOVE = 5;
    static final private int CONTEXTSTOPTRC = 6;
    static final private int CONTEXTSTOPTRCSECONDS = 7;
    static final private int CONTEXTCALL = 8;
    static final private int CONTEXTSETTINGS = 9;
    static final private int CONTEXTCONTINUOUSREC = 10;
    static final private int CONTEXTSTOPCONTINUOUSREC = 11;
    static final private int CONTEXTRESET = 12;
    
    // Action codes returned to the calling activity in "ACTIONTYPE"
    static final private int ACTIONPAIKANNA = 1;
    /**
     * Each action code equals the id of the item that sends it, except items 6 and 7, which send 4
     * and 5. No action code uses 6, 7 or 9.
     */
    static final private int ACTIONCHANGETRCTOMINUTE = 2;
    static final private int ACTIONCHANGETRCTOSECONDS = 3;
    static final private int ACTIONSTOPTRC = 4;
    static final private int ACTIONSTOPTRCSECONDS = 5;
    static final private int ACTIONCALL = 8;
    static final private int ACTIONCONTINUOUSREC = 10;
    static final private int ACTIONSTOPCONTINUOUSREC = 11;
    static final private int ACTIONRESET = 12;
    
      	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The add entry uses MENU_ITEM, the only id handled in onOptionsItemSelected.
        menu.add(0, MENU_ITEM, 0, "Lisää uusi");
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case (MENU_ITEM):
        	
        	// Opens the empty editor with request code 1, and the list reloads when the editor
        	// returns.
        	startEdit(-1);
        	
        	break;
        }
        // Reports every item as handled, including ids the switch ignores.
        return true;
    }
	
}
