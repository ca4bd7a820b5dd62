/*
 * Shows the details of one stored location message as a single block of text. The row is chosen by
 * the ID extra, or, when there are no extras or a GUID extra is present, it is the newest row by
 * aika. Fields come from locationmsg and the sender's name from locators. Position, speed, heading
 * and battery are parsed out of the stored viesti text through LocatorParser, and the coordinates
 * are also converted by CoordCalc.
 */
package fi.jalvera.easygo;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationMessageView extends Activity {
	
    @Override
    public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    setContentView(R.layout.locationmessageview);
	    
	    // -1 means no specific row was requested, which selects the newest-message query below.
	    int id = -1;
	    
		Bundle incoming = getIntent().getExtras();
		if(incoming!=null) {
			String GUID;
			GUID = incoming.getString("GUID");
			if(GUID==null) {
				id = incoming.getInt("ID");
			}
		}
	    
		LocationMessageSQLHelper locationsData = new LocationMessageSQLHelper(this);
        SQLiteDatabase db = locationsData.getReadableDatabase();
        Cursor cursor;
        String[] columns;
        
        columns	= new String[]{ "_id", "telnum", "tyyppi", "aika", "viesti" };    
	    if(id==-1)
	 		cursor = db.query("locationmsg", columns, null, null, null, null, "aika DESC");
	    else
			cursor = db.query("locationmsg", columns, "_id="+id, null, null, null, null);
	 	
	 	// db_telnum stays empty when no row is found, which skips the formatting block.
	 	String db_telnum = "";
	 	
	 	int db_type = -1;
	 	long db_date = -1;
	 	String db_msg = "";
	 	
	 	// Location message found! Get data from database.
	 	if(cursor.getCount()>0) {
	 		cursor.moveToFirst();
	    	db_telnum = cursor.getString(1);
	    	db_type = cursor.getInt(2);
	    	db_date = cursor.getLong(3);
	    	db_msg = cursor.getString(4);
	 	}
	 	
	 	// NO LOCATION MESSAGES FOUND
	 	else {
	 		String text = "Ei sijaintiviestejä";
	 		((TextView) findViewById(R.id.locationmessageview_textview1)).setText(text);
	 	}
	 	
	 	cursor.close();	 	
	    locationsData.close();
	    
		// Location message found. Do nice text formatting to it. 
	 	if(db_telnum!="") {
	 		
	 		String telnumloppu = db_telnum;
	 		
	 		// Strips a leading +358 or 0 so the lookup matches any stored form ending in the same
	 		// digits. Example: +358401234567 becomes 401234567, which matches a locator stored as
	 		// 0401234567 through LIKE '%401234567'.
	 		if(db_telnum.startsWith("+358")) 
	 			telnumloppu = db_telnum.substring(4); 
			else
				if(db_telnum.startsWith("0")) 
					telnumloppu = db_telnum.substring(1);
			
			String name = "Tuntematon";
			
	 		LocatorSQLHelper locatorsData = new LocatorSQLHelper(this);
			SQLiteDatabase db2 = locatorsData.getReadableDatabase();
	        String[] columns2	= { "name" };    
		 	Cursor cursor2 = db2.query("locators", columns2, "telnum LIKE ?", new String[]{ "%"+telnumloppu }, null, null, null);
		 		
		 	// The name is used only when exactly one locator matches; otherwise the default stays.
		 	if(cursor2.getCount()==1) {
		 		cursor2.moveToFirst();
		 		name = cursor2.getString(0);
			}
		 	cursor2.close();
		 	locatorsData.close();
			
			Date tmpDate = new Date(db_date);
			
			String text = "Laitteen nimi: "+name+"\n";
			text += "Laitteen puhelinnumero: "+db_telnum+"\n";
			
			text += "Paikannustapa: ";
			// Any other tyyppi value adds no method text and no newline.
			if(db_type==0) text += "SMS (Tekstiviesti)\n";
			if(db_type==1) text += "GPRS\n";
			
			text += "Viesti saapunut: "+ new SimpleDateFormat("dd.MM.yy HH:mm").format(tmpDate)+"\n";
			
			String date_str = LocatorParser.getDateStr(db_msg);
			String time_str = LocatorParser.getTimeStr(db_msg);
			// Message time is in GMT
			SimpleDateFormat format = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss zzz");
			Date newDate;
			String tmp = "-";
			Long tmpMillis = 0L;
			try {
				// The message's date and time carry no zone, so GMT is appended and the result is
				// shown in the device's zone; on a parse failure a dash is shown instead.
				newDate=format.parse(date_str+" "+time_str+" GMT");
				tmp = new SimpleDateFormat("dd.MM.yy HH:mm").format(newDate);
				tmpMillis = newDate.getTime();
			} catch (ParseException e) { tmp = "-"; } 
			
			text += "Paikannuksen aika: "+tmp+"\n";
			
			Long milliseconds = new Date().getTime() - tmpMillis;
	        // Splits the elapsed milliseconds into whole days, hours and minutes. Example:
	        // 90061000 ms is 90061 s, giving 1 day, 25 h % 24 = 1 h and 1501 min % 60 = 1 min.
	        int minutes = (int)((milliseconds / 1000 / 60) % 60);
	        int hours   = (int)((milliseconds / 1000 / 3600) % 24);
	        int days	= (int)((milliseconds / 1000 / 86400));
	        String tmp_age = Integer.toString(days)+"vrk, "+ Integer.toString(hours)+"t, " + Integer.toString(minutes)+"min";
			text += "\nPaikannuksen ikä: "+tmp_age+"\n\n";
				        
			int[] YKJ = CoordCalc.WGS84toYKJ(LocatorParser.getLat(db_msg), LocatorParser.getLon(db_msg));
			text += "YKJ X: "+YKJ[0]+"\n";
			text += "YKJ Y: "+YKJ[1]+"\n";
			text += "WGS84 Lat.: "+LocatorParser.getLatStr(db_msg)+"\n";
			text += "WGS84 Lon.: "+LocatorParser.getLonStr(db_msg)+"\n";
				
			String tmpSpeed = LocatorParser.getSpeed(db_msg);
			Double tmpHeading = LocatorParser.getHeading(db_msg);
			// Speed and heading are shown together, only when speed is present and heading is not
			// -1.
			if(tmpSpeed!=null && tmpHeading!=-1) {
				text += "\nNopeus "+tmpSpeed;
				text += "  Suunta: "+ Double.toString(tmpHeading)+"\n";
			}
			
			String tmpBatt = LocatorParser.getBattery(db_msg);
			if(tmpBatt!=null) {
				text += "\nAkku: "+tmpBatt+"\n";
			}
			
			((TextView) findViewById(R.id.locationmessageview_textview1)).setText(text);
		}
    }
}
