/*
 * Lets the user pick a stored map object from an expandable list and sends the choice back to the
 * calling activity. Group rows and child lists are built separately but must line up by index:
 * group 0 holds recently opened items from the local SQLite table mapobjects, and after it come
 * either three local groups (dataLocation 0) or the groups supplied by MapObjectListHelper. A
 * child click opens a context menu. The chosen action re-finds the row's GUID by its position,
 * returns it in a result Intent with ACTIONTYPE and LOCATION, and finishes; deletion first asks
 * for confirmation.
 */
package fi.jalvera.easygo;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import fi.jalvera.easygo.licensing.LicensingManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MapObjectSelect extends ExpandableListActivity {
	
	MapObjectSQLHelper mapObjectsData;
	MapObjectListHelper mapObjectListHelper;
	/**
	 * Selects the data source for the whole activity: 0 reads only the local database, and any
	 * other value also uses mapObjectListHelper. It stays 0 when the Intent has no extras.
	 */
	int dataLocation = 0;
	String username = "";
	/**
	 * After onCreate these hold the converted coordinates, which are only passed on to the
	 * MapObjectListHelper constructor.
	 */
	int coordX=0;
	int coordY=0;
	
	public void onCreate(Bundle icicle) { 
        super.onCreate(icicle);
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			dataLocation = extras.getInt("DATALOCATION");
			coordX = extras.getInt("COORDX");
			coordY = extras.getInt("COORDY");
			
			// Convert coordX/Y from ETRS/TM35FIN to YKJ/KKJ
			int[] tmp = CoordCalc.TM35FINtoYKJ(coordX, coordY);
			coordX = tmp[0];
			coordY = tmp [1];
		}
		username = LicensingManager.getUsername();
        
        setContentView(R.layout.mapobjectselect);
        
        this.setTitle("Valitse hakukohde");
        
        // Create helper if data is not local
		if (dataLocation != 0) {
			// This must be created before the adapter is built, because createGroupList and
			// createChildList call the helper whenever dataLocation is nonzero.
			mapObjectListHelper = new MapObjectListHelper(username, dataLocation, coordX, coordY);
		}
        
        // Set up our adapter
        SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
                this,
                createGroupList(),            // groupData describes the first-level entries
                R.layout.group_row,             // Layout for the first-level entries
                new String[] { "groupName" },   // Key in the groupData maps to display
                new int[] { R.id.groupname },      //  data field in the view
                createChildList(),            // childData describes second-level entries
                R.layout.child_row,             // Layout for second-level entries
                new String[] {"childName", "rgb"},  // Keys in childData maps to display
                new int[] { R.id.childname, R.id.rgb }      // Data field in the view for second-level
        );
         
        setListAdapter(mAdapter);
        
        final ExpandableListView lv = getExpandableListView();
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Sends the click to the context menu
				v.showContextMenu();
				// Returning true consumes the click, so the list does nothing else with it beyond
				// opening the menu.
				return true;
			}
        });
        // Register the list for the context menu
        registerForContextMenu(lv);
        
    }
	
	private List createGroupList() {
        ArrayList result = new ArrayList();
        
        HashMap m = new HashMap();
        
        // Group 0 is present in both modes, and every child list below is added in the same order
        // as these groups so the adapter pairs them by index.
        m.put("groupName", "Viimeksi avatut");
        result.add(m);
        
        if (dataLocation == 0) {
	        m = new HashMap();
	        m.put("groupName", "Omat kohteet");
	        result.add(m);
	        
	        m = new HashMap();
	        m.put("groupName", "Omat reitit");
	        result.add(m);
	        
	        m = new HashMap();
	        m.put("groupName", "Omat alueet");
	        result.add(m);
        }
        
        if (dataLocation != 0) {
        	// Remote groups come after the recent group, so helper group i appears at list
        	// position i + 1; onContextItemSelected undoes this with groupPos - 1.
        	String[] tmplist = mapObjectListHelper.getGroupNames();
        	for (int i=0;i<tmplist.length;i++) {
        		m = new HashMap();
        		m.put("groupName", tmplist[i]);
        		result.add(m);
        	}
        	
        	return result;
        }
        
        return result;
    }
	
	@SuppressWarnings("deprecation")
	private List createChildList() {
		ArrayList result = new ArrayList();
		
		// Get recently opened
		mapObjectsData = new MapObjectSQLHelper(this);
		SQLiteDatabase db = mapObjectsData.getReadableDatabase();
		// Query items from database
		String[] returnColumns = {"_id", "name", "timestamp", "groupname"};
		//Only get list for wanted search area
		Cursor cursor = db.query("mapobjects", returnColumns,
				"groupname LIKE 'viimeksiavatut" + Integer.toString(dataLocation) + ":%'", null, null, null,
						"timestamp DESC");
		
		// Create list
		ArrayList childList = null;
		childList = new ArrayList();
		int tmpCount=0;
		while(cursor.moveToNext()) {
			HashMap child = new HashMap();
			child.put("childName", cursor.getString(1));
			
			Date timestamp = new Date(cursor.getLong(2));
			
			String tmpGROUPNAME = cursor.getString(3);
			// The text after the first colon is shown as the item's group label;
			// "viimeksiavatut0:Omat reitit" splits into two pieces and shows "Ryhmä: Omat reitit",
			// while a name with no colon shows an empty label.
			String[] tmp = TextUtils.split(tmpGROUPNAME, ":");
			if (tmp.length > 1) {
				child.put("rgb", "Ryhmä: " + tmp[1]);
			} else {
				child.put("rgb", "Ryhmä: ");
			}
			childList.add(child);
			tmpCount++;
			// Limit the list length
			if (tmpCount > 20) {
				break;
			}
		}
		cursor.close();
		result.add(childList);
		
		if (dataLocation == 0) {
			// Get local, "Omat kohteet"
			cursor = db.query("mapobjects", returnColumns,
					"groupname='Omat kohteet'", null, null, null, null);
			childList = new ArrayList();
			while(cursor.moveToNext()) {
				HashMap child = new HashMap();
				child.put("childName", cursor.getString(1));
				// A single space is used for the second line of own items, which have no group
				// label to show.
				child.put("rgb", " ");
				
				childList.add(child);
			}
			cursor.close();
			result.add(childList);
			
			// Get local, "Omat reitit"
			cursor = db.query("mapobjects", returnColumns,
					"groupname='Omat reitit'", null, null, null, null);
			childList = new ArrayList();
			while(cursor.moveToNext()) {
				HashMap child = new HashMap();
				child.put("childName", cursor.getString(1));
				child.put("rgb", " ");
				
				childList.add(child);
			}
			cursor.close();
			result.add(childList);
			
			// Get local, "Omat alueet"
			cursor = db.query("mapobjects", returnColumns,
					"groupname='Omat alueet'", null, null, null, null);
			childList = new ArrayList();
			while(cursor.moveToNext()) {
				HashMap child = new HashMap();
				child.put("childName", cursor.getString(1));
				child.put("rgb", " ");
				
				childList.add(child);
			}
			cursor.close();
			result.add(childList);
			
		}
		// The local database is closed before the remote groups are read, since those come only
		// from the helper.
		db.close();
		mapObjectsData.close();
		mapObjectsData = null;
		
		if (dataLocation != 0) {
			String[] tmpGroupNames = mapObjectListHelper.getGroupNames();
			for (int i=0;i<tmpGroupNames.length;i++) {
				childList = new ArrayList();
				// For each remote group, the display name and info text are fetched from the
				// helper one GUID at a time.
				String[] tmpMOGuids = mapObjectListHelper.getMapObjectGuids(tmpGroupNames[i]);
				
				if (tmpMOGuids != null) {
					for (int n=0;n<tmpMOGuids.length;n++) {
						HashMap child = new HashMap();
						child.put("childName", mapObjectListHelper.getMapObjectName(tmpMOGuids[n]));
						child.put("rgb", mapObjectListHelper.getMapObjectInfo(tmpMOGuids[n]));
						childList.add(child);
					}
					result.add(childList);
				}
			}
			return result;
		}
		
		return result;
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		
		menu.add(0, 1, 0, "Näytä kartalla");
    	// Rename (id 4) and delete (id 3) are offered only for the three local own groups; recent
    	// items and remote groups get only "show on map" (id 1).
    	if (group != 0 && group < 4 && dataLocation == 0) {
    		menu.add(0, 4, 0, "Nimeä uudelleen");
    		menu.add(0, 3, 0, "Poista");
    	}		
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

		int groupPos = 0;
		int childPos = 0;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		
		String GUID = null;
		int location = 0;
		
		// If the menu was opened on a group header, GUID stays null, and every action then shows
		// the database error toast.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			
			if (dataLocation != 0 || groupPos <= 3) {
				// With dataLocation 1, rows below group 0 come from the helper, so its group index
				// is shifted down by one to skip the recent group.
				if (dataLocation == 1 && groupPos > 0) {
					// GUID = guid
					GUID = mapObjectListHelper.getGUID(groupPos - 1, childPos);
				} else {
					// LOCATION 1 in the result marks a GUID read from the local table; helper
					// GUIDs leave it at 0.
					location = 1;
					// GUID = guid
					mapObjectsData = new MapObjectSQLHelper(this);
					SQLiteDatabase db = mapObjectsData.getWritableDatabase();
					
					String tmpGroupName = "";
					if (groupPos == 0) {
						tmpGroupName = "viimeksiavatut" + Integer.toString(dataLocation);
					} else if (groupPos == 1) {
						tmpGroupName = "Omat kohteet";
					} else if (groupPos == 2) {
						tmpGroupName = "Omat reitit";
					} else if (groupPos == 3) {
						tmpGroupName = "Omat alueet";
					}
					
					String[] returnColumns = {"_id", "guid"};
					Cursor cursor;
					// These queries repeat createChildList's filters, so the cursor's row index
					// matches childPos. Group 0 uses the same LIKE pattern and newest-first order.
					// The own groups use the same query with no ORDER BY in both places, so the
					// match depends on both returning rows in the same order.
					if (groupPos == 0) {
						cursor = db.query("mapobjects", returnColumns,
								"groupname LIKE '" + tmpGroupName + ":%'", null, null, null,
										"timestamp DESC");
					} else {
						cursor = db.query("mapobjects", returnColumns,
								"groupname='" + tmpGroupName + "'", null, null, null, null);
					}
					
					int tmpCount=0;
					
					// This steps through the rows until the index reaches childPos; for example,
					// childPos 2 takes the third row. If there are fewer rows, GUID stays null.
					while(cursor.moveToNext()) {
						if (tmpCount == childPos) {
							GUID = cursor.getString(1);
							break;
						} else {
							tmpCount++;
						}
					}
					cursor.close();
					mapObjectsData.close();
					mapObjectsData = null;
				}
			}
		}
		
		Intent tempintent;
		switch (item.getItemId()) {
			case 1:
				if (GUID != null) {
					tempintent = new Intent();
					tempintent.putExtra("ACTIONTYPE", 1);
					tempintent.putExtra("LOCATION", location);
					tempintent.putExtra("GUID", GUID);
					// The caller receives the GUID with ACTIONTYPE 1, and finish() below closes
					// the list whether or not a result was set.
					setResult(RESULT_OK, tempintent);
				} else {
					Toast.makeText(getBaseContext(), "TIETOKANTAVIRHE", Toast.LENGTH_SHORT).show();
				}
				finish();
				return true;
			case 2:
				Toast.makeText(getBaseContext(), "EI TOTEUTETTU", Toast.LENGTH_SHORT).show();
				return true;
			case 3:
				if (GUID != null) {
					mapObjectsData = new MapObjectSQLHelper(this);
					SQLiteDatabase db = mapObjectsData.getReadableDatabase();
					
					String tmpGroupName;
					// Delete is only offered for groups 1 to 3, so the else branch stands for
					// group 3.
					if (groupPos == 1) {
						tmpGroupName = "Omat kohteet";
					} else if (groupPos == 2) {
						tmpGroupName = "Omat reitit";
					} else {
						tmpGroupName = "Omat alueet";
					}
					
					String[] returnColumns = {"_id", "guid", "name"};
					// The row is looked up again, with the same query and walk as above, to read
					// its id and name for the confirmation text.
					Cursor cursor = db.query("mapobjects", returnColumns,
							"groupname='" + tmpGroupName + "'", null, null, null, null);
					
					int tmpCount=0;
					int tmpID=-1;
					String tmpGUID=null;
					String tmpName=null;
					
					while(cursor.moveToNext()) {
						if (tmpCount == childPos) {
							tmpID = cursor.getInt(0);
							tmpGUID = cursor.getString(1);
							tmpName = cursor.getString(2);
							break;
						} else {
							tmpCount++;
						}
					}
					cursor.close();
					mapObjectsData.close();
					mapObjectsData = null;
					// The dialog opens only when the row at childPos was found with a name and a
					// GUID; otherwise nothing happens and the activity stays open.
					if (tmpID != -1 && tmpName != null && tmpGUID !=null) {
						removeMapObjectConfirm(tmpName, tmpGUID);
					}
				} else {
					Toast.makeText(getBaseContext(), "TIETOKANTAVIRHE", Toast.LENGTH_SHORT).show();
				}
				return true;
			case 4:
				if (GUID != null) {
					tempintent = new Intent();
					tempintent.putExtra("ACTIONTYPE", 4);
					tempintent.putExtra("LOCATION", location);
					tempintent.putExtra("GUID", GUID);
					setResult(RESULT_OK, tempintent);
				} else {
					Toast.makeText(getBaseContext(), "TIETOKANTAVIRHE", Toast.LENGTH_SHORT).show();
				}
				finish();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Choosing "Kyllä" runs removeMapObject, which deletes the object and closes the activity.
	 * Choosing "Ei", or cancelling, deletes nothing and leaves the list open.
	 */
	public void removeMapObjectConfirm(String name, final String GUID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Haluatko varmasti poistaa kohteen: " + name)
		     .setCancelable(true)
		     .setPositiveButton("Kyllä", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		              removeMapObject(GUID);
		         }
		     })
		     .setNegativeButton("Ei", new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		              dialog.cancel();
		         }
		     });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void removeMapObject(String GUID) {	
		mapObjectsData = new MapObjectSQLHelper(this);
		SQLiteDatabase db = mapObjectsData.getWritableDatabase();
		
		 // The GUID is passed as a bound argument. Besides the row itself, this also deletes any
		 // row whose guid is the prefixed form; for GUID "abc", both "abc" and "VIIMEKSI:abc" are
		 // removed.
		 db.delete("mapobjects", "guid=? OR guid=?",
				 new String[] { GUID, "VIIMEKSI:" + GUID });
		 
		 mapObjectsData.close();
		 mapObjectsData = null;
		 Toast.makeText(getBaseContext(), "Kohde poistettu", Toast.LENGTH_SHORT).show();
		 
		 Intent tempintent;
		 tempintent = new Intent();
		 // The caller learns of the deletion through ACTIONTYPE 3; LOCATION is always 0 here, even
		 // though deletion only ever targets local rows.
		 tempintent.putExtra("ACTIONTYPE", 3);
		 tempintent.putExtra("LOCATION", 0);
		 tempintent.putExtra("GUID", GUID);
		 setResult(RESULT_OK, tempintent);
		 finish();
	}
}
