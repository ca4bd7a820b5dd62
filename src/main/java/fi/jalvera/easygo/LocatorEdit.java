/*
 * Lets the user create or edit one row of the locators table with a type, name, connection type,
 * phone number and operator. When started with a DB_ID extra, it loads that row into the form.
 * Saving may look the device up on a web service to decide admin status and IMEI, then writes the
 * row. It texts configuration messages to admin devices, then sets LocatorConnGPRS.needsReconnect
 * and closes. Spinner positions are stored unchanged, except the type, whose positions 0, 1 and 2
 * are stored as 0, 2 and 3.
 */
package fi.jalvera.easygo;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.jalvera.easygo.licensing.LicensingManager;
import fi.jalvera.easygo.sms.SMSSender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LocatorEdit extends Activity {
	/**
	 * -1 means a new row; any other value is the _id being edited.
	 */
	private int db_id = -1;
	/**
	 * Address and port written into the GPRS configuration messages.
	 */
	private String GPRSSERVERIP = "203.0.113.10";
	private String GPRSSERVERPORT = "3224";
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locatoredit);

		Spinner locatoredit_type_spinner = (Spinner) findViewById(R.id.locatoredit_type);
		Spinner locatoredit_conntype_spinner = (Spinner) findViewById(R.id.locatoredit_conntype);
		Spinner locatoredit_operator_spinner = (Spinner) findViewById(R.id.locatoredit_operator);
        
		String[] types = {"EasyGO Locator", "Tracker/Pointer G400/TTA310i", "Tracker/Pointer/Benefon/Ultrapoint"};
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types );
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		locatoredit_type_spinner.setAdapter(adapter1);
		
		// Position 0 is SMS and 1 is GPRS, and that position is what gets stored as conntype.
		final String[] conntypes1 = {"SMS (Tekstiviesti)", "GPRS"};
		final String[] conntypes2 = {"SMS (Tekstiviesti)"};
		final ArrayAdapter<String> adapter2_1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, conntypes1 );
		adapter2_1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final ArrayAdapter<String> adapter2_2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, conntypes2 );
		adapter2_2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		locatoredit_conntype_spinner.setAdapter(adapter2_1);

		String[] operators = {"Sonera/Telefinland","Elisa","DNA","DNA Pro","Saunalahti","AinaCOM (DNA verkossa)"};
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, operators );
		adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		locatoredit_operator_spinner.setAdapter(adapter3);

		locatoredit_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (position == 0 || position == 1) {
					Spinner tmpspinner = (Spinner) findViewById(R.id.locatoredit_conntype);
					// Kept when it is already set, so the connection type chosen or loaded stays.
					if (tmpspinner.getAdapter() != adapter2_1)
						tmpspinner.setAdapter(adapter2_1);
				} else {
					// The third device type offers only SMS, so its adapter has a single entry.
					Spinner tmpspinner = (Spinner) findViewById(R.id.locatoredit_conntype);
					tmpspinner.setAdapter(adapter2_2);
				}
			}
			public void onNothingSelected(AdapterView<?> parentView) {
				
			}
        });
		
        // In editing mode, the row is loaded on the main thread 100 ms after onCreate, through a
        // Handler post.
        Bundle incoming = this.getIntent().getExtras();
        if ( incoming != null ) {
        	db_id = incoming.getInt("DB_ID");
        	Handler handler = new Handler();
	        handler.postDelayed(new Runnable(){
	            public void run() {
	            	getData();
	            }
	        }, 100);
        }
    }
    
    public void onSaveClick(View view) {
    	EditText locatoredit_name = null;
    	Spinner locatoredit_conntype = null;
    	EditText locatoredit_telnum = null;
    	String tmp_name = null;
    	String tmp_telnum = null;
    	Spinner locatoredit_operator = null;
		Spinner locatoredit_type_spinner = null;
    	int tmp_type = -1;
		int tmp_conntype = -1;
    	int tmp_oper = -1;
		int tmp_isadmin = 0;
		String tmp_imei = "";

		locatoredit_name = ((EditText)findViewById(R.id.locatoredit_name2));
    	tmp_name = locatoredit_name.getText().toString();
    	
		// An empty name is replaced by a fixed default text.
		if (tmp_name == null || (tmp_name != null && tmp_name.length() == 0))
			tmp_name = "Ei nimeä";
    	
    	locatoredit_telnum = ((EditText)findViewById(R.id.locatoredit_telnum));
    	tmp_telnum = locatoredit_telnum.getText().toString();
    	
    	if (tmp_telnum == null || (tmp_telnum != null && tmp_telnum.length() == 0))
    		tmp_telnum = "";

		locatoredit_conntype = ((Spinner)findViewById(R.id.locatoredit_conntype));
		tmp_conntype = locatoredit_conntype.getSelectedItemPosition();

		locatoredit_operator = ((Spinner)findViewById(R.id.locatoredit_operator));
		tmp_oper = locatoredit_operator.getSelectedItemPosition();

		locatoredit_type_spinner = ((Spinner)findViewById(R.id.locatoredit_type));
		tmp_type = locatoredit_type_spinner.getSelectedItemPosition();
		// Maps spinner positions 0, 1 and 2 to stored types 0, 2 and 3; getData reverses this.
		if (tmp_type>0) tmp_type += 1;
		
		// Stored types 0 and 2 are looked up on the server by phone number, and the reply must be
		// "status:imei". Status 0 aborts without saving, 2 gives isadmin 1, 3 gives isadmin 2, and
		// any other status leaves 0. The IMEI is kept only if longer than 7 characters:
		// "2:123456789012345" gives isadmin 1 with that IMEI, while "1:x" saves a non-admin row
		// with an empty IMEI.
		if (tmp_type == 0 || tmp_type == 2) {
	    	try {
				String tmpURL = "http://www2.tracking.example/mobile/android/gpsdevice.php?username="+URLEncoder.encode(String.valueOf(LicensingManager.getUsername()), "UTF-8")+"&telnum="+URLEncoder.encode(tmp_telnum, "UTF-8")+"&type="+Integer.toString(tmp_type)+"&version="+LicensingManager.VERSION;
				String server_result = executeHttpGet(tmpURL);
				String tmp[] = server_result.split(":");
				if (tmp.length != 2) {
					Toast.makeText(this, "Virhe: tiedonsiirtovirhe", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				if (tmp[0].equals("0")) {
					Toast.makeText(this, "Virhe: laitetta ei löydy", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				if (tmp[0].equals("2")) tmp_isadmin = 1;
				if (tmp[0].equals("3")) tmp_isadmin = 2;
				if (tmp[1].length() > 7) tmp_imei = tmp[1];
			} catch (Exception ex) {
				// A network or parse failure closes the screen without saving anything.
				ex.printStackTrace();
				Toast.makeText(this, "Virhe: tiedonsiirtovirhe", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else {
			// Type 3 skips the lookup and is treated as admin.
			tmp_isadmin = 1;
		}

		synchronized(this) {
			LocatorSQLHelper locatorsData = new LocatorSQLHelper(this);
			SQLiteDatabase db = locatorsData.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("type", tmp_type );
			values.put("name", tmp_name );
			values.put("conntype", tmp_conntype );
			values.put("imei", tmp_imei );
			values.put("telnum", tmp_telnum );
			values.put("oper", tmp_oper );
			values.put("isadmin", tmp_isadmin );
			// trcstate is set to 0 only on insert; an update leaves it as stored, so editing does
			// not reset tracking.
			if (db_id == -1) {
				values.put("trcstate", 0 );
				db.insert("locators", null, values);
			} else {
				db.update("locators",values,"_id="+db_id,null);
			}
			locatorsData.close();
		}
		
		// Configuration messages go only to admin devices, isadmin 1 or 2.
		if (tmp_isadmin == 1 || tmp_isadmin == 2)
			sendConfiguration(tmp_type, tmp_conntype, tmp_telnum, tmp_oper, tmp_imei);
		
		// Set after every completed save, whether or not configuration was sent.
		LocatorConnGPRS.needsReconnect = true;
		finish();
    }
    
    public void onCancelClick(View view) {
		finish();
    }
    
    /**
     * Fills the form from the row whose _id is db_id, which is expected to exist. The stored type
     * is shifted back down (3 to 2, 2 to 1) to get the spinner position; conntype and oper are
     * used directly as positions.
     */
    public void getData() {
    	String db_telnum;
		String db_name;
		int db_type;
		int db_conntype;
		int db_oper;
		 
		LocatorSQLHelper locatorsData = new LocatorSQLHelper(this);
		SQLiteDatabase db = locatorsData.getReadableDatabase();
		String[] columns = new String[] {"type","name","conntype","telnum","oper"};
		Cursor cursor = db.query("locators", columns, "_id="+db_id, null, null, null, null);
		startManagingCursor(cursor);
		cursor.moveToFirst();
		db_type = cursor.getInt(0);
		db_name = cursor.getString(1);
		db_conntype = cursor.getInt(2);
		db_telnum = cursor.getString(3);
		db_oper = cursor.getInt(4);

		if (db_type>0) db_type -= 1;
		locatorsData.close();
		
		Spinner spinner = (Spinner)findViewById(R.id.locatoredit_type);
		spinner.setSelection(db_type, true);
		EditText editText = (EditText)findViewById(R.id.locatoredit_name2);
		editText.setText(db_name);
		spinner = (Spinner)findViewById(R.id.locatoredit_conntype);
		spinner.setSelection(db_conntype, true);
		editText = (EditText)findViewById(R.id.locatoredit_telnum);
		editText.setText(db_telnum);
		spinner = (Spinner)findViewById(R.id.locatoredit_operator);
		spinner.setSelection(db_oper, true);
    }
    
    /**
     * Picks the message list from type and conntype and sends each entry as its own SMS to telnum.
     * Only types 0 and 2 with conntype 0 or 1 produce messages; any other combination sends
     * nothing.
     */
    public void sendConfiguration(int type, int conntype, String telnum, int oper, String IMEI) {
		String[] cnfStr = null;
    	// Indexed by the operator spinner position; that spinner has six entries, so only the
    	// first six are reachable from this screen.
    	String[] APN = {"internet","internet","internet","dnapro.fi","internet.saunalahti","internet.aina.fi","internet.dicame.fi","inet.tdc.fi"};

    	if (type==0) {
    		if (conntype==0) {
    			cnfStr = new String[] {"?CNF_01/01_0300________","?CNF_01/01_0301________","?RST"};
    		} else if (conntype==1) {
    			// The GPRS setup carries the APN for the chosen operator and this screen's server
    			// address and port.
    			cnfStr = new String[] {"?CNF_01/01_0300_P00006____2_2__","?CNF_01/01_0301_"+APN[oper]+"___127.0.0.1_127.0.0.1___","?CNF_01/01_0302_"+GPRSSERVERIP+"_"+GPRSSERVERPORT+"______","?RST"};
    		}
    	}
    	
    	if (type==2) {
    		if (conntype==0) {
    			cnfStr = new String[] {"?CNF_01/01_0300________","?CNF_01/01_0301________"};
    		} else if (conntype==1) {
    			// The IMEI here comes from the server lookup and may be an empty string.
    			cnfStr = new String[] {"?CNF_01/01_0312_"+IMEI,"?CNF_01/01_0311_"+APN[oper],"?CNF_01/01_0310_"+GPRSSERVERIP+"_"+GPRSSERVERPORT};
    		}
    	}
    	
    	if (cnfStr != null) {
    		for (int i=0; i<cnfStr.length; i++) {
    			try {
    				// A failed send shows a toast, and the loop goes on with the remaining
    				// messages.
    				SMSSender.sendSMS(telnum,cnfStr[i]);
    			} catch (Exception ex) {
    				Toast.makeText(this, "Virhe lähetettäessä asetusviestejä", Toast.LENGTH_SHORT).show();
    			}
    		}
    	}
    }
    
    /**
     * Fetches the URL and returns the body with line breaks removed, so a body "2:abc\n" comes
     * back as "2:abc". Exceptions reach the caller, and the reader is closed in the finally block.
     */
    private static String executeHttpGet(String urlstr) throws Exception {
		BufferedReader in = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(new URI(urlstr));
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			String page = sb.toString();
			return page;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
