/*
 * Edits settings for one locators row, chosen by the DB_ID extra, and sends settings to the device
 * by SMS. getData loads the row, fills the widgets and keeps its telnum in db_telnum. Saving
 * writes intervalsec, intervalmin and durationmin back to that row and can send a GPS setting
 * message, while reset sends a reset message. Each button ends the activity, and without a DB_ID,
 * or with -1, nothing is written or sent.
 */
package fi.jalvera.easygo;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.jalvera.easygo.sms.SMSSender;

public class LocatorAdminSettings extends Activity {
	
	/**
	 * -1 until a row id arrives in the extras; it gates every database write and SMS send.
	 */
	private int db_id = -1;
	/**
	 * Filled by getData; it stays empty when no row was loaded, which blocks sending.
	 */
	private String db_telnum = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locatoradminsettings);
        
		Spinner locatoradminsettings_interval_sec	= (Spinner) findViewById(R.id.locatoradminsettings_interval_sec);
		
		Spinner locatoradminsettings_gps_settings	= (Spinner) findViewById(R.id.locatoradminsettings_gps_settings);
		        
        // The spinner position, 0 to 2, is what is saved as intervalsec and restored by getData,
        // not the seconds value.
        String[] interval_sec_str = { "15 sekuntia", "30 sekuntia", "45 sekuntia" };
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, interval_sec_str);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locatoradminsettings_interval_sec.setAdapter(adapter1);
        
        // Position 0 is a placeholder, and only positions 1 to 3 send a setting. This spinner is
        // not preset from the stored row, so it always opens on the placeholder.
        String[] gps_settings_str = { "VALITSE", "Täysi teho", "Virransäästö", "GPS pois päältä" };
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, gps_settings_str);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locatoradminsettings_gps_settings.setAdapter(adapter2);
    	
        Bundle incoming = getIntent().getExtras();
		if(incoming!=null) {
			db_id = incoming.getInt("DB_ID");
			if(db_id!=-1)
				getData();
		}
    }
    
    public void onResetClick(View view) {
    	
    	if(db_id!=-1) {
    		if(!db_telnum.equals("")) {
    			sendRST(db_telnum);
    		}
    	}
    	
    	finish();
    }
    
    public void onSaveClick(View view) {
    	
    	int tmp_gpssetting = ((Spinner) findViewById(R.id.locatoradminsettings_gps_settings)).getSelectedItemPosition();
    	int tmp_intervalsec = ((Spinner) findViewById(R.id.locatoradminsettings_interval_sec)).getSelectedItemPosition();
    	
    	String tmp_intervalmin_str = ((TextView) findViewById(R.id.locatoradminsettings_interval_min)).getText().toString();
    	String tmp_durationmin_str = ((TextView) findViewById(R.id.locatoradminsettings_duration_min)).getText().toString();
    	// Both fields must hold integers. On empty or non-numeric text nothing is saved.
    	int tmp_intervalmin;
    	int tmp_durationmin;
    	try {
    		tmp_intervalmin = Integer.parseInt(tmp_intervalmin_str);
    		tmp_durationmin = Integer.parseInt(tmp_durationmin_str);
    	} catch (NumberFormatException e) {
    		Toast.makeText(this, "Virhe: anna minuutit numeroina", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	LocatorSQLHelper locatorsData = new LocatorSQLHelper(this);
        SQLiteDatabase db = locatorsData.getWritableDatabase();
            
        ContentValues values = new ContentValues();
        // Stores the spinner position even when the spinner is hidden for this locator.
        values.put("intervalsec", tmp_intervalsec);    
    	values.put("intervalmin", tmp_intervalmin);
    	values.put("durationmin", tmp_durationmin); 
    	
        if(db_id!=-1)
        	db.update("locators", values, "_id="+db_id, null);
    	
        locatorsData.close();
            
        if(db_id!=-1) {
    		// The GPS message is sent after the database is closed, and only when a real option
    		// was picked.
    		if(!db_telnum.equals("") && tmp_gpssetting>0) {
    			sendGPSSetting(db_telnum, tmp_gpssetting);
    		}
    	}
    	
		finish();
    }
    
    public void onCancelClick(View view) {
    	finish();
    }
    
    public void getData() {
    	
    	LocatorSQLHelper locatorsData = new LocatorSQLHelper(this);
        SQLiteDatabase db = locatorsData.getReadableDatabase();
        String[] columns	= { "name", "type", "isadmin", "telnum", "gpssetting", "intervalsec", "intervalmin", "durationmin" };
	 	Cursor cursor = db.query("locators", columns, "_id="+db_id, null, null, null, null);
	 	// startManagingCursor ties the cursor's lifecycle to this activity.
	 	startManagingCursor(cursor);
	    cursor.moveToFirst();
	    String db_name = cursor.getString(0);
	    int db_isadmin = cursor.getInt(2);
	    db_telnum = cursor.getString(3);
	    int db_intervalsec = cursor.getInt(5);
	    int db_intervalmin = cursor.getInt(6);
	    int db_durationmin = cursor.getInt(7);
	    locatorsData.close();
        
		setTitle("Pääkäyttäjän asetukset: "+db_name);
		
		((Spinner) findViewById(R.id.locatoradminsettings_interval_sec)).setSelection(db_intervalsec, true);
	    ((EditText) findViewById(R.id.locatoradminsettings_interval_min)).setText(Integer.toString(db_intervalmin));
	    ((EditText) findViewById(R.id.locatoradminsettings_duration_min)).setText(Integer.toString(db_durationmin));
				        
	    // The seconds spinner and its label are shown only when isadmin is 2; INVISIBLE keeps
	    // their space in the layout.
	    if(db_isadmin==2) {
	    	((TextView) findViewById(R.id.locatoradminsettings_interval_sec_label)).setVisibility(View.VISIBLE);
		    ((Spinner) findViewById(R.id.locatoradminsettings_interval_sec)).setVisibility(View.VISIBLE);
	    }
	    else {
	    	((TextView) findViewById(R.id.locatoradminsettings_interval_sec_label)).setVisibility(View.INVISIBLE);
		    ((Spinner) findViewById(R.id.locatoradminsettings_interval_sec)).setVisibility(View.INVISIBLE);
	    }
    }
    
    public void sendRST(String telnum) {
    	
		if(!telnum.equals("")) {
			String cnfStr = "?RST";
			SMSSender.sendSMS(telnum, cnfStr);
		}
	}
    
    public void sendGPSSetting(String telnum, int gpssetting) {
    	
		if(!telnum.equals("")) {
			
			// The selected GPS option picks the final character: position 1 appends 1, 2 appends 3
			// and 3 appends 0; any other value sends the prefix alone.
			String cnfStr = "?CNF_01/01_0060_";
			
			if(gpssetting==1) cnfStr += "1";
			if(gpssetting==2) cnfStr += "3";
			if(gpssetting==3) cnfStr += "0";
			
			SMSSender.sendSMS(telnum, cnfStr);
		}
	}
}
